package jp.prisalio.sakurapocket.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.HttpStatus;
import com.belladati.httpclientandroidlib.StatusLine;
import com.belladati.httpclientandroidlib.auth.AuthenticationException;
import com.belladati.httpclientandroidlib.auth.UsernamePasswordCredentials;
import com.belladati.httpclientandroidlib.client.methods.HttpGet;
import com.belladati.httpclientandroidlib.impl.auth.BasicScheme;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import fi.iki.elonen.NanoHTTPD;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.WebDavRepository;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

import org.apache.commons.codec.binary.Base64;

public class MediaViewFragment extends DownloadMenuFragment implements SurfaceHolder.Callback,
    MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener, View.OnSystemUiVisibilityChangeListener, View.OnTouchListener,
    View.OnAttachStateChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	private SurfaceView mPreview;
	private SurfaceHolder holder;
	/**
	 * Null until onStart creates it, and set back to null whenever it is released, so every method
	 * that touches it checks for null first.
	 */
	private MediaPlayer mp = null;
	private MediaController mediaController;
	private View menuView;
	private Window window;

	/**
	 * After onPrepared these hold the scaled on-screen size, not the source size;
	 * setVideoSizeOnConfigurationChange rescales from these scaled values.
	 */
	private int videoWidth;
	private int videoHeight;
	/**
	 * Height divided by width, so a value of 1.0 or less means a landscape or square video.
	 */
	private double aspectRatio = 1.0d;

	/**
	 * Playback position in milliseconds, saved in onPause and restored by seekTo in onPrepared
	 * after onStart has rebuilt the released player.
	 */
	private int currentPosition = 0;
	/**
	 * Set in onPrepared; it decides whether onPause abandons loading, whether the back key
	 * finishes the fragment, and whether finishFragment calls stop().
	 */
	private boolean isPreparedFlag = false;

	private WebServer webServer;

	/**
	 * The server listens on this port and onStart builds the localhost URL with it, so both must
	 * use the same value.
	 */
	private static final int PORT = 8888;

	/**
	 * 130 random bits written in base 32 (at most 26 digits), paired with
	 * ProselfApp.localServerUser to form the Basic credential that WebServer.serve expects for
	 * this fragment instance.
	 */
	private final String localServerPassword = new BigInteger(130, new SecureRandom()).toString(32);

	private String path;

	/**
	 * Packs the login values and the path into the fragment arguments; onCreateView reads "path"
	 * back from them.
	 */
	public static MediaViewFragment newInstance(int index, String user, String password, String proxyUser, String proxyPassword, String path) {
		MediaViewFragment fragment = new MediaViewFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		bundle.putString("user", user);
		bundle.putString("password", password);
		bundle.putString("proxy_user", proxyUser);
		bundle.putString("proxy_password", proxyPassword);
		bundle.putString("path", path);

		fragment.setArguments(bundle);

		return fragment;
	}

	public static MediaViewFragment newInstance(String path) {
		return MediaViewFragment.newInstance(-1, null, null, null, null, path);
	}

	/**
	 * Splits the path on "/" and URL-decodes each segment, prefixing each one with "/". For
	 * example "a/b%20c" becomes "/a/b c", while "/a" splits into "" and "a" and becomes "//a". A
	 * malformed escape makes URLDecoder throw IllegalArgumentException, which this catch does not
	 * handle.
	 */
	@Override
	protected String getDownloadPath() {
		String[] paths = getPath().split("/");

		StringBuilder encodePath = new StringBuilder();
		for (int i = 0; i < paths.length; i++) {
			encodePath.append("/");
			try {
				encodePath.append(URLDecoder.decode(paths[i], "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return encodePath.toString();
	}

	@Override
	protected void onDownloaded(String downloadedPath) {
		// nothing to do
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * menuView must be set before this runs. When the exists_system_bar preference is false or
	 * missing, the window is laid out under the status bar and the menu is pushed down by the
	 * bar's height so the bar does not cover it.
	 */
	private void initView() {
		window = getActivity().getWindow();
		SharedPreferences preferences = getActivity().getSharedPreferences("shared_preference_name", Context.MODE_PRIVATE);
		if ( !preferences.getBoolean("exists_system_bar", false)) {
			window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			// Cleared again in onDestroy.
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		int statusBarHeight = getStatusBarHeight();

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) menuView.getLayoutParams();
		if ( !preferences.getBoolean("exists_system_bar", false)) {
			layoutParams.setMargins(layoutParams.leftMargin, statusBarHeight, layoutParams.rightMargin, layoutParams.bottomMargin);
		}
		menuView.setLayoutParams(layoutParams);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Headers passed to setDataSource: a User-Agent, an Authorization value made from the
		// repository user and password, and basic_auth, which WebServer.serve compares with its
		// own expected value.
		String user_agent = "Sakura-Pocket-for-Android/" + ProselfApp.getVersionName();

		// クライアント認証
		Map<String, String> headerInfo = new HashMap<String, String>();
		headerInfo.put("User-Agent", user_agent);

		String password = getUser() + ":" + getPassword();
		// getBytes() uses the platform default charset, so non-ASCII credentials encode according
		// to the device.
		headerInfo.put("Authorization", "Basic " + new String(Base64.encodeBase64(password.getBytes())));

		// Basic認証にログイン
		try {
			UsernamePasswordCredentials credential = new UsernamePasswordCredentials(ProselfApp.localServerUser, localServerPassword);
			BasicScheme basicAuth = new BasicScheme();
			// The empty HttpGet is only a carrier; the value wanted is the "Basic ..." header
			// string built from the local credential.
			Header header = basicAuth.authenticate(credential, new HttpGet());
			headerInfo.put("basic_auth", header.getValue());
		} catch (AuthenticationException e) {
			e.printStackTrace();
		}

		java.lang.reflect.Method method = null;
		boolean dataSourceSet = false;
		try {
			if (mp == null) {
				mp = new MediaPlayer();
			}
			// Looks up setDataSource(Context, Uri, Map) by reflection, the overload that accepts
			// request headers. Any failure here ends the activity with result code 5.
			method = mp.getClass().getMethod("setDataSource", Context.class, Uri.class, Map.class);

			// ローカルファイル以外はローカルサーバ経由で再生する
			if (path.startsWith("file://")) {
				method.invoke(mp, getActivity(), Uri.parse(path), headerInfo);
			} else {
				method.invoke(mp, getActivity(), Uri.parse("http://localhost:" + PORT + "/" + path), headerInfo);
			}

			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mp.setOnPreparedListener(this);
			mp.setOnCompletionListener(this);
			dataSourceSet = true;
		} catch (NoSuchMethodException e) {
			getActivity().setResult(5);
			getActivity().finish();
		} catch (IllegalAccessException e) {
			getActivity().setResult(5);
			getActivity().finish();
		} catch (IllegalStateException e) {
			getActivity().setResult(5);
			getActivity().finish();
		} catch (InvocationTargetException e) {
			getActivity().setResult(5);
			getActivity().finish();
		}

		// mp can be non-null here even after a reflection failure above, so prepareAsync runs
		// only once the data source has been set.
		if (mp != null && dataSourceSet) {
			mp.setOnErrorListener(this);
			mp.prepareAsync();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		findViewById(R.id.menu).setBackgroundColor(Color.BLACK);
	}

	/**
	 * ステータスバーの高さを取得
	 */
	public int getStatusBarHeight() {
		int statusBarHeight = 0;
		// Looks up the framework dimension resource "status_bar_height"; when the lookup returns
		// 0, the height stays 0.
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		return statusBarHeight;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (v.getId() != R.id.action_go_parent) {
				if (mediaController.isShowing()) {
					hideMediaController();
				} else {
					showMediaController();
				}
			}
			break;
		}
		return true;
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// Showing the navigation bar leaves full screen and shows the menu and controller; hiding
		// it does the opposite. The controller's attach and detach callbacks set these flags on
		// mPreview, which brings control back here.
		if ( (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			menuView.setVisibility(View.VISIBLE);
			showMediaController();
		} else {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			menuView.setVisibility(View.GONE);
			hideMediaController();
		}
	}

	private void showMediaController() {
		if (mediaController != null) {
			// A timeout of 0 keeps the controller visible until hide() is called.
			mediaController.show(0);
		}
	}

	private void hideMediaController() {
		if (mediaController != null) {
			mediaController.hide();
		}
	}

	@Override
	public void onViewAttachedToWindow(View view) {
		window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		menuView.setVisibility(View.VISIBLE);
		mPreview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

		showMediaController();
	}

	@Override
	public void onViewDetachedFromWindow(View view) {
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		menuView.setVisibility(View.GONE);
		mPreview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		// 引数からパスを取得
		Bundle bundle = getArguments();
		if (bundle != null) {
			path = bundle.getString("path");
		}
		initFragmentMenu();

		if ( !path.startsWith("file://")) {
			webServer = new WebServer(this);
		}

		mPreview = ((SurfaceView) findViewById(R.id.surface));
		menuView = findViewById(R.id.menu);
		initView();

		mPreview.setOnTouchListener(this);

		// SystemUiVisibilityの変更を監視
		mPreview.setOnSystemUiVisibilityChangeListener(this);

		// MediaPlayer準備
		holder = mPreview.getHolder();
		holder.addCallback(this);

		// When the controller is showing it takes key events, so Back is handled here as well as
		// on the root view, and then passed on.
		mediaController = new MediaController(getActivity()) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					finishFragment(true);
				}

				return super.dispatchKeyEvent(event);
			}
		};
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(rootView);
		mediaController.addOnAttachStateChangeListener(this);
		rootView.setFocusableInTouchMode(true);
		rootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Before preparation Back falls through; returning false lets other handlers
					// still see the key.
					if (isPreparedFlag) {
						finishFragment(true);
					}
					break;
				}
				return false;
			}
		});

		// The progress dialog stays until onPrepared dismisses it; cancelling it abandons
		// playback.
		showProgressDialog(new AbstDialogFragment.DialogListener<Void>() {
			@Override
			public void onPositiveClick(Void param) {
				// nothing to do
			}

			@Override
			public void onNegativeClick(Void param) {
				// nothing to do
			}

			@Override
			public void onCancel() {
				finishFragment(true);
			}
		});

		return rootView;
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		try {
			// Sets the title to the URL-decoded resource name of the path.
			setFragmentMenuTitle(URLDecoder.decode(PathUtils.getResourceName(path), "UTF-8").toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		setMenuItemEnabled(R.id.action_edit_right, true);
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		boolean consumed = false;

		if (view.getId() == R.id.action_go_parent) {
			hideMediaController();
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
			}
			mediaController.removeOnAttachStateChangeListener(this);
			holder.removeCallback(this);
			mPreview.setOnSystemUiVisibilityChangeListener(null);
			if (mediaController != null) {
				mediaController = null;
			}
			consumed = true;

			finishFragment(true);
		}

		if ( !consumed) {
			return super.onFragmentMenuItemSelected(menu, view);
		}

		return consumed;
	}

	@Override
	public void onStop() {
		if (mp != null) {
			mp.pause();
			mp.release();
			mp = null;
		}

		super.onStop();
	}

	@Override
	public void onPause() {
		if ( !isPreparedFlag) {
			hideMediaController();
			finishFragment(true);
		} else {
			currentPosition = getCurrentPosition();
			if (mp != null) {
				mp.pause();
			}

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					hideMediaController();
				}
			}, 500);
		}

		super.onPause();
	}

	@Override
	public void finishFragment(boolean executeCallbackMethod) {
		if (mp != null) {
			// stop() runs only after preparation and before reset(). MediaPlayer.stop() on an idle player can raise
			// IllegalStateException or an error callback, depending on the platform.
			if (isPreparedFlag) {
				mp.stop();
			}
			// reset() followed by release() frees the native player in both the prepared and the
			// unprepared case.
			mp.reset();
			mp.release();
			mp = null;
		}

		if (mPreview != null) {
			mPreview.getHolder().removeCallback(this);
			mPreview.setOnSystemUiVisibilityChangeListener(null);
		}

		if (mediaController != null) {
			mediaController.removeOnAttachStateChangeListener(this);
			mediaController = null;
		}

		super.finishFragment(true);
	}

	@Override
	public void onDestroy() {
		if (mp != null) {
			mp.release();
			mp = null;
		}

		if (webServer != null) {
			webServer.stop();
			webServer = null;
		}

		if (mediaController != null) {
			mediaController = null;
		}

		window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		super.onDestroy();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mp != null) {
			mp.setDisplay(this.holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Rescales the stored, already scaled size to the current real screen size and centres it,
	 * without the margin fitting that onPrepared does. For example, a stored 1920x1080 (ratio
	 * 0.5625) on a 1080x1920 screen uses xRatio 0.5625 and gives 1080x607 with yMargin 656 and
	 * xMargin 0.
	 */
	public void setVideoSizeOnConfigurationChange() {
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getRealSize(screenSize);
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		double xRatio = ((double) screenWidth) / videoWidth;
		double yRatio = ((double) screenHeight) / videoHeight;
		if (aspectRatio <= 1.0d) {
			videoWidth = (int) (videoWidth * xRatio);
			videoHeight = (int) (videoHeight * xRatio);
		} else {
			videoWidth = (int) (videoWidth * yRatio);
			videoHeight = (int) (videoHeight * yRatio);
		}
		int yMargin = (screenHeight - videoHeight) / 2;
		int xMargin = (screenWidth - videoWidth) / 2;
		LinearLayout.LayoutParams surfaceViewLayoutParams = new LinearLayout.LayoutParams(videoWidth, videoHeight);
		surfaceViewLayoutParams.setMargins(xMargin, yMargin, xMargin, yMargin);
		mPreview.setLayoutParams(surfaceViewLayoutParams);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showMediaController();
			}
		}, 500);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getRealSize(screenSize);
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		videoWidth = player.getVideoWidth();
		videoHeight = player.getVideoHeight();
		aspectRatio = (double) videoHeight / videoWidth;
		double xRatio = ((double) screenWidth) / videoWidth;
		double yRatio = ((double) screenHeight) / videoHeight;
		if (aspectRatio <= 1.0d) {
			videoWidth = (int) (videoWidth * xRatio);
			videoHeight = (int) (videoHeight * xRatio);
		} else {
			videoWidth = (int) (videoWidth * yRatio);
			videoHeight = (int) (videoHeight * yRatio);
		}
		int yMargin = (screenHeight - videoHeight) / 2;
		int xMargin = (screenWidth - videoWidth) / 2;

		// When both margins are positive, the axis with the larger gap is filled instead, and the
		// other dimension is recomputed from aspectRatio.
		if ((yMargin > 0) && (xMargin > 0)) {
			if (yMargin > xMargin) {
				videoWidth = screenWidth;
				videoHeight = (int) (screenWidth * aspectRatio);
				yMargin = (screenHeight - videoHeight) / 2;
				xMargin = 0;
			} else {
				videoHeight = screenHeight;
				videoWidth = (int) (screenHeight / aspectRatio);
				xMargin = (screenWidth - videoWidth) / 2;
				yMargin = 0;
			}
		}

		LinearLayout.LayoutParams surfaceViewLayoutParams = new LinearLayout.LayoutParams(videoWidth, videoHeight);
		surfaceViewLayoutParams.setMargins(xMargin, yMargin, xMargin, yMargin);
		mPreview.setLayoutParams(surfaceViewLayoutParams);

		// Set before the dialog is dismissed, so the Back handlers and onPause treat playback as
		// started.
		isPreparedFlag = true;

		dismissProgressDialog();

		// currentPosition is 0 on first load and the saved position after onStop and onStart.
		mp.seekTo(currentPosition);
		mp.start();
	}

	@Override
	public void start() {
		if (mp != null) {
			mp.start();
		}
	}

	@Override
	public void pause() {
		if (mp != null) {
			mp.pause();
		}
	}

	@Override
	public int getDuration() {
		if (mp != null) {
			return mp.getDuration();
		}

		return 0;
	}

	@Override
	public int getCurrentPosition() {
		if (mp != null) {
			return mp.getCurrentPosition();
		}

		return 0;
	}

	@Override
	public void seekTo(int pos) {
		if (mp != null) {
			mp.seekTo(pos);
		}
	}

	@Override
	public boolean isPlaying() {
		if (mp != null) {
			return mp.isPlaying();
		}

		return false;
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public boolean canPause() {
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
		return 0;
	}

    @Override
    public void onCompletion(MediaPlayer mp) {
		if (mediaController.isShowing()) {
			hideMediaController();
		}
    }

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean consumed = what == MediaPlayer.MEDIA_ERROR_UNKNOWN;

		switch (extra) {
		case MediaPlayer.MEDIA_ERROR_IO:
			consumed = true;
			break;
		case MediaPlayer.MEDIA_ERROR_MALFORMED:
			consumed = true;
			break;
		case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
			consumed = true;
			break;
		case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
			consumed = true;
			break;
		}

		if (consumed) {
			getActivity().setResult(5);
			getActivity().finish();
		}

		return consumed;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_media_play;
	}

	/** ローカルサーバ */
	private class WebServer extends NanoHTTPD {
		private RepositoryLogin repositoryLogin;
		private FileManager fm;
		private WebDavRepository wdr;
		private MediaViewFragment fragment;

		public WebServer(MediaViewFragment fragment) {
			super(PORT);

			this.fragment = fragment;

			try {
				start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public Response serve(String uri, Method method, Map<String, String> header, Map<String, String> parms, Map<String, String> files) {
			InputStream fis = null;
			Response response = null;

			try {
				if (login()) {
					UsernamePasswordCredentials credential = new UsernamePasswordCredentials(ProselfApp.localServerUser, fragment.localServerPassword);
					BasicScheme basicAuth = new BasicScheme();
					Header basicAuthHeader = basicAuth.authenticate(credential, new HttpGet());

					String cookieBasicAuthVale = null;
					// A request passes if its cookie contains PROSELF_CLIENT_BA with the expected
					// value. Otherwise it must carry a basic_auth header equal to that value, and
					// then the response sets the cookie so later requests can pass on the cookie
					// alone. Anything else gets 401.
					if ((header.get("cookie") == null) || (header.get("cookie").indexOf("PROSELF_CLIENT_BA=" + basicAuthHeader.getValue()) == -1)) {
						if (basicAuthHeader.getValue().equals(header.get("basic_auth"))) {
							cookieBasicAuthVale = basicAuthHeader.getValue();
						} else {
							return newFixedLengthResponse(Response.Status.UNAUTHORIZED, null, null);
						}
					}

					header.remove("user-agent");
					String user_agent = "Sakura-Pocket-for-Android/" + ProselfApp.getVersionName();
					header.put("user-agent", user_agent);

					String uriPath = uri;
					// Strips every leading slash, so "//dir/file" becomes "dir/file".
					while (uriPath.startsWith("/")) {
						uriPath = uriPath.substring(1, uriPath.length());
					}
					ProselfApp app = (ProselfApp) fragment.getActivity().getApplication();
					String removePath = PathUtils.removeDomain(ProselfApp.getDomain(), uriPath);
					String remoteUrl = PathUtils.getResourcePath(removePath);
					String fileName = PathUtils.getResourceName(removePath);

					// Forwards the request header map as received, so the Authorization value
					// built in onStart goes with the remote request.
					HttpResponse httpResponse = fm.getMethod(remoteUrl, fileName, null, header);
					HttpEntity httpEntity = httpResponse.getEntity();
					fis = httpEntity.getContent();
					StatusLine statusLine = httpResponse.getStatusLine();
					if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
						response = newFixedLengthResponse(Response.Status.OK, "", fis, httpEntity.getContentLength());
					} else if (statusLine.getStatusCode() == HttpStatus.SC_PARTIAL_CONTENT) {
						response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, "", fis, httpEntity.getContentLength());
					}

					if (cookieBasicAuthVale != null && response != null) {
						response.addHeader("Set-Cookie", "PROSELF_CLIENT_BA=" + cookieBasicAuthVale + ";path=/");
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
		 * Reuses the RepositoryLogin cached in ProselfApp under a key built from the fragment's
		 * values. With no cached login, it logs in (0 means success) and caches the result even on
		 * failure, returning false only in that failure case. A cached login without a FileManager
		 * is retried when context is set, and connected stays true on that path.
		 */
		private boolean login() {
			boolean connected = true;

			int index = fragment.getIndex();
			String user = fragment.getUser();
			String password = fragment.getPassword();
			String proxyUser = fragment.getProxyUser();
			String proxyPassword = fragment.getProxyPassword();
			String path = fragment.getPath();

			String key = ProselfApp.createKeyString(index, user, password, proxyUser, proxyPassword, path);
			repositoryLogin = ProselfApp.getRepositoryLogin(key);
			if (repositoryLogin == null) {
				repositoryLogin = new RepositoryLogin(fragment.context, index, user, password, proxyUser, proxyPassword, path);
				if (repositoryLogin.login() == 0) {
					fm = repositoryLogin.getFileManager();
					wdr = repositoryLogin.getWebDavRepository();
				} else {
					connected = false;
				}

				ProselfApp.setRepositoryLogin(key, repositoryLogin);
			} else {
				fm = repositoryLogin.getFileManager();
				if (fm == null) {
					if (context != null) {
						repositoryLogin = new RepositoryLogin(MediaViewFragment.this.context, index, user, password, proxyUser, proxyPassword, path);
						if (repositoryLogin.login() == 0) {
							fm = repositoryLogin.getFileManager();
							wdr = repositoryLogin.getWebDavRepository();
						}

						ProselfApp.setRepositoryLogin(key, repositoryLogin);
					}
				} else {
					wdr = repositoryLogin.getWebDavRepository();
				}
			}

			return connected;
		}
	}
}
