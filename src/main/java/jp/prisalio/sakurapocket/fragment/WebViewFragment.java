/*
 * Shows one resource named by a path. A path starting with "/" is fetched through the inherited
 * download code, using the index and credentials from the arguments, and the result comes back
 * through onDownloaded; any other path goes straight to setWebViewResource. That method chooses a
 * MIME type and then does one of three things: it loads text into the WebView, shows images in a
 * CustomImageView, or copies any other file into an external cache folder and hands it to another
 * app. The WebView is built in onCreateView and torn down in onDestroyView, and loading starts
 * only on the first onResume.
 */
package jp.prisalio.sakurapocket.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.util.FileUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;
import jp.prisalio.sakurapocket.widget.view.CustomImageView;

public class WebViewFragment extends DownloadMenuFragment {
	
	/**
	 * Path read from the arguments, or from saved state when there are none; a leading "/" makes
	 * load download it first.
	 */
	private String path = null;
	/**
	 * Last URI set by setWebViewResource, kept so that initUri can restore uriStr after
	 * onSaveInstanceState has cleared it.
	 */
	private String tmpUriStr = null;

	public WebView webView = null;
	/**
	 * Makes the first onResume the only one that loads; later resumes only restore uriStr.
	 */
	private boolean resumed = false;

	private boolean fullScreenFlag = false;
	
	private Window window;
	
	private View mainView;
	private View menu;

	private boolean pdfFlag = false;

