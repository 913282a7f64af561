/*
 * Downloads remote WebDAV resources to local storage in a background service. onHandleIntent reads
 * the intent extras. A "cancel" value of "1" cancels and unregisters the thread for a notice id,
 * and a "delete" value of "2" drops it from notificationThreadList. Any other intent logs in and
 * starts a DownloadThread over the TransferFile list in "data". createDownloadList and
 * createDownloadFile turn PROPFIND listings, recursively, into TransferFile entries with server
 * folder and local paths. DownloadThread walks that list in order: it creates folders directly,
 * hands each file to a DownloadWorker through WorkManager, blocks on a lock until the worker
 * finishes, and reports progress through broadcasts and notifications.
 */
package jp.prisalio.sakurapocket.service;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.service.base.AbstProselfService;
import jp.prisalio.sakurapocket.synctool.util.EncodeUtil;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.worker.DownloadWorker;

import org.apache.commons.codec.DecoderException;
import org.apache.webdav.lib.Property;
import org.apache.webdav.lib.ResponseEntity;

public class DragDownloadService extends AbstProselfService {

	static final String TAG = DragDownloadService.class.getSimpleName();
	/**
	 * Milliseconds for each lock.wait poll; after every timeout or notify the wait loop rechecks
	 * lastWorkInfo.
	 */
	final static int WAIT_TIMEOUT = 1000;
	/**
	 * Status codes passed to updateNotification in the progress slot. SSL_ERROR and SOCKET_ERROR
	 * share the value 200.
	 */
	final static int SSL_ERROR = 200;

	final static int SOCKET_ERROR = 200;

	/**
	 * Codes for the final notification: NORMAL_END for a finished run, HIDDEN_FILE when hidden
	 * files were skipped, USER_CANCEL for a cancel.
	 */
	final static int NORMAL_END = 100;
	final static int HIDDEN_FILE = 101;
	final static int USER_CANCEL = 500;

	/**
	 * Static so that a later cancel intent can find a thread started by an earlier intent; keyed
	 * by notice id.
	 */
	static HashMap<Integer, DownloadThread> ThreadList =
			new HashMap<Integer, DownloadThread>();

	/**
	 * Prefix stripped from paths by createDownloadList. It is "/" until setDomain replaces it.
	 */
	static String ServerDomain = "/";

	public DragDownloadService() {
		super("DragDownloadService");
	}

	public static void setDomain(final String domain) {
		ServerDomain = domain;
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		try {
			// intentのエキストラの値取得
			final Bundle bundle = intent.getExtras();

			if (bundle == null) {
				return;
			}

			// キャンセルボタンか判定用
			final String cancel = bundle.getString("cancel");

			// 通知削除か判定用
			final String delete = bundle.getString("delete");

			if (cancel != null && cancel.equals("1")) {
				// ThreadList.get returns null for an unknown id; the resulting exception is caught
				// and logged, and nothing else changes.
				final int noticeID = bundle.getInt("noticeID");

				// 終了処理
				try {
					ThreadList.get(noticeID).cancel();
					ThreadList.remove(noticeID);
				} catch (final Exception e) {
					Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
					return;
				}

				return;
			}

			// 通知削除の場合スレッド開放して終了
			if (delete != null && delete.equals("2")) {
				// Removing the entry from notificationThreadList does not cancel the thread.
				final int noticeID = bundle.getInt("noticeID");

				// 終了処理
				try {
					notificationThreadList.remove(noticeID);
				} catch (final Exception e) {
					Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
					return;
				}

				return;
			}

			// proselfにログイン
			final FileManager manager = login(bundle);
			// A null manager ends handling without starting a thread.
			if (manager == null) {
				return;
			}

			// Get path and local path
			String path = bundle.getString("path");
			path = PathUtils.getNormalizedPath(path);
			path = PathUtils.removeDomain(RepositoryPreferences.getDomain(getApplicationContext(), bundle.getInt("index")), path);
			final String localPath = bundle.getString("local_path");
			final String[] resourcenNames = bundle.getStringArray("resource_names");

			// リソース毎にスレッドを登録して実行
			ArrayList<TransferFile> dragDownloadFileList = new ArrayList<TransferFile>();
			// Without a "data" extra the list stays empty, so the thread only posts the start
			// notification and then the NORMAL_END one.
			if (bundle.containsKey("data")) {
				dragDownloadFileList = bundle.getParcelableArrayList("data");
			}

			// スレッド作成・スレッド開始
			final int noticeID = generateNoticeID();
			// The thread is registered under the same notice id in ThreadList for cancel intents
			// and in notificationThreadList for delete intents.
			final DownloadThread downloadThread =
					new DownloadThread(noticeID, bundle, dragDownloadFileList, localPath);
			downloadThread.start();

			// スレッドリストへ登録
			ThreadList.put(noticeID, downloadThread);
			notificationThreadList.put(noticeID, downloadThread);
		} catch (final Exception e) {
			Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
		}
	}

