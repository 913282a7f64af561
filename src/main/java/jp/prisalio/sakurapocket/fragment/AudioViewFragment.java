package jp.prisalio.sakurapocket.fragment;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.StatusLine;
import com.belladati.httpclientandroidlib.auth.AuthenticationException;
import com.belladati.httpclientandroidlib.auth.UsernamePasswordCredentials;
import com.belladati.httpclientandroidlib.client.methods.HttpGet;
import com.belladati.httpclientandroidlib.impl.auth.BasicScheme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.lib.CustomMediaController;
import fi.iki.elonen.NanoHTTPD;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

import org.apache.commons.codec.binary.Base64;

public class AudioViewFragment extends DownloadMenuFragment implements
	MediaController.MediaPlayerControl, View.OnAttachStateChangeListener,
    MediaPlayer.OnPreparedListener, View.OnKeyListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

	/**
	 * Shown on touch and after preparation; it reads and changes playback only through this
	 * fragment's start, pause, seekTo and position methods.
	 */
	private CustomMediaController mediaController;
	/**
	 * Set to null wherever it is released (dialog cancel, back key, onDestroy), which is why every
	 * MediaPlayerControl method checks it for null.
	 */
	private MediaPlayer mediaPlayer;
	/**
	 * Created only for non-file paths, so it stays null during local playback and the shutdown
	 * code checks it.
	 */
	private WebServer webServer;
	private String path;
	/**
	 * Becomes true in onPrepared; stop on cancel, the back key and onPause act only once it is
	 * set, because MediaPlayer does not accept stop or pause before preparation.
	 */
	private boolean isPreparedFlag;
	/**
	 * The server constructor and the player URI built in onCreateView both use this port, so they
	 * must agree.
	 */
	private static final int PORT = 8888;
	/**
	 * Generated once per fragment instance; the player sends the matching Basic value in
	 * basic_auth and the server compares it with the value computed from this same field.
	 */
	private final String localServerPassword = newLocalServerPassword();

	/**
	 * Returns 32 random bytes as URL-safe Base64 without padding, which is a 43-character string.
	 */
	private static String newLocalServerPassword() {
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		return Base64.encodeBase64URLSafeString(bytes);
	}
	
	/**
	 * Packs the connection details and the path into the argument Bundle; onCreateView reads
	 * "path" back from it.
	 */
	public static AudioViewFragment newInstance(int index, String user,
			String password, String proxyUser, String proxyPassword,
			String path) {
		AudioViewFragment fragment = new AudioViewFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putString("user", user);
		args.putString("password", password);
		args.putString("proxy_user", proxyUser);
		args.putString("proxy_password", proxyPassword);
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Local-file form, with index -1 and null credentials.
	 */
	public static AudioViewFragment newInstance(String path) {
		return newInstance(-1, null, null, null, null, path);
	}

    /**
     * Rebuilds the path with each '/'-separated segment URL-decoded, so "dir/a%20b.mp3" becomes
     * "/dir/a b.mp3". A leading '/' yields an empty first segment and so a doubled slash. A
     * segment that fails to decode is dropped, but its slash is kept.
     */
    @Override
    protected String getDownloadPath() {
    	String[] paths = getPath().split("/");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < paths.length; i++) {
			sb.append("/");
			try {
				sb.append(URLDecoder.decode(paths[i], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
        return sb.toString();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// set data
		Bundle data = getArguments();
		if (data != null) {
			path = data.getString("path");
		}
		// Must run after path is read, because the menu title is derived from it.
		initFragmentMenu();

		// Remote files are streamed through the local proxy, so the proxy is started before the
		// player is pointed at it.
		if (!path.startsWith("file://")) {
			webServer = new WebServer(this);
       	}

		mediaPlayer = new MediaPlayer();
		mediaController = new CustomMediaController(getActivity());
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(root);
		mediaController.addOnAttachStateChangeListener(this);

		root.setFocusableInTouchMode(true);
		root.setOnKeyListener(this);
		root.setOnTouchListener(this);

		// add player
        String media = path;
        // These headers go with every player request. Only remote requests reach WebServer, which
        // checks basic_auth and replaces user-agent.
        Map<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("User-Agent", "Sakura-Pocket-for-Android/" + ProselfApp.getVersionName());
        // Authorization carries the repository user and password as Basic credentials.
        String str = getUser() + ":" + getPassword();
        String authorization = "Basic "
                + new String(Base64.encodeBase64(str.getBytes()));
        requestHeaders.put("Authorization", authorization);
        // proxy
        UsernamePasswordCredentials proselfClientCredentials = new UsernamePasswordCredentials(
        		ProselfApp.localServerUser,
        		localServerPassword);
		Header header = null;
		// basic_auth carries the Basic value for the local server user and this fragment's random
		// password. If building it throws, the header is absent, and serve() answers 401 unless a
		// matching cookie is present.
		try {
			header = new BasicScheme().authenticate(
					proselfClientCredentials, new HttpGet());
            requestHeaders.put("basic_auth", header.getValue());
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}
        try {
        	// setDataSource(Context, Uri, Map) is looked up by reflection; if the lookup or the
        	// call fails, the catch blocks below finish the activity with result 5.
        	java.lang.reflect.Method mMethod = mediaPlayer.getClass().getMethod("setDataSource", Context.class, Uri.class, Map.class);
        	if (path.startsWith("file://")) {
	        	mMethod.invoke(mediaPlayer, getActivity(), Uri.parse(path), requestHeaders);
        	} else {
	        	mMethod.invoke(mediaPlayer, getActivity(), Uri.parse("http://localhost:" + PORT + "/" + media), requestHeaders);
			}
        	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);

        	// Both branches set the error listener and call prepareAsync outside this call, after
        	// which onPrepared or onError follows. A local file is prepared on the handler 500 ms
        	// later; a remote one is prepared from a new thread.
        	if (path.startsWith("file://")) {
                // handerを使って少し遅らせる
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	// The player may have been released by a cancel or by the back key during
                    	// the delay.
                    	if (mediaPlayer == null) return;
                    	MediaPlayer mp = mediaPlayer;
                    	mp.setOnErrorListener(AudioViewFragment.this);
                    	mp.prepareAsync();
                    }
                }, 500);
        	} else {
        		new Thread(new Runnable() {
					@Override
					public void run() {
                    	MediaPlayer mp = mediaPlayer;
                    	mp.setOnErrorListener(AudioViewFragment.this);
                    	mp.prepareAsync();
					}
        		}).start();
        	}
            // The progress dialog stays up until onPrepared dismisses it. Cancelling it calls stop
            // only if the player is prepared, then releases the player and closes the fragment,
            // leaving the server for onDestroy.
            showProgressDialog(new AbstDialogFragment.DialogListener<Void>() {
				@Override
				public void onCancel() {
					if (mediaPlayer != null) {
						if (isPreparedFlag) {
							mediaPlayer.stop();
						}
						mediaPlayer.reset();
						mediaPlayer.release();
						mediaPlayer = null;
					}
					finishFragment(true);
				}
				@Override
				public void onPositiveClick(Void arg0) {
				}
				@Override
				public void onNegativeClick(Void arg0) {
				}
			});
		} catch (IllegalAccessException e) {
			// Result code 5 is the same one onError uses for a fatal playback error.
			getActivity().setResult(5);
			getActivity().finish();
		} catch (InvocationTargetException e) {
			getActivity().setResult(5);
			getActivity().finish();
		} catch (NoSuchMethodException e) {
			getActivity().setResult(5);
			getActivity().finish();
		}

        return root;
	}

	/**
	 * Back is handled only after preparation; before that this listener does nothing. It returns
	 * false, so the key event is not consumed.
	 */
	@Override
	public boolean onKey(View arg0, int keyCode, KeyEvent arg2) {
		// 戻るキーを押したときの処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isPreparedFlag) {
				// The controller is hidden, the player released and the proxy stopped before the
				// fragment closes.
				mediaController.hide();
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
					mediaPlayer = null;
				}

		        if (webServer != null) {
		            webServer.stop();
		            webServer = null;
		        }

				// 自分自身のfragmentを閉じる
				finishFragment(true);
			}
		}
		return false;
	}

	/**
	 * Any touch-down not on the back menu item shows the controller with timeout 0, which keeps it
	 * up until hidden; returning true consumes every touch on the root.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (v.getId() != R.id.action_go_parent) {
				if (!mediaController.isShowing()) {
					mediaController.show(0);
				}
			}
		}
		return true;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}
	
	/**
	 * Sizes the seek bar to the display width minus twice the current-time label width; for
	 * example, a 1080 px display with a 120 px label gives 840 px. It then reveals the controller
	 * row, dismisses the progress dialog and starts playback.
	 */
	@Override
	public void onPrepared(MediaPlayer player1) {
		isPreparedFlag = true;
        mediaController.setEnabled(true);
    	TextView txt = (TextView) findViewById(R.id.time_current);
    	int textWidth = txt.getMeasuredWidthAndState();
		Display disp = getActivity().getWindowManager().getDefaultDisplay();
		Point point = new Point(); 
		disp.getSize(point);
		int width = point.x - (textWidth * 2);
		SeekBar bar = (SeekBar)findViewById(R.id.mediacontroller_progress);
		bar.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout ll = (LinearLayout)findViewById(R.id.controller);
        ll.setVisibility(View.VISIBLE);
        dismissProgressDialog();
        player1.start();
        mediaController.show(0);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Playback has ended, so only the controller's play/pause state is refreshed; the player
		// itself is kept.
		mediaController.updatePause();
	}

	/**
	 * Treats the error as fatal when what is MEDIA_ERROR_UNKNOWN, or extra is IO, MALFORMED,
	 * UNSUPPORTED or TIMED_OUT. It then finishes the activity with result 5 and returns true.
	 * Otherwise it returns false, and MediaPlayer goes on to call onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		 boolean error = false;
		 if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
			 error = true;
		 }
		 if (extra == MediaPlayer.MEDIA_ERROR_IO) {
			 error = true;
		 }
		 if (extra == MediaPlayer.MEDIA_ERROR_MALFORMED) {
			 error = true;
		 }
		 if (extra == MediaPlayer.MEDIA_ERROR_UNSUPPORTED) {
			 error = true;
		 }
		 if (extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
			 error = true;
		 }
		 if (error) {
			 getActivity().setResult(5);
			 getActivity().finish();
		 }
		 return error;
	}

    /**
     * Applies the same seek-bar width rule as onPrepared, but uses the label's laid-out width
     * instead of its measured width.
     */
    public void setVideoSizeOnConfigurationChange() {
    	TextView txt = (TextView) findViewById(R.id.time_current);
    	int textWidth = txt.getWidth();
		Display disp = getActivity().getWindowManager().getDefaultDisplay();
		Point point = new Point(); 
		disp.getSize(point);
		int width = point.x - (textWidth * 2);
		SeekBar bar = (SeekBar)findViewById(R.id.mediacontroller_progress);
		bar.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Local HTTP proxy between the MediaPlayer and the repository. Each request is checked against
     * the fragment's random password, then forwarded with its headers through the logged-in
     * FileManager.
     */
    private class WebServer extends NanoHTTPD {
        private RepositoryLogin repositoryLogin;
        private FileManager fm;
        private WebDavRepository wdr;
        private AudioViewFragment fragment;

        /**
         * Binds the port and starts listening at once; an IOException, such as the port already
         * being in use, is only logged, and the player's requests then go unanswered.
         */
        public WebServer(final AudioViewFragment fragment) {
            super(PORT);
            this.fragment = fragment;
            try {
                start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns null when login fails, when the upstream status is neither 200 nor 206, or when
         * any of the caught exceptions occurs.
         */
        @Override
        public Response serve(String uri, Method method,
                Map<String, String> header, Map<String, String> parameters,
                Map<String, String> files) {
            Response response = null;
            try {
            	boolean ok = login();
            	if (ok) {
                    String headerCookie = null;
            		// check auth
                    UsernamePasswordCredentials proselfClientCredentials = new UsernamePasswordCredentials(
                    		ProselfApp.localServerUser,
                    		fragment.localServerPassword);
            		Header authentication;
            		authentication = new BasicScheme().authenticate(
            				proselfClientCredentials, new HttpGet());
            		// Header names are looked up in lower case. A request passes if its cookie
            		// already holds PROSELF_CLIENT_BA=<expected value>. Otherwise it must carry
            		// that value in basic_auth, and headerCookie is then set so the response sets
            		// the cookie for later requests.
            		String cookieStr = header.get("cookie");
            		if (cookieStr == null || cookieStr.indexOf("PROSELF_CLIENT_BA="
            				+ authentication.getValue()) == -1) {
            			String basicAuth = authentication.getValue();
                        String basicAuthHeader = header.get("basic_auth");
                        if (!basicAuth.equals(basicAuthHeader)) {
                			return newFixedLengthResponse(
                					Response.Status.UNAUTHORIZED, null, null);
                        }
                        headerCookie = basicAuth;
                    }
            		
                    // Only user-agent is replaced; every other incoming header, Range included, is
                    // passed upstream unchanged.
                    header.remove("user-agent");
                    header.put("user-agent", "Sakura-Pocket-for-Android/" + ProselfApp.getVersionName());
                    HttpResponse httpResponse;
                    String url = uri;
                    // Strips every leading slash, so "//dir/a.mp3" becomes "dir/a.mp3". The domain
                    // is then removed and the rest split into folder path and resource name.
                    while (url.startsWith("/")) {
                        url = url.substring(1, url.length());
					}
                	ProselfApp app = (ProselfApp) fragment.getActivity()
							.getApplication();
                	url = PathUtils.removeDomain(ProselfApp.getDomain(), url);
                    String path = PathUtils.getResourcePath(url);
                    String name = PathUtils.getResourceName(url);
        			httpResponse = fm.getMethod(path, name, null, header);
    				HttpEntity httpEntity = httpResponse.getEntity();
    				InputStream is = httpEntity.getContent();
    				StatusLine statusLine = httpResponse.getStatusLine();
    				// Only 200 and 206 are relayed, each with an empty MIME type and the upstream
    				// content length, so a partial response keeps its upstream status.
    				if (statusLine.getStatusCode() == 200) {
	        			response = newFixedLengthResponse(Response.Status.OK, "", is,
	        					httpEntity.getContentLength());
                    } else if (statusLine.getStatusCode() == 206) {
	        			response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "", is,
	        					httpEntity.getContentLength());
                    }
                    if (headerCookie != null && response != null) {
                        response.addHeader("Set-Cookie", "PROSELF_CLIENT_BA="
                        		+ headerCookie + ";path=/");
                    }
				}
            } catch (MethodException e) {
                e.printStackTrace();
            } catch (HttpClientException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (AuthenticationException e) {
                e.printStackTrace();
            }
            return response;
        }

        /**
         * Reuses the RepositoryLogin cached under a key built from the credentials and path. With
         * nothing cached, a fresh login counts as success only when login() returns 0, and it is
         * cached either way. A cached login without a FileManager is treated as a timed-out
         * session; it is replaced when a context is available, and that branch returns true.
         */
        private boolean login() {
            boolean result = false;

            int index = fragment.getIndex();
            String username = fragment.getUser();
            String password = fragment.getPassword();
            String proxyUsername = fragment.getProxyUser();
            String proxyPassword = fragment.getProxyPassword();
            String domainUrl = fragment.getPath();

	        String key = ProselfApp.createKeyString(index, username, password, proxyUsername,
	        		proxyPassword, domainUrl);
	        // すでにログインしているかチェック
	        this.repositoryLogin = ProselfApp.getRepositoryLogin(key);

	        if (repositoryLogin == null) { // new login
                this.repositoryLogin = new RepositoryLogin(
                		fragment.context,
            	        index,
            	        username, password,
            	        proxyUsername, proxyPassword,
            	        domainUrl);
            	if (repositoryLogin.login() == 0) {
            	    fm = this.repositoryLogin.getFileManager();
                    wdr = this.repositoryLogin.getWebDavRepository();
                    result = true;
                }
                ProselfApp.setRepositoryLogin(key, repositoryLogin);
	        } else {
	            fm = repositoryLogin.getFileManager();
	            if (fm == null) { // already session timeout
	            	result = true;
		    		if (fragment.context != null) {
		    			this.repositoryLogin = new RepositoryLogin(
		    					fragment.context,
		    					index,
		    					username, password,
		    					proxyUsername, proxyPassword,
		    					domainUrl);
		    			if (repositoryLogin.login() == 0) {
		    				fm = this.repositoryLogin.getFileManager();
		    				wdr = this.repositoryLogin.getWebDavRepository();
		    			}
			            ProselfApp.setRepositoryLogin(key, repositoryLogin);
		    		}
	            } else {
		            wdr = repositoryLogin.getWebDavRepository();
		            result = true;
	            }
	        }
	        return result;
        }

    }

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_audio_play;
	}

	/**
	 * The title is the URL-decoded last path component; if decoding fails, the title is left
	 * unset.
	 */
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		try {
			setFragmentMenuTitle(URLDecoder.decode(PathUtils
					.getResourceName(path), "UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		setMenuItemEnabled(R.id.action_edit_right, true);
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	/**
	 * The back item closes the fragment; every other item goes to the superclass.
	 */
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View v) {
		boolean handled = false;
		if (v.getId() == R.id.action_go_parent) {
			handled = true;
			finishFragment(true);
		}
		return !handled ? super.onFragmentMenuItemSelected(menu, v) : handled;
	}

    @Override
    protected void onDownloaded(String path) {
    }

    @Override
    public void onPause() {
    	super.onPause();
    	if (isPreparedFlag) {
	        if (mediaPlayer != null) {
	            mediaPlayer.pause();
	        }
			mediaController.hide();
    	}
    }

	@Override
	public void onDestroy() {
		// Releases the player without calling stop first and stops the proxy; the controller
		// reference is dropped before the superclass runs.
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
        if (webServer != null) {
            webServer.stop();
            webServer = null;
        }
		if (mediaController != null) {
			mediaController = null;
		}
		super.onDestroy();
	}

    /* from MediaPlayerControl */

    @Override
    public void start() {
    	// Each controller callback here does nothing, or returns 0 or false, once the player has
    	// been released and set to null.
    	if (mediaPlayer != null) {
    		mediaPlayer.start();
    	}
    }

    @Override
    public void pause() {
    	if (mediaPlayer != null) {
    		mediaPlayer.pause();
    	}
    }

    @Override
    public int getDuration() {
    	if (mediaPlayer != null) {
    		return mediaPlayer.getDuration();
    	} else {
    		return 0;
    	}
    }

    @Override
    public int getCurrentPosition() {
    	if (mediaPlayer != null) {
    		return mediaPlayer.getCurrentPosition();
    	} else {
    		return 0;
    	}
    }

    @Override
    public void seekTo(int pos) {
    	if (mediaPlayer != null) {
    		mediaPlayer.seekTo(pos);
    	}
    }

    @Override
    public boolean isPlaying() {
    	if (mediaPlayer != null) {
    		return mediaPlayer.isPlaying();
    	} else {
    		return false;
    	}
    }

    @Override
    public int getBufferPercentage() {
        // No buffering progress is reported; the value is always 0.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Pause and both seek directions are always offered to the controller.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }
    
    @Override
    public int getAudioSessionId() {
        // Returns 0 instead of the player's own audio session id.
        return 0;
    }
}
