/*
 * Base service for transfers against a WebDAV repository. It wraps login and domain lookup, lists
 * a folder with a depth-1 PROPFIND, sends package-scoped progress broadcasts, and shows progress
 * notifications whose text, channel and tap action depend on an encoded progress value. Subclasses
 * run their work on CancelableThread workers, which expose a main-thread lifecycle and can cancel
 * matching WorkManager jobs. Shared process-wide state is the atomic notification ID counter and
 * the static map of notification IDs to worker threads, which updateNotification trims. On Android
 * O and later, initailzeNotification must run before any notification is posted so that both
 * channel IDs exist.
 */
package jp.prisalio.sakurapocket.service.base;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.service.DragDownloadService;
import jp.prisalio.sakurapocket.service.DragUploadService;
import jp.prisalio.sakurapocket.service.TransferFile;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.constants.NameSpaceConstants;
import jp.prisalio.sakurapocket.synctool.webdav.constants.PropBaseConstants;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.util.consts.HeaderConstants;
import jp.prisalio.sakurapocket.util.consts.PropResourceConstants;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;

import org.apache.commons.codec.DecoderException;
import org.apache.webdav.lib.PropertyName;

/**
 * Abstract service class for Proself access.
 * 
 */
public abstract class AbstProselfService extends IntentService implements
		 NameSpaceConstants, PropBaseConstants,
		AppConstants, HeaderConstants,PropResourceConstants {

	/**
	 * Static, so IDs are unique across every service instance and thread in the process, start at
	 * 0 on each process start, and wrap to negative values after Integer.MAX_VALUE.
	 */
	private static final AtomicInteger noticeIDcount = new AtomicInteger(0);

	/**
	 * This method returns the ID number to be issued each time a Notification
	 * is displayed.
	 * 
	 * @return the ID number to be issued each time a Notification is displayed
	 */
	protected static final int generateNoticeID() {
		// getAndIncrement returns the old value, so the first caller gets 0 and two concurrent
		// callers never get the same ID.
		return noticeIDcount.getAndIncrement();
	}
	
	/**
	 * Map storing active threads
	 */
	public static LinkedHashMap<Integer, CancelableThread> notificationThreadList = 
		new LinkedHashMap<Integer, CancelableThread>();

	/**
	 * Special progress: 100 % (complete)
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_FINISH = 100;
	/**
	 * Special progress: 101 % (complete, including some errors)
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_FINISH_INCLUDE_ERROR = 101;
	/**
	 * Special progress: 200 % (error)
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_ERROR = 200;
	/**
	 * Special progress: 201 % (error (read-only))
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_ERROR_READONLY = 201;
	/**
	 * Special progress: 202 % (error (locked))
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_ERROR_LOCK = 202;
	/**
	 * Special progress: 203 % (error (permission denied))
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_ERROR_FORBIDDEN = 203;
	/**
	 * Special progress: 204 % (error (too large))
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_ERROR_TOO_LARGE = 204;
	/**
	 * Special progress: 205 % (error (disk full))
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_ERROR_INSUFFICIENT_STORAGE = 205;
	/**
	 * Special progress: 500 % (cancelled)
	 */
	public static final int SPECIAL_PROGRESS_TOTAL_CANCEL = 500;
	/**
	 * Special progress: 1 % (content base)
	 */
	public static final int SPECIAL_PROGRESS_CONTENT_BASE = 1;

	
	/**
	 * These are the SPECIAL_PROGRESS_TOTAL_* values times 100, as produced by updateNotification's
	 * percentage formula when contentLength is SPECIAL_PROGRESS_CONTENT_BASE (1): size 100 gives
	 * 100*100/1 = 10000, size 205 gives 20500, size 500 gives 50000.
	 */
	static final int PROGRESS_FINISH = 10000;
	static final int PROGRESS_FINISH_INCLUDE_ERROR = 10100;

	/**
	 * Every value from here up to, but not including, PROGRESS_ERROR_TERMINATE falls into
	 * updateNotification's error branch; only the listed sub-codes get a specific reason text.
	 */
	static final int PROGRESS_ERROR = 20000;
	static final int PROGRESS_ERROR_READONLY = 20100;
	static final int PROGRESS_ERROR_LOCK = 20200;
	static final int PROGRESS_ERROR_FORBIDDEN = 20300;
	static final int PROGRESS_ERROR_TOO_LARGE = 20400;
	static final int PROGRESS_ERROR_INSUFFICIENT_STORAGE = 20500;
	static final int PROGRESS_ERROR_TERMINATE = 29900;

	static final int PROGRESS_CANCEL = 50000;

	/**
	 * This extra and the delete extra below are attached to the PendingIntents that
	 * updateNotification sets as the notification's tap action, both keyed by the notice ID extra.
	 */
	public static final String INTENT_EXTRA_CANCEL_NAME = "cancel";
	public static final String INTENT_EXTRA_CANCEL_VALUE = "1";

	public static final String INTENT_EXTRA_NOTICEID_NAME = "noticeID";

	public static final String INTENT_EXTRA_DELETE_NAME = "delete";
	public static final String INTENT_EXTRA_DELETE_VALUE = "2";
	/**
	 * Notification channel ID indicating that it is processing
	 */
	private static final String NOTIFICAION_CHANNEL_ID_PROCESSING = "connecting";
	/**
	 * Notification channel ID indicating processing is completed
	 */
	private static final String NOTIFICAION_CHANNEL_ID_FINISH = "processing";

	public AbstProselfService(String name) {
		super(name);
	}

	/**
	 * Register the Notification channel to communicate with the user Need to
	 * call this method at startup. Based on the specifications of the
	 * Notification system on OS.
	 * 
	 * @param context
	 */
	public static void initailzeNotification(Context context) {
		// Before Android O nothing is created, because channels do not exist there and the
		// builder's channel ID is then ignored.
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// set the channel "connecting"
			{
				String id = NOTIFICAION_CHANNEL_ID_PROCESSING;
				// The user visible channel name
				CharSequence name = context.getString(R.string.notification_name_processing);
				// Low importance keeps in-progress updates quiet, while the completion channel
				// below uses default importance so results are noticed.
				int importance = NotificationManager.IMPORTANCE_LOW;
				NotificationChannel mChannel = new NotificationChannel(id,
						name, importance);
				// Creating a channel whose ID already exists does not duplicate it, so calling
				// this at every startup is harmless.
				mNotificationManager.createNotificationChannel(mChannel);
			}

			// set the channel "processing"
			{
				String id = NOTIFICAION_CHANNEL_ID_FINISH;
				// The user visible channel name
				CharSequence name = context.getString(R.string.notification_name);
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel mChannel = new NotificationChannel(id,
						name, importance);
				mNotificationManager.createNotificationChannel(mChannel);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
	}

	/**
	 * Both helpers pass the application context rather than the service so the lookup is not tied
	 * to this service's lifetime.
	 */
	protected FileManager login(Bundle bundle) {
		return RepositoryLogin.getFileManager(bundle,
				getApplicationContext());
	}

	
	protected String getDomain(Bundle bundle){
		return RepositoryLogin.getDomain(bundle,
				getApplicationContext());
	}
	
	/**
	 * Removes only one trailing slash: "/a/b/" becomes "/a/b", "/a/b//" becomes "/a/b/".
	 */
	protected static String getSelfPath(String path) {
		if (path.endsWith("/"))
			return path.substring(0, path.length() - 1);
		else
			return path;
	}
	/**
	 * Confirm whether the path is yourself and returns a result. Confirm
	 * whether there is " / " in the last to discriminate yourself.
	 * 
	 * @param path
	 * @param selfPath
	 * @return true: yourself, false: other resource
	 */
	protected static boolean checkSelf(String path, String selfPath) {
		// With selfPath "/a/b": path "/a/b/" is self because it matches exactly; "/x" is self
		// because it is shorter (and does not contain "/a/b"); "/a/b/c" is not self since it is
		// longer, contains selfPath and is not selfPath plus "/".
		boolean isSelf = path.equals(selfPath + "/");
		// In case of such as folder[0] (number of zero is the same)
		isSelf = (path.length() < selfPath.length()) ? true : isSelf;
		// a path that does not contain selfPath is also treated as yourself
		isSelf = (path.indexOf(selfPath) == -1) ? true : isSelf;
		return isSelf;
	}
	
	/**
	 * Get remote resource list.
	 * 
	 * @param fileManager
	 * @param path
	 * @return
	 * @throws PropfindException
	 * @throws MethodException
	 * @throws HttpClientException
	 * @throws DecoderException
	 * @throws SocketTimeoutException 
	 */
	protected static Enumeration getResourceList(FileManager fileManager,
			String path) throws PropfindException, MethodException,
			HttpClientException, DecoderException, SocketTimeoutException {
		// Three standard DAV properties and two in the repository's own namespace are requested;
		// the Hashtable is only a holder, and its values are copied into the Vector that propfind
		// expects, in no set order.
		Hashtable h = new Hashtable();
		h.put("resourcetype", new PropertyName("DAV:",
				"resourcetype"));
		h.put("displayname", new PropertyName("DAV:",
				"displayname"));
		h.put("getcontentlength", new PropertyName("DAV:",
				"getcontentlength"));
		h.put("abstractpath", new PropertyName("http://www.northgrid.co.jp/proself/",
				"abstractpath"));
		h.put("foldertype", new PropertyName("http://www.northgrid.co.jp/proself/",
				"foldertype"));
		Vector v = new Vector();
		Enumeration e = h.elements();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		// Depth 1 asks for the resource itself plus its immediate children, which is why callers
		// need checkSelf to pick the folder's own entry out of the result.
		Enumeration listEnum = fileManager.propfind(path, 1, v,
				RepositoryLogin.createHeaders());
		return listEnum;
	}
	
	protected void sendProgressBroadcast(String action, long contentLength,
			long size, String path) {
		sendProgressBroadcast(action, contentLength, size, path, false);
	}

	protected void sendProgressBroadcast(String action, long contentLength,
			long size, String path, boolean isCollection) {
		// A negative contentLength (unknown size) or size equal to contentLength reports 100;
		// otherwise, for example, 512 of 2048 bytes gives 25.0.
		final float parcentage = ((size != contentLength) && (contentLength >= 0)) ? ((size * 100f) / contentLength)
				: 100f;
		Intent intent = new Intent();
		intent.putExtra("progress",
				parcentage);
		intent.putExtra("size", size);
		intent.putExtra("path", path);
		intent.putExtra(
				"is_collection",
				isCollection);

		intent.setAction(action);
		// Setting the package keeps the broadcast inside this app, so only its own receivers get
		// progress and path data.
		intent.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(intent);
	}

	protected void sendBroadcast(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(intent);
	}

	protected void sendGetFileEndBroadcast(String action, String path) {
		Intent intent = new Intent();
		intent.putExtra("path", path);
		intent.setAction(action);
		intent.setPackage(getApplicationContext().getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Update Notification message about the file transfer
	 * @param noticeId
	 * @param action
	 * @param contentLength
	 * @param size
	 * @param path
	 * @param workingIndex
	 * @param taskLength
	 */
	protected void updateNotification(int noticeId, String action,
			long contentLength, long size, String path, int workingIndex, int taskLength) {
		// Uses contentLength > 0, unlike the broadcast's >= 0, so a zero length reports 100.
		// Callers encode states by passing contentLength 1 and size set to a
		// SPECIAL_PROGRESS_TOTAL_* value, giving 100 * that value; e.g. size 201 gives 20100,
		// PROGRESS_ERROR_READONLY.
		final int currentProgress = (int) ((size != contentLength) && (contentLength > 0) ? ((size * 100f) / contentLength) : 100f);

		final String name;
		if (path != null && path.length() > 0)
			name = PathUtils.getResourceName(path);
		else
			name = "";
		
		final String contentLengthString = StringUtils.sizeFormat(contentLength);
		final String sizeString = StringUtils.sizeFormat(size);
		// The caption shown while in progress; workingIndex is zero-based, so index 2 of 5 tasks
		// shows as 3 of 5.
		String progressCaption = getString(R.string.progress_parcentage,
				sizeString, contentLengthString, currentProgress, String.valueOf(workingIndex + 1),
				String.valueOf(taskLength));

		// Starts on the in-progress channel; every terminal branch below moves it to the
		// completion channel.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getApplicationContext(), NOTIFICAION_CHANNEL_ID_PROCESSING);
		
		PendingIntent pendingIntent = null;
		// Only the download and upload progress actions get a tap action and title; for any other
		// action pendingIntent stays null and no title is set here.
		if ("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS".equals(action)) {
			//タスクの進捗

			if (currentProgress == PROGRESS_FINISH
					|| currentProgress == PROGRESS_CANCEL) {
				//タスクの完了通知アクションはデータ削除Intentに変更
				Intent servicetaskIntent = new Intent(getApplicationContext(),
						DragDownloadService.class);
				servicetaskIntent.putExtra(INTENT_EXTRA_DELETE_NAME,
						INTENT_EXTRA_DELETE_VALUE);
				servicetaskIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeId);
				// noticeId is used as the request code so each notification gets its own
				// PendingIntent; otherwise intents equal apart from their extras would share one
				// and carry the wrong notice ID.
				pendingIntent = PendingIntent.getService(
						getApplicationContext(), noticeId, servicetaskIntent,
						PendingIntent.FLAG_IMMUTABLE);

			} else {
				//タスクの進捗アクションはキャンセルIntentを設定
				Intent servicetaskIntent = new Intent(getApplicationContext(),
						DragDownloadService.class);
				servicetaskIntent.putExtra(INTENT_EXTRA_CANCEL_NAME,
						INTENT_EXTRA_CANCEL_VALUE);
				servicetaskIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeId);
				pendingIntent = PendingIntent.getService(
						getApplicationContext(), noticeId, servicetaskIntent,
						PendingIntent.FLAG_IMMUTABLE);

			}
			if (name != null) {
				//notificationにダウンロードファイル名を設定
				String progressTitle = getString(R.string.downloading_file,
						name);
				mBuilder.setContentTitle(progressTitle);
				mBuilder.setTicker(progressTitle);
			}
		} else if ("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS".equals(action)) {
			//タスクの進捗

			if (currentProgress == PROGRESS_FINISH
					|| currentProgress == PROGRESS_CANCEL) {
				//タスクの完了通知アクションはデータ削除Intentに変更
				Intent servicetaskIntent = new Intent(getApplicationContext(),
						DragUploadService.class);
				servicetaskIntent.putExtra(INTENT_EXTRA_DELETE_NAME,
						INTENT_EXTRA_DELETE_VALUE);
				servicetaskIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeId);
				pendingIntent = PendingIntent.getService(
						getApplicationContext(), noticeId, servicetaskIntent,
						PendingIntent.FLAG_IMMUTABLE);

			} else {
				//タスクの進捗アクションはキャンセルIntentを設定
				Intent servicetaskIntent = new Intent(getApplicationContext(),
						DragUploadService.class);
				servicetaskIntent.putExtra(INTENT_EXTRA_CANCEL_NAME,
						INTENT_EXTRA_CANCEL_VALUE);
				servicetaskIntent.putExtra(INTENT_EXTRA_NOTICEID_NAME, noticeId);
				pendingIntent = PendingIntent.getService(
						getApplicationContext(), noticeId, servicetaskIntent,
						PendingIntent.FLAG_IMMUTABLE);

			}
			if (name != null) {
				//notificationにアップロードファイル名を設定
				String progressTitle = getString(R.string.uploading_file,
						name);
				mBuilder.setContentTitle(progressTitle);
				mBuilder.setTicker(progressTitle);
			}
		}

		// Branches are chosen by the encoded progress; any value not matching a terminal code,
		// including ordinary 0 to 100 percentages, falls to the last branch as ongoing progress.
		if (currentProgress == PROGRESS_FINISH) {
			//タスク完了

			mBuilder.setOngoing(false);
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			mBuilder.setChannelId(NOTIFICAION_CHANNEL_ID_FINISH);
			progressCaption = getString(R.string.complete);
			mBuilder.setContentText(progressCaption);

			// The title is reset here so that an empty path falls back to the no-name title
			// instead of a title with a blank file name.
			if ("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS".equals(action)) {
				//ダウンロード完了notificationのタイトル
				if (path != null && path.length() > 0)
					mBuilder.setContentTitle(getString(
							R.string.downloading_file, name));
				else
					mBuilder.setContentTitle(getString(R.string.downloading_file_noname));

			} else if ("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS".equals(action)) {
				//アップロード完了notificationのタイトル
				if (path != null && path.length() > 0)
					mBuilder.setContentTitle(getString(R.string.uploading_file,
							name));
				else
					mBuilder.setContentTitle(getString(R.string.uploading_file_noname));

			}

			mBuilder.setProgress(100, 100, false);

			mBuilder.setAutoCancel(true);
		} else if (currentProgress == PROGRESS_FINISH_INCLUDE_ERROR) {
			//タスク完了(エラーを含む)
			
			mBuilder.setOngoing(false);
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			mBuilder.setChannelId(NOTIFICAION_CHANNEL_ID_FINISH);
			// This branch always uses the upload-specific text and sets no title, whatever the
			// action.
			progressCaption = getString(R.string.upload_complete_include_error);
			mBuilder.setContentText(progressCaption);

			mBuilder.setProgress(100, 100, false);

			mBuilder.setAutoCancel(true);
		} else if (currentProgress >= PROGRESS_ERROR
				&& currentProgress < PROGRESS_ERROR_TERMINATE) {
			
			// Unlike the finish and cancel branches, the error branch does not set auto-cancel, so
			// the notification stays after being tapped.
			mBuilder.setOngoing(false);
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			mBuilder.setChannelId(NOTIFICAION_CHANNEL_ID_FINISH);

			mBuilder.setProgress(100, 100, false);

			// エラー発生
			progressCaption = getString(R.string.error);
			if (currentProgress == PROGRESS_ERROR_READONLY)
			{
				// アップロード失敗
				progressCaption = String.format(
						getString(R.string.upload_failed), getString(R.string.failed_reason_readonly));
			}
			else if (currentProgress == PROGRESS_ERROR_LOCK)
			{
				// アップロード失敗
				progressCaption = String.format(
						getString(R.string.upload_failed), getString(R.string.failed_reason_lock));
			}
			else if (currentProgress == PROGRESS_ERROR_FORBIDDEN)
			{
				// アップロード失敗
				progressCaption = String.format(
						getString(R.string.upload_failed), getString(R.string.failed_reason_forbidden));
			}
			else if (currentProgress == PROGRESS_ERROR_TOO_LARGE)
			{
				// アップロード失敗
				progressCaption = String.format(
						getString(R.string.upload_failed), getString(R.string.failed_reason_too_large));
			}
			else if (currentProgress == PROGRESS_ERROR_INSUFFICIENT_STORAGE)
			{
				// アップロード失敗
				progressCaption = String.format(
						getString(R.string.upload_failed), getString(R.string.failed_reason_insufficient_storage));
			}
			mBuilder.setContentText(progressCaption);

		}else if (currentProgress == PROGRESS_CANCEL) {
			//タスクのキャンセル
			mBuilder.setOngoing(false);
			mBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
			mBuilder.setChannelId(NOTIFICAION_CHANNEL_ID_FINISH);

			mBuilder.setProgress(100, 100, false);

			mBuilder.setAutoCancel(true);
			progressCaption = getString(R.string.canceled);
			mBuilder.setContentText(progressCaption);

		} else {
			//タスクの進捗
			mBuilder.setOngoing(true);
			mBuilder.setPriority(NotificationCompat.PRIORITY_LOW);

			mBuilder.setContentText(progressCaption);

			mBuilder.setProgress(100, currentProgress, false);


		}

		try {
			mBuilder.setSmallIcon(R.drawable.icon_small);
			mBuilder.setColor(0x00f08b91);
			mBuilder.setContentIntent(pendingIntent);
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// evict the notification of the first finished thread when the list is full
			if (notificationThreadList.size() >= 49)
			{
				for (Map.Entry<Integer, CancelableThread> entry : notificationThreadList
						.entrySet()) {
					CancelableThread thread = notificationThreadList.get(entry.getKey());
					if (!thread.isAlive())
					{
						int id = entry.getKey();
						mNotificationManager.cancel(id);
						// Removing from the map while iterating is followed at once by break, so
						// the iterator is never advanced after the change.
						notificationThreadList.remove(id);
						break;
					}
					
				}
				
			}

			// Posting with the same noticeId replaces the previous notification, which is how
			// repeated calls update one progress entry.
			mNotificationManager.notify(noticeId, mBuilder.build());
			

		} catch (NumberFormatException ex) {
			// A NumberFormatException anywhere in the block is logged as a warning instead of
			// propagating; if it occurs before notify, no notification is posted for this update.
			Log.w(getClass().getCanonicalName(), ex.getClass().getSimpleName()
					+ ":" + ex.getMessage());
		}
	}

	/**
	 * Inner, not static, class: each worker holds its enclosing service, which cancel() uses to
	 * reach the application context. Implementing LifecycleOwner lets observers tied to the worker
	 * stop once it reaches DESTROYED.
	 */
	public abstract class CancelableThread extends Thread implements LifecycleOwner {
		
		LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
		@Override
		public Lifecycle getLifecycle() {
			return lifecycleRegistry;
		}

		public void setLastWorkInfo(WorkInfo lastWorkInfo) {
			this.lastWorkInfo = lastWorkInfo;
		}

		/**
		 * Set from outside through setLastWorkInfo; the base class only stores it for subclasses.
		 */
		protected WorkInfo lastWorkInfo;

		/**
		 * Parameter indicating operation should be aborted when calling the cancel() method.
		 */
		private boolean canceled = false;

		/**
		 * ID number to distinguish each worker
		 */
		protected final int nID;

		/**
		 * Parameter necessary for operation. 
		 * Actions execute differently depending on parameters.
		 */
		protected final Bundle bundle;
		
		/**
		 * List of files that need to be processed when this worker is working.
		 */
		protected final List<TransferFile> fileList;

		protected CancelableThread(int nID,Bundle bundle,List<TransferFile> fileList) {
			this.nID = nID;
			this.bundle = bundle;
			this.fileList = fileList;
		}
		
		public boolean isCanceled() {
			return canceled;
		}
		
		/**
		 * When a subclass has set this, cancel() also cancels that WorkManager job; while null,
		 * cancel() only raises the flag, which runImpl must poll through isCanceled().
		 */
		protected UUID workerId;

		/**
		 * Cancel operation of the worker.
		 */
		public void cancel() {
			canceled = true;
			if(workerId != null)
			{
				WorkManager
						.getInstance(AbstProselfService.this.getApplicationContext())
						.cancelWorkById(workerId);
			}
		}

		/**
		 * Start the worker and move its lifecycle to RESUMED.
		 */
		@Override
		public synchronized void start()
		{
			// LifecycleRegistry must be changed on the main thread, so the state is posted there;
			// because this post is queued before the thread starts, it is handled before cleanUp's
			// later DESTROYED post on the same looper.
			new Handler(Looper.getMainLooper()).post(() -> lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED));
			super.start();
		}

		/**
		 * Run method cleanUp() after running runImpl().
		 */
		@Override
		public final void run() {
			// run is final so that every subclass gets the cleanUp guarantee: DESTROYED is posted
			// even if runImpl throws.
			try {
				runImpl();
			} finally {
				cleanUp();
			}
		}

		/**
		 * Move the lifecycle to DESTROYED on the main thread.
		 */
		protected void cleanUp()
		{
			new Handler(Looper.getMainLooper()).post(() -> lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED));
		}

		/**
		 * Operations of the worker, implemented by subclasses.
		 */
		protected abstract void runImpl();
	}

}