	/**
	 * Builds one TransferFile from a PROPFIND response's resourcetype, displayname,
	 * getcontentlength, abstractpath and foldertype properties, consuming the enumeration.
	 * folderPath is the server folder that holds the resource. localPath is that folder with
	 * domain replaced by "/".
	 */
	protected static TransferFile createDownloadFile(final Enumeration properties,
													 final String serverPath,
													 final String domain,
													 final String baseLocalPath,
													 final String shareName,
													 final boolean isSelf) {

		// ファイルタイプ
		boolean isCollection = false;
		String folderPath = serverPath;

		// ファイル名
		String fileName = "";
		long contentsLength = 0;
		boolean isShare = false;
		boolean isAbstractPath = false;

		while (properties.hasMoreElements()) {
			final Property prop = (Property) properties.nextElement();

			if (prop.getLocalName().equals("resourcetype")) {
				isCollection = prop.getPropertyAsString()
						.equals("COLLECTION");
			}

			if (prop.getLocalName().equals("displayname")) {
				fileName = prop.getPropertyAsString();
			}

			if (prop.getLocalName().equals("getcontentlength")) {
				// Long.parseLong throws NumberFormatException if the content length is not
				// numeric.
				contentsLength = Long.parseLong(prop.getPropertyAsString());
			}

			// abstractpath判定
			if (prop.getLocalName().equals("abstractpath")) {
				isAbstractPath = "1".equals(prop.getPropertyAsString());
			}

			// 共有フォルダ判定
			if (prop.getLocalName().equals("foldertype")) {
				isShare = "share".equals(prop.getPropertyAsString());
			}
		}

		// 共有フォルダの場合は親フォルダをパスとする
		if (isShare && shareName != null) {
			final StringBuilder shareLocalPath = new StringBuilder();
			final String[] array = serverPath.split("/");
			shareLocalPath.append("/");

			for (int i = 1; i < array.length - 1; i++) {
				shareLocalPath.append(array[i]);
				shareLocalPath.append("/");
			}

			folderPath = shareLocalPath.toString();

		} else {
			// ファイル名がパスに含まれていたら除去
			final int pos = serverPath.lastIndexOf(fileName);
			if (pos >= 0 && (serverPath.endsWith(fileName) || serverPath.endsWith(fileName + "/"))) {
				folderPath = serverPath.substring(0, pos);
			}

			if (!folderPath.endsWith("/")) {
				folderPath += "/";
			}
		}

		// サーバードメイン除去
		String localPath = folderPath.replace(domain, "/");

		// abstractpathの場合、2階層目を共有名に置換
		if (isAbstractPath && !isSelf && shareName != null) {
			// Unlike the share branch, this keeps every segment and swaps only the second.
			// Example: "/u/x/y" with shareName "S" becomes "/u/S/y/".
			final StringBuilder localPath2 = new StringBuilder();
			final String[] array = serverPath.split("/");
			localPath2.append("/");

			for (int i = 1; i < array.length; i++) {
				if (i == 2) {
					localPath2.append(shareName);
				} else {
					localPath2.append(array[i]);
				}
				localPath2.append("/");
			}

			// replace swaps every occurrence of domain, not only a leading one.
			localPath = localPath2.toString().replace(domain, "/");
		} else if (!localPath.endsWith("/")) {
			localPath += "/";
		}

		final TransferFile dragDownloadFile =
				new TransferFile(folderPath, localPath, fileName, isCollection,
						isShare, isAbstractPath);

		// ファイル存在チェック
		final File target = new File(baseLocalPath + localPath + fileName);
		// DownloadThread uses this flag to skip files already on disk unless overwriting is
		// allowed.
		dragDownloadFile.setExists(target.exists());
		dragDownloadFile.setSize(contentsLength);

		return dragDownloadFile;
	}

