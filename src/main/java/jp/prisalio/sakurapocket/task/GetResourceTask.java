/*
 * Downloads one repository file into the app's cache and returns the local path while showing a
 * cancellable progress dialog. onPreExecute builds the dialog. process logs in and calls
 * getResource, which trims the cache and streams the GET body into a file while displayProgress
 * updates the dialog, then dismisses the dialog whether the download succeeded or failed. The
 * outStream field is shared between the download loop and the dialog's cancel button, which closes
 * it to stop the writing. Failures return null and are stored on repositoryLogin as a
 * FailedProselfLoginException carrying a message for the user.
 */
package jp.prisalio.sakurapocket.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpEntity;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.client.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileServerActivity;
import jp.prisalio.sakurapocket.fragment.WebViewFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.StringUtils;

public class GetResourceTask extends AbstProselfTask<String, Integer, String>
{
	/**
	 * Both are lowercased so they match header lines, which getResource also lowercases before it
	 * searches them.
	 */
	public static final String CONTENT_LENGTH = "Content-Length:".toLowerCase();
	public static final String CONTENT_ENCODING = "Content-Encoding:".toLowerCase();

	private ProgressDialog progressDialog = null;
	/**
	 * Shared between the download and the cancel button: getResource opens it, and whichever side
	 * gets there closes it and sets it to null.
	 */
	public FileOutputStream outStream;

	private Activity activity;


	/**
	 * コンストラクタ
	 * @param activity
	 */
	public GetResourceTask(Activity activity) {
		this.activity = activity;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see jp.prisalio.sakurapocket.task.base.AbstProselfTask#getDefaultResult()
	 */
	@Override
	protected String getDefaultResult() {
		return null;
	}

	/*
	 * (非 Javadoc)
	 *
	 * @see
	 * jp.prisalio.sakurapocket.task.base.AbstProselfTask#process(java.lang
	 * .Object[])
	 */
	@Override
	protected String process(String... params) {

		// Null unless getResource completes; fewer than six params or a failed login return null
		// without reaching it.
		String result = getDefaultResult();

		if (params.length > 5) {
			if (login(params)) {

				String filePath = PathUtils.removeDomain(getDomain(),
						PathUtils.getNormalizedPath(params[5]));

				try {

					/* リポジトリからファイルの取得 */
					result = getResource(filePath);
				} catch (IllegalStateException e) {
					// This handler and the IOException one record the error but skip
					// setErrorStatuses and logging; result stays null because getResource threw
					// before it was assigned.
					FailedProselfLoginException fpe = new FailedProselfLoginException(
							"エラーが発生しました。", e);
					repositoryLogin.setFailedProselfLoginException(fpe);
				} catch (IOException e) {
					FailedProselfLoginException fpe = new FailedProselfLoginException(
							"端末でエラーが発生しました。", e);
					repositoryLogin.setFailedProselfLoginException(fpe);
				} catch (PropfindException e) {
					setErrorStatuses(e.getErrorStatuses());
					FailedProselfLoginException fpe = new FailedProselfLoginException(
							"エラーが発生し、サーバーに接続できませんでした。", e);
					repositoryLogin.setFailedProselfLoginException(fpe);
					result = getDefaultResult();
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				} catch (MethodException e) {
					setErrorStatuses(e.getErrorStatuses());
					FailedProselfLoginException fpe = new FailedProselfLoginException(
							"サーバーでエラーが発生しました。", e);
					repositoryLogin.setFailedProselfLoginException(fpe);
					result = getDefaultResult();
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":"
									+ e.getStackTrace()[0]);
				} catch (HttpClientException e) {
					e.getNumber();
					FailedProselfLoginException fpe = new FailedProselfLoginException(
							"サーバーで予期せぬエラーが発生しました。", e);
					repositoryLogin.setFailedProselfLoginException(fpe);
					result = getDefaultResult();
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				} catch (Throwable e) {
					result = getDefaultResult();
					FailedProselfLoginException fpe = new FailedProselfLoginException(
							"予期せぬエラーが発生しました。", e);
					repositoryLogin.setFailedProselfLoginException(fpe);
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				}
			}
		}

		return result;
	}

