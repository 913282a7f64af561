/*
 * Handles a GetResourceTask whose String result is loaded into a WebViewFragment. On success the
 * result goes to the web view; on cancel the task is stopped and the fragment closed. On failure
 * the handler looks at the task's login exception: if it has a cause, a toast shows the exception
 * message, or the unknown-host callback runs; without a cause, the login response code selects the
 * 401, 407 or generic HTTP error callback. The task is held in a field so that onCancel can reach
 * it.
 */
package jp.prisalio.sakurapocket.task.event;

import android.media.MediaScannerConnection;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;

import jp.prisalio.sakurapocket.fragment.WebViewFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.GetResourceTask;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public class GetResourceTaskHandler extends AbstSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<String> {
	/**
	 * Set in the constructor; onCancel sets it to null when the task had not yet finished.
	 */
	private GetResourceTask task;
	public GetResourceTaskHandler(AbstTaskFragment fragment, GetResourceTask task) {
		super(fragment);
		this.task = task;
	}

	@Override
	protected String getSuccessDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage() {
		return null;
	}

	@Override
	protected String getFailedDialogMessage(int errorStatus) {
		return null;
	}

	@Override
	public void onPositiveClick(Void result) {

	}

	@Override
	public void onNegativeClick(Void result) {

	}

	@Override
	public void onCancel() {
		// The cancel request is sent before the finished flag is checked, so it happens whether or
		// not the task has completed.
		task.cancel(true);
		if (task.finishTaskFlag == false) {
			// Removing the listener means a completion that arrives later no longer reaches this
			// handler; the open output stream is then closed, and any error while closing is only
			// printed.
			task.setOnTaskExecutedListener(null);
			try { if (task.outStream != null) task.outStream.close(); } catch (Exception ex) { System.out.println(ex); }
			task = null;
		}
		// The fragment is closed in both cases, finished task or not.
		fragment.finishFragment(true);
	}

	@Override
	public void onTaskExecuted(AbstProselfTask task, String result) {
		// The cast requires that this handler was built with a WebViewFragment.
		final WebViewFragment webViewFragment = (WebViewFragment)fragment;
		webViewFragment.dismissProgressDialog();
		if (result != null) {
			webViewFragment.setWebViewResource(result);
		} else {
			onFailed(task);
		}
	}		
	/**
	 * Writes the throwable's stack trace to errorlog.log in the external storage root, then asks
	 * the media scanner to index that file. If the file cannot be opened the trace is not written,
	 * but the scan is still requested.
	 */
	private void writeStackTraceToFile(Throwable e) {
		String extStoPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		File file = new File(extStoPath + "/errorlog.log");
		PrintStream ps;
		try {
			ps = new PrintStream(file);
			e.printStackTrace(ps);
			ps.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		MediaScannerConnection.scanFile(
			fragment.getActivity(),
			new String[] { file.getAbsolutePath() },
			null,
			null
		);
	}
	/**
	 * Replaces the base failure handling with choices driven by the task's login exception and
	 * login response code.
	 */
	@Override
	public void onFailed(AbstProselfTask task) {
		// With no task, or with no exception on the task, a fixed toast is shown and no other
		// callback runs.
		if (task == null) {
			Toast.makeText(fragment.getActivity(), "taskがnullです。", Toast.LENGTH_LONG).show();	
			return;
		}
		FailedProselfLoginException e = task.getFailedProselfLoginException();
		if (e == null) {
			Toast.makeText(fragment.getActivity(), "exceptionがnullです。", Toast.LENGTH_LONG).show();	
			return;
		}
		Throwable t = e.getCause();
		// Every non-null cause other than UnknownHostException ends in the same long toast of the
		// wrapping exception's message.
		if (t != null) {
			if (t instanceof UnknownHostException) {
				onUnknownHostException();
			} else if (t instanceof IllegalStateException) {
				Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();	
			} else if (t instanceof IOException) {
				Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();	
			} else if (t instanceof PropfindException) {
				Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();	
			} else if (t instanceof MethodException) {
				Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();	
			} else if (t instanceof HttpClientException) {
				Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();	
			} else {
				Toast.makeText(fragment.getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();	
			}
		} else {
			// With no cause, the login response code picks the handler: 401 goes to
			// onUnauthorized, 407 to onProxyAuthRequired, and any other value, for example 500, to
			// onHttpResponseError(500).
			final int loginResponseCode = task.getLoginResponseCode();
			if(loginResponseCode == 401){
				onUnauthorized();
			} else if (loginResponseCode == 407) {
				onProxyAuthRequired();
			} else {
				onHttpResponseError(loginResponseCode);
			}
		}
	}
}