	/**
	 * Reads the enumeration to its end, so the caller must pass one it does not reuse.
	 */
	public static boolean isDownloadFileCollection(final Enumeration properties) {

		// ファイルタイプ
		boolean isCollection = false;

		while (properties.hasMoreElements()) {
			final Property prop = (Property) properties.nextElement();

			if (prop.getLocalName().equals("resourcetype")) {
				isCollection = prop.getPropertyAsString()
						.equals("COLLECTION");
			}

		}

		return isCollection;
	}

	/**
	 * Appends the entries of serverPath's listing depth-first: each folder entry is followed by
	 * its contents because the recursion runs right after the add. The listing's own entry is kept
	 * only on the root call, so the starting folder appears once and no folder lists itself again.
	 */
	public static void createDownloadList(final FileManager fileManager,
										  final ArrayList<TransferFile> dragDownloadFiles,
										  final String serverPath,
										  final String localPath,
										  final String baseLocalPath,
										  final boolean isRoot,
										  final boolean isFolderList,
										  final String shareName)
			throws PropfindException, MethodException, HttpClientException, DecoderException, SocketTimeoutException {

		// ドメインを除去
		final String removedDomainPath = PathUtils.removeDomain(ServerDomain, serverPath);
		final String removedLocalPath = PathUtils.removeDomain(ServerDomain, localPath);

		final Enumeration rootList = getResourceList(fileManager, removedDomainPath);
		final String selfPath = getSelfPath(serverPath);
		final String removedSelfPath = PathUtils.removeDomain(ServerDomain, selfPath);

		while (rootList.hasMoreElements()) {
			final ResponseEntity res = (ResponseEntity) rootList.nextElement();

			// Hrefs arrive encoded. Decoding first lets them be compared with the plain selfPath.
			final String propfindPath = EncodeUtil.decodePath(res.getHref());

			final String removedPropfindPath = PathUtils.removeDomain(ServerDomain, propfindPath);

			// 自分自身はスキップ
			final boolean self = checkSelf(removedPropfindPath, removedSelfPath);

			if (self) {
				if (!isRoot) {
					continue;
				}
			}

			// A separate enumeration is taken because isDownloadFileCollection below consumes the
			// one it is given.
			final Enumeration downloadProperties = res.getProperties();

			// ダウンロードファイル生成
			TransferFile dragDownloadFile;
			// A folder is described from its own href. A file is described from the listed
			// folder's path, so createDownloadFile keeps that folder as folderPath.
			if (isDownloadFileCollection(res.getProperties())) {
				dragDownloadFile = createDownloadFile(downloadProperties, removedPropfindPath,
						removedLocalPath, baseLocalPath, shareName, self);
			} else {
				dragDownloadFile = createDownloadFile(downloadProperties, removedDomainPath,
						removedLocalPath, baseLocalPath, shareName, self);
			}
			dragDownloadFiles.add(dragDownloadFile);

			// ディレクトリだったら再度リストを取得
			if (dragDownloadFile.isCollection()) {
				// Recursing only for non-self collections stops a folder's own entry from listing
				// it again without end. The recursive call uses isRoot false, so child listings
				// drop their self entries.
				if (!checkSelf(removedPropfindPath, removedSelfPath)) {
					createDownloadList(fileManager, dragDownloadFiles, propfindPath,
							removedLocalPath, baseLocalPath, false, false, shareName);
				}
			}
		}
	}