	/**
	 * Without index or credentials in the arguments, onCreate reads the index as -1 and the
	 * credentials as null.
	 */
	public static WebViewFragment newInstance(String path) {
		WebViewFragment fragment = new WebViewFragment();
		
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * The bundle keys here must match the ones onCreate reads.
	 */
	public static WebViewFragment newInstance(
			int index, String user, String password,
			String proxyUser, String proxyPassword, String path) {
		
		WebViewFragment fragment = new WebViewFragment();
		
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
	
	protected String getDownloadPath() {
		return getPath();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle args = getArguments();
		
		// Arguments win over saved state, so the saved "path" is read only when no arguments were
		// set.
		if (args != null) {
			setIndex(args.getInt("index", -1));
			setUser(args.getString("user"));
			setPassword(args.getString("password"));
			setProxyUser(args.getString("proxy_user"));
			setProxyPassword(args.getString("proxy_password"));
			path = args.getString("path");
		} else if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
		}
	}
	@Override
	public void onResume() {
		super.onResume();

		final FragmentActivity activity = getActivity();
		if (activity != null) {
			if (!resumed) {
				resumed = true;
				
				initContext();
				initParams(activity);
				resetView();
				
				updateView();
			}
			
			// Runs on every resume, so the edit action's URI comes back after a save-and-resume
			// cycle.
			initUri();
			
			View view = findViewById(R.id.menu);
			view.setBackgroundColor(Color.BLACK);

		} else {
			finishFragment(false);
		}
	}
	
	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		
		// Edit is enabled only once setWebViewResource has set a URI while the WebView exists.
		if (webView != null && uriStr != null) {
			setMenuItemEnabled(R.id.action_edit_right, true);
		} else {
			setMenuItemEnabled(R.id.action_edit_right, false);
		}
		
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}

	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View view) {
		requestFocus();
		
		boolean consumed = false;

		switch (view.getId()) {
			case R.id.action_go_parent: {
				finishFragment(true);
				consumed = true;
				break;
			}
			// Moves the ScrollActivity one page up from its last page: page 1 goes to 0 and page 2
			// goes to 1; other pages are consumed with no move.
			case R.id.action_up_separator: {
				if (getActivity() instanceof ScrollActivity) {
					ScrollActivity activity = (ScrollActivity) getActivity();
					if (activity.getLastPage() == 1) {
						activity.getScrollLayout().setCurrentItem(0);
					} else if (activity.getLastPage() == 2) {
						activity.getScrollLayout().setCurrentItem(1);
					}
				}
				consumed = true;
				break;
			}
			// Moves one page down: page 1 goes to 2 and page 0 goes to 1.
			case R.id.action_down_separator: {
				if (getActivity() instanceof ScrollActivity) {
					ScrollActivity activity = (ScrollActivity) getActivity();
					if (activity.getLastPage() == 1) {
						activity.getScrollLayout().setCurrentItem(2);
					} else if (activity.getLastPage() == 0) {
						activity.getScrollLayout().setCurrentItem(1);
					}
				}
				consumed = true;
				break;
			}
		}
		
		// IDs not handled here fall through to the superclass.
		if (! consumed) {
			consumed = super.onFragmentMenuItemSelected(fragmentMenu, view);
		}
		return consumed;	
	}

	private void updateView() {
		load(path);
	}
	
	private void initParams(Activity activity) {
	}
	
	private void resetView() {
	}

	private void initUri() {
		uriStr = tmpUriStr;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("path", path);
		outState.putString("displayname", getDisplayName());
		// Cleared after saving; initUri puts it back from tmpUriStr on the next resume.
		uriStr = null;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_webview;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = super.onCreateView(inflater, container, savedInstanceState);
		// initWebView looks up the WebView in rootView, so it runs after the superclass has built
		// the view.
		initWebView();
		return view;
	}

	private void load(String string) {
		
		String path = string;
		
		if (path != null && path.startsWith("/")) {
			
			// Downloader parameters in a fixed order: index, user, password, proxy user, proxy
			// password, path; the result arrives in onDownloaded.
			startDownload(new String[] { Integer.toString(getIndex()), getUser(), getPassword(),
					getProxyUser(), getProxyPassword(), path});
			
		} else {
			setWebViewResource(path);
		}
	}

	@Override
	public void onDestroyView() {
		// The WebView is released before the superclass tears down the view hierarchy.
		releaseWebView();
		super.onDestroyView();
	}

	protected void initWebView() {
		window = getActivity().getWindow();

		webView = (WebView)rootView.findViewById(R.id.webView);
		// Overview mode plus a wide viewport fit the page to the screen width; pinch zoom works
		// without on-screen buttons.
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.setWebViewClient(new CustomWebViewClient());

		menu = findViewById(R.id.menu);
		menu.setBackgroundColor(Color.BLACK);
		
		webView.setOnTouchListener(this);
		webView.setOnTouchListener(this);
	}
	
	protected void releaseWebView() {
		// Listeners and clients are detached before destroy, so no callbacks reach this fragment
		// afterwards; nulling the field makes initFragmentMenu disable edit.
		if (webView != null) {
			if (rootView != null) {
				((ViewGroup)rootView).removeView(webView);
			}
			webView.setOnTouchListener(null);
			webView.stopLoading();
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			unregisterForContextMenu(webView);
			webView.removeAllViews();
			try {
				webView.destroy();
			} catch (Exception e) {
			}
			webView = null;
		}
	}
	
	/**
	 * The comparison is case-sensitive; setWebViewResource passes a lowercased extension.
	 */
	public static boolean isImage(String extension) {
		return extension.equals("bmp")
			|| extension.equals("jpg")
			|| extension.equals("jpeg")
			|| extension.equals("png")
			|| extension.equals("gif");
	}
	
	/**
	 * Keeps the progress dialog open from page start until the page finishes or fails.
	 */
	class CustomWebViewClient extends WebViewClient {
		
		@Override
		@SuppressWarnings("deprecation")
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			return super.shouldOverrideUrlLoading(webView, url);
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			showProgressDialog(null);
		}

		@Override
		public void onPageFinished(WebView webView, String url) {
			super.onPageFinished(webView, url);
			dismissProgressDialog();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Closes the dialog on failure as well, since onPageFinished may not clear it.
			dismissProgressDialog();
		}
	}

	@Override
	protected void onDownloaded(String result) {
		String path = result;
		setWebViewResource(path);
	}
	
	public void setWebViewResource(String string) {
		String path = string;
		String uri = path;
		
		String mimeType = FileUtils.getMimeType(path);
		// Takes the text after the last dot, lowercased: "/a/Report.PDF" gives "pdf". With no dot,
		// lastIndexOf returns -1 and the whole path is used.
		String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();

		// Fallback types for three extensions that FileUtils gives no type for.
		if (mimeType == null) {
			if (extension.equals("xdw")) {
				mimeType = "application/vnd.fujixerox.docuworks";

			} else if (extension.equals("numbers")) {
				mimeType = "application/vnd.apple.numbers";

			} else if (extension.equals("pages")) {
				mimeType = "application/vnd.apple.pages";
			}			
		}

		if (path.startsWith("/")) {
			uri = "file://" + path;
		}

		uriStr = uri;
		tmpUriStr = uri;

		setFragmentMenuTitle(PathUtils.getResourceName(path));
		initFragmentMenu();
		
		if (mimeType != null) {
			
			boolean isImage = false;
			// Any type containing "text" goes to the WebView. An image type is shown in place only
			// if isImage accepts the extension, so "image/webp" with "webp" falls to the
			// external-app branch. isImage is assigned only when the text test fails.
			if (mimeType.indexOf("text") != -1 || (isImage = mimeType.indexOf("image") != -1 && isImage(extension))) {
				
				if (isImage){
					final CustomImageView imageView = getActivity().findViewById(R.id.image_view);
					imageView.setImage(path);

				} else {
					// Sets the detected charset as the default encoding so that non-UTF text
					// displays correctly.
					final String cs = FileUtils.detectCharset(path);
					if (cs != null) {
						webView.getSettings().setDefaultTextEncodingName(cs);
					}
					// Plain text is laid out at the WebView's own width, not in a wide viewport.
					if (mimeType.equals("text/plain")) {
						webView.getSettings().setLoadWithOverviewMode(false);
						webView.getSettings().setUseWideViewPort(false);
					}
					webView.getSettings().setBuiltInZoomControls(true);
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setAllowFileAccess(true);
					webView.getSettings().setAllowContentAccess(true);

					webView.loadUrl(uri);
				}

			} else {
				final String name = PathUtils.getResourceName(path);
				final File f = new File(path);
				
				// A missing file ends the method with no hand-off and no focus request.
				if (!f.exists()) {
					return;
				}

				File d = new File(context.getExternalCacheDir().getAbsolutePath() + "/.sakurapocket");

				if (! d.exists()) {
					d.mkdirs();
				}

				File[] fs = d.listFiles();

				// Remove cached copies older than one day
				for (int i = 0; i < fs.length; i++) {
					if (! fs[i].equals(f)) {
						long from = fs[i].lastModified();
						long to = System.currentTimeMillis();
						long milli = to - from;

						if (milli > 1000 * 60 * 60 * 24) {
							fs[i].delete();
						}
					}
				}

				// Named by resource name, so an older copy with the same name is overwritten.
				File dst = new File(d.getAbsolutePath(), name);

				// When the source already is the cached file, no copy is made.
				if (! f.equals(dst)) {
					InputStream in = null;
					OutputStream out = null;

					try {
						in = new FileInputStream(f);
						out = new FileOutputStream(dst);

						byte[] buf = new byte[1024];
						int len = 0;

						while ((len = in.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} catch (IOException e) {
					} finally {
						try {
							if (in != null) {
								in.close();
							}
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {
						}
					}
				}

				// Refreshing the time makes the one-day cleanup count from the latest open.
				dst.setLastModified(System.currentTimeMillis());
				String p = dst.getAbsolutePath();

				if (p.startsWith("/")) {
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);

				// From Android N the URI is a content URI from FileProvider with read and write
				// grants. It is built from the original uri, not from dst.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					File file = new File(Uri.parse(uri).getPath());
					intent.setDataAndType(FileProvider.getUriForFile(context, "jp.prisalio.sakurapocket.fileprovider", file), mimeType);
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				} else {
					intent.setDataAndType(Uri.parse(uri), mimeType);
				}
				
				// The fragment closes either way; if no app can open the file, a toast is shown
				// first.
				try {
					startActivity(intent);
					finishFragment(true);
				} catch (Exception e) {
					Toast.makeText(context, R.string.can_not_open_file, Toast.LENGTH_LONG).show();
					finishFragment(true);
				}
			}
			// Reached for text, images and hand-offs alike, but not when the MIME type stays null.
			requestFocus();
		}
	}

	@Override
	public boolean canDestroy() {
		return super.canDestroy();
	}
	
	/**
	 * Exposes the inherited dialog that the WebView client shows and dismisses.
	 */
	public ProgressDialog getProgressDialog() {
		return progressDialog;
	}
}