	/**
	 * リポジトリからファイルの取得します。
	 *
	 * @param filePath
	 * @return
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	protected String getResource(String filePath) throws MethodException,
			HttpClientException, IllegalStateException, IOException {
		// A one-element array, so the anonymous thread in finally can read a response that is
		// assigned later; a captured local must be effectively final.
		final HttpResponse[] response = { null };
		String file = null;
		try {

			// Splits the path into parent path and file name. The name is reused for the cached
			// copy, so downloading a file with the same name overwrites the earlier copy.
			String resourcePath = PathUtils.getResourcePath(filePath);

			String filename = PathUtils.getResourceName(filePath);
			File cacheDir = context.getCacheDir();

			// Every download goes to the same .sakurapocket folder under the app cache directory.
			File dir = new File(cacheDir.getAbsolutePath() + "/.sakurapocket");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File[] pdfFiles = dir.listFiles();
			// キャッシュが5件以上ある場合は最も古いファイルを削除する
			if (pdfFiles.length >= 5) {
				// With five or more cached files, the file with the oldest lastModified is
				// deleted; on a tie the later one in the array wins. For example, times 30, 10,
				// 20, 10, 40 delete index 3. Only one file is removed per download.
				long tmpDate = 0l;
				File tmpFile = pdfFiles[0];
				File deleteFile = pdfFiles[0];
				tmpDate = tmpFile.lastModified();
				for (int i = 0; i < pdfFiles.length; i++) {
					tmpFile = pdfFiles[i];
					long lastModified = tmpFile.lastModified();
					tmpDate = tmpDate >= lastModified ? lastModified : tmpDate;
					deleteFile = tmpDate >= lastModified ? tmpFile : deleteFile;
				}
				deleteFile.delete();
			}
			if (cacheDir != null) {
				File outputFile = new File(dir.getAbsolutePath() + "/"
						+ filename);

				// GETの結果を取得
				response[0] = this.fm.getMethod(resourcePath, filename, null);

				try {
					// Scans the headers only to print the content length. For example,
					// "content-length: 2048" yields 2048 after skipping the colon and the space.
					// Errors in this scan are logged and do not stop the download.
					Header heder[] = response[0].getAllHeaders();
					for (int i = 0; i < heder.length; i++) {
						String nowHeder = heder[i].toString().toLowerCase()
								.trim();
						if (nowHeder.indexOf(CONTENT_LENGTH) != -1) {
							String fileLength = nowHeder.substring(nowHeder
									.indexOf(":") + 2, nowHeder.length());
							System.out.println(fileLength);
						}
					}
				} catch (Exception e) {
					Log.w(getClass().getCanonicalName(),
							e.getClass().getSimpleName() + ":" + e.getMessage());
				}
				// Stored in the field so that the cancel button can close it mid-transfer.
				outStream = new FileOutputStream(outputFile);

				try {
					/* ファイル本体を取得 */
					HttpEntity ent = response[0].getEntity();
					// This length serves as the 100% mark for the dialog.
					long length = ent.getContentLength();
					InputStream is = ent.getContent();
					int bufSize = 1024;
					byte buf[] = new byte[bufSize];
					int len = 0;
					int total = 0;
					while (true) {

						// Reads chunks of up to 1024 bytes until read returns 0 or less, writing
						// each chunk and reporting the running total.
						len = is.read(buf, 0, bufSize);
						if (len <= 0) {
							break;
						}
						outStream.write(buf, 0, len);

						total += len;
						displayProgress(total, length);
					}
				} catch (IOException e) {
					// Once the cancel button closes outStream, the next write fails. If the task
					// is cancelled, the IOException is swallowed and the partial file's path is
					// still returned; otherwise it propagates.
					if (!isCancelled()) {
						throw e;
					}
				}
				// Marks the file as the newest, so the cache trim above removes older downloads
				// first.
				outputFile.setLastModified(System.currentTimeMillis());

				file = outputFile.getAbsolutePath();

				if (outStream != null) {
					outStream.close();
				}
				outStream = null;
			}

		} finally {
			// Runs on both success and failure: the dialog is dismissed, and the response is
			// closed on a new thread named after the current one, so this method does not wait for
			// the close.
			progressDialog.dismiss();
			new Thread("Close_" + Thread.currentThread().getName()) {
				@Override
				public void run() {
					HttpClientUtils.closeQuietly(response[0]);
				}
			}.start();
		}

		return file;
	}

	/*
	 *
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {

		// A horizontal dialog running 0 to 100; the key handler and the cancel button below decide
		// how it can be left.
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage("処理中…");
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent evet) {
				// Consumes BACK, so BACK neither closes the dialog nor stops the download; only
				// the cancel button does.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				} else {
					return false;
				}
			}
		});
		progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "キャンセル",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Cancel acts only when the expected fragment is showing. In
						// ViewfileServerActivity it cancels, closes the stream and finishes the
						// WebViewFragment; in ScrollActivity it does the same and refreshes the
						// resource list.
						if(activity instanceof ViewfileServerActivity){
							AbstFragment f = (AbstFragment)((ViewfileServerActivity)activity).findFragmentById(R.id.fragment_container);
							if(f instanceof WebViewFragment){
								try {
									// cancel(true) marks the task cancelled and interrupts it, and
									// closing outStream makes the next write in getResource fail,
									// which is then swallowed.
									GetResourceTask.this.cancel(true);
									if (outStream != null) {
										outStream.close();
										outStream = null;
									}
									progressDialog.dismiss();
								} catch (IOException e) {
								}
								((WebViewFragment)f).finishFragment(true);
							}
						}else if(activity instanceof ScrollActivity){
							AbstFragment card = (AbstFragment)((ScrollActivity)activity).findFragmentById(R.id.first_content);
							if(card instanceof RepositoryManageFragment){
								AbstFragment f = (AbstFragment)((RepositoryManageFragment)card).findFragmentById(R.id.fragment_container);
								if(f instanceof RepositoryResourceListFragment){
									try {
										GetResourceTask.this.cancel(true);
										if (outStream != null) {
											outStream.close();
											outStream = null;
										}
										progressDialog.dismiss();
									} catch (IOException e) {
									}
									((RepositoryResourceListFragment)f).updateList();
								}
							}
						}

					}
				});
		progressDialog.show();
	}

	/**
	 * ファイルダウンロードの経過を表示する。
	 *
	 * @param total
	 * @param length
	 */
	private void displayProgress(int total, long length) {
		progressDialog.setMax(100);
		// The percentage of length, computed in double and then truncated to int; for example, 512
		// of 2048 bytes gives 25.
		progressDialog.setProgress((int) ((((double) total / (double) length)) * 100));
		// The number label shows the received and total sizes, formatted, in place of the default
		// count.
		String msg = StringUtils.sizeFormat(total) + " / "
				+ StringUtils.sizeFormat(length);
		progressDialog.setProgressNumberFormat(msg);
	}
}