	// チェックするパスが属するフォルダー TransferFileを取得
	private TransferFile getCurrentFolder(final ArrayList<TransferFile> folderList,
										  final TransferFile checkFile) {

		// Returns the first folder whose localPath + name + "/" prefixes the file's localPath.
		// Example: folder "/" + "pics" matches a file at "/pics/2020/".
		for (final TransferFile folder : folderList) {
			final String checkPath = folder.getLocalPath() + folder.getName() + "/";
			if (checkFile.getLocalPath().startsWith(checkPath)) {
				return folder;
			}
		}

		return null;
	}

	// ダウンロード開始状態のフォルダーのリセット
	private void resetCollectionsDownload(final ArrayList<TransferFile> folderList,
										  final String baseLocalPath) {

		// Sets every tracked top-level folder to status 2 and broadcasts 0/0 progress for it.
		for (final TransferFile folder : folderList) {
			folder.setStatus(2);
			sendDownloadProgressBroadcast(0L, 0L, baseLocalPath + folder.getLocalPath() + folder.getName());
		}
	}

	// ストレージを更新
	private boolean updateStorage(final String fileName) {
		// ギャラリーに見えるようにするスキャン
		MediaScannerConnection.scanFile(getApplicationContext(),
				new String[] { fileName },
				null,
				null);
		// Always returns true; the media scan is only requested, not awaited.
		return true;
	}

	protected void sendDownloadProgressBroadcast(final long total, final long current, final String fileName) {
		sendProgressBroadcast("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", total, current, fileName);
	}

	protected void sendDownloadEndBroadcast() {
		sendBroadcast("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_END");
	}

	protected void sendDownloadFailureBroadcast() {
		sendBroadcast("jp.co.northgrid.hiqzen.client.android.action.NOTIFY_DOWNLOAD_FAILURE");
	}

	protected class DownloadThread extends AbstProselfService.CancelableThread {
		private final String baseLocalPath;

		public DownloadThread(final int noticeID, final Bundle bundle,
							  final List<TransferFile> fileList, final String localPath) {
			super(noticeID, bundle, fileList);
			this.baseLocalPath = localPath;
		}

		@Override
		protected void runImpl() {
			// An InterruptedException ends the run without an end broadcast. Other exceptions log
			// and send the end broadcast. cleanUp runs in every case.
			try {
				getFilesAll();
			} catch (final InterruptedException e) {
				return;
			} catch (final Exception e) {
				Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
				sendDownloadEndBroadcast();
			} finally {
				cleanUp();
			}
		}

		// 全リソースの取得
		protected void getFilesAll() throws Exception {
			final int count = fileList.size();
			final ArrayList<TransferFile> folderList = new ArrayList<TransferFile>();
			boolean isFirst = true;
			String currentFolder = null;
			String completed = "";
			boolean isHiddenFile = false;

			// Start notification: total 1, progress 0, index 0 of count entries.
			updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, 0L, "", 0, count);

			for (int i = 0; i < count; i++) {
				final TransferFile dragDownloadFile = fileList.get(i);

				// キャンセルされた場合
				if (isCanceled()) {
					final TransferFile lastObj;
					// Cancel is seen at the top of the next iteration. The previous entry is
					// reported if it did not complete, otherwise the current one.
					if (i > 0 && !fileList.get(i - 1).isCompleted()) {
						lastObj = fileList.get(i - 1);
					} else {
						lastObj = dragDownloadFile;
					}
					final String lastFile = baseLocalPath + lastObj.getLocalPath() + lastObj.getName();
					updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, USER_CANCEL, lastFile, i, count);
					sendDownloadEndBroadcast();
					return;
				}

				// 存在チェック
				if (dragDownloadFile == null || dragDownloadFile.exists() && !dragDownloadFile.isAllowOverwrite()) {
					continue;
				}

				// 保存先フォルダー外を指すパスはスキップ
				if (!isInsideBaseLocalPath(baseLocalPath + dragDownloadFile.getLocalPath() + dragDownloadFile.getName())) {
					continue;
				}

				// 隠しファイルの場合
				if (PathUtils.isHiddenFile(dragDownloadFile.getName())) {
					// With several entries a hidden file is only skipped and flagged for the
					// HIDDEN_FILE end code. A single hidden entry ends the run as a failure.
					isHiddenFile = true;
					if (count > 1) {
						// 複数ファイルの場合はスキップ
						continue;
					} else {
						sendDownloadFailureBroadcast();
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, SSL_ERROR,
								dragDownloadFile.getName(), i, count);
						return;
					}
				}

				if (dragDownloadFile.isCollection()) {
					// folderList keeps only folders at the same localPath as the first folder met,
					// i.e. the top-level folders of this download.
					if (isFirst) {
						currentFolder = dragDownloadFile.getLocalPath();
						isFirst = false;
					}
					// フォルダー
					if (currentFolder.equals(dragDownloadFile.getLocalPath())) {
						folderList.add(dragDownloadFile);
					}
					dragDownloadFile.setStatus(2);

					// ダウンロードパス生成
					final String localPath = baseLocalPath + dragDownloadFile.getLocalPath() + dragDownloadFile.getName();
					try {
						final File downloadFile = new File(localPath);
						if (!downloadFile.exists()) {
							// A failed mkdirs becomes an IOException. It marks the folder status
							// 99, reports the failure and is rethrown to runImpl, which ends the
							// whole run.
							if (!downloadFile.mkdirs()) {
								throw new IOException("Failure make Directory:" + downloadFile.getAbsolutePath());
							}
						}

						dragDownloadFile.setStatus(3);
						// ダウンロードの終了を通知
						sendDownloadProgressBroadcast(0L, 0L, localPath);
					} catch (final Exception e) {
						sendDownloadFailureBroadcast();

						dragDownloadFile.setStatus(99);
						sendDownloadProgressBroadcast(1L, SSL_ERROR, localPath);
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, SSL_ERROR, localPath, i, count);
						throw e;
					}

					continue;
				}

				// ダウンロード開始したフォルダーの開始状態をリセット
				resetCollectionsDownload(folderList, baseLocalPath);

				// フォルダー
				TransferFile folderFile = getCurrentFolder(folderList, dragDownloadFile);
				if (folderFile != null) {
					folderFile.setStatus(2);
					final String localPath = baseLocalPath + folderFile.getLocalPath() + folderFile.getName();
					sendDownloadProgressBroadcast(10, 0, localPath);
				}

				// ファイルダウンロード
				dragDownloadFile.setStatus(2);
				final String localPath = baseLocalPath + dragDownloadFile.getLocalPath();
				final String downloadFileName = localPath + dragDownloadFile.getName();

				// A new lock per file. createWorker runs while the lock is held, so the observer's
				// synchronized notifyAll cannot run until wait has released it.
				final Object lock = new Object(); // スレッドロック用オブジェクト

				try {
					synchronized (lock) {
						final WorkManager workManager = WorkManager.getInstance(getApplicationContext());
						createWorker(workManager, lock, bundle, dragDownloadFile, i);

						// ワーカーの終了を待つ
						while (true) {
							lock.wait(WAIT_TIMEOUT);

							// Info left over from an earlier worker is ignored by the id check;
							// only this worker's finished state ends the wait.
							if (lastWorkInfo == null || !workerId.equals(lastWorkInfo.getId())) {
								continue;
							}

							if (lastWorkInfo.getState().isFinished()) {
								break;
							}
						}
					}

					// ユーザーにより、キャンセルされた場合
					if (isCanceled()) {
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, USER_CANCEL, downloadFileName, i, count);
						sendDownloadEndBroadcast();
						return;
					}

					// ワーカーの結果を判定
					final Data outputData = lastWorkInfo.getOutputData();
					final String result = outputData.getString("worker.result");
					if ("SUCCESS".equals(result)) {
						dragDownloadFile.setStatus(3);
						completed = downloadFileName;
						continue;
					}
					if ("CANCEL".equals(result)) {
						// ユーザーキャンセルとみなす
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, USER_CANCEL, downloadFileName, i, count);
						sendDownloadEndBroadcast();
						return;
					}

					final String error = outputData.getString("worker.error.exception");
					final String msg = outputData.getString("worker.error.message");

					// Error class names written by the worker pick the status code. The SSL and
					// IOException branches pass SSL_ERROR; the socket and unknown branches pass
					// SOCKET_ERROR.
					if (SSLException.class.getName().equals(error)) {
						// SSLException
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, SSL_ERROR, downloadFileName, i, count);
						sendDownloadFailureBroadcast();
					} else if (SocketException.class.getName().equals(error)) {
						// 通信断（SSL同様IOエラーとして扱う）
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, SOCKET_ERROR, downloadFileName, i, count);
						sendDownloadFailureBroadcast();
					} else if (IOException.class.getName().equals(error)) {
						// IOException
						sendDownloadFailureBroadcast();
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, SSL_ERROR, downloadFileName, i, count);
					} else {
						// 予期せぬエラー
						updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, SOCKET_ERROR, downloadFileName, i, count);
						sendDownloadFailureBroadcast();
					}
					return;
				} catch (final Throwable t) {
					// 例外発生時はダウンロード失敗
					updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, SSL_ERROR, downloadFileName, i, count);
					sendDownloadFailureBroadcast();
					return;
				}
			}

			// completed holds the last successfully downloaded path, or "" when none succeeded.
			if (isHiddenFile) {
				updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS",
						1L, HIDDEN_FILE, completed, count, count);
			} else {
				updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", 1L, NORMAL_END, completed, count, count);
			}
			sendDownloadEndBroadcast();
		}

		/**
		 * Canonical paths resolve ".." and symbolic links. Adding the separator keeps "/base2/x"
		 * from matching base "/base".
		 */
		private boolean isInsideBaseLocalPath(final String path) throws IOException {
			final String base = new File(String.valueOf(baseLocalPath)).getCanonicalPath();
			final String target = new File(path).getCanonicalPath();
			final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		}

		private void createWorker(final WorkManager wm, final Object lock, final Bundle bundle,
								  final TransferFile download, final int i) {
			final String localPath = baseLocalPath + download.getLocalPath() + download.getName();
			// Worker input: the bundle's extras converted to Data, plus this entry's server path,
			// name and full local path.
			final Data input = new Data.Builder()
					.putAll(DownloadWorker.toBundleToData(bundle))
					.putString("serverPath", download.getServerPath())
					.putString("fileName", download.getName())
					.putString("localPath", localPath)
					.build();
			final OneTimeWorkRequest request
					= new OneTimeWorkRequest.Builder(DownloadWorker.class)
					.setInputData(input)
					.build();

			// workerId is set before enqueue, so the wait loop in getFilesAll can match incoming
			// WorkInfo to this request.
			workerId = request.getId();
			wm.enqueue(request);

			final Handler handler = new Handler(Looper.getMainLooper());

			// LiveData.observe must be called on the main thread, hence the post to the main
			// looper. The thread itself is the lifecycle owner.
			handler.post(() -> wm.getWorkInfoByIdLiveData(request.getId()).observe(DownloadThread.this, info -> {
				setLastWorkInfo(info);

				final Data outputData = info.getOutputData();
				final Data progress = info.getProgress();

				// Final output with any result, success or not, sends the progress and
				// get-file-end broadcasts, requests a media scan and wakes the waiting loop.
				// Intermediate progress only updates the broadcast and the notification for entry
				// i.
				if (outputData != null && outputData.getString("worker.result") != null) {
					synchronized (lock) {
						final long currentProgress = outputData.getLong("worker.progress", 0);
						final long currentTotal = outputData.getLong("worker.total", 1);
						sendDownloadProgressBroadcast(currentTotal, currentProgress, localPath);
						sendGetFileEndBroadcast(
								"jp.co.northgrid.proself.client.android.action.NOTIFY_GET_FILE_END", localPath);
						updateStorage(localPath);
						lock.notifyAll();
					}
				} else if (progress != null) {
					long currentProgress = progress.getLong("worker.progress", 0);
					final long currentTotal = progress.getLong("worker.total", 1);
					sendDownloadProgressBroadcast(currentTotal, currentProgress, localPath);
					updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS", currentTotal, currentProgress, localPath, i, fileList.size());
				}
			}));
		}
	}
}
