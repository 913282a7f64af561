/*
 * Uploads one local file to a server folder by handing the transfer to an UploadWorker run by
 * WorkManager, and reports progress through broadcasts and a notification. onHandleIntent logs in
 * from the intent extras, takes the file list and the save name, and starts an UploadThread
 * registered under a fresh notification ID. That thread enqueues the worker and observes its
 * WorkInfo on the main looper. It then waits on a shared lock until the observer records a
 * finished state, and its final notification says cancelled, failed or finished. Static helpers
 * build the TransferFile list and check whether the target already exists, and PutThread runs a
 * direct FileManager put on its own thread.
 */
package jp.prisalio.sakurapocket.select.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.service.ProgressFileInputStream;
import jp.prisalio.sakurapocket.service.TransferFile;
import jp.prisalio.sakurapocket.service.base.AbstProselfService;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PutCanceledException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PutException;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.worker.UploadWorker;

public class OtherUploadService extends AbstProselfService {
	static final String TAG = "OtherUploadService";

    public OtherUploadService() {
        super("OtherUploadService");
    }

	/**
	 * Runs one FileManager put on its own thread and does not throw: each failure is kept in the
	 * field for its exception type and hasException is set, so callers read these fields after the
	 * thread ends.
	 */
	class PutThread extends Thread {
		boolean hasException = false;
		MethodException methodException;
		HttpClientException httpClientException;
		PutException putException;
		PutCanceledException putCanceledException;
		IOException ioException;
		FileManager fileManager;
		String putPath;
		String fileName;
		FileInputStream inputStream;
		long size;

		boolean overWrite = false;

		public PutThread(FileManager fileManager, String putPath,
				String fileName, FileInputStream inputStream, long size) {
			this.fileManager = fileManager;
			this.putPath = putPath;
			this.fileName = fileName;
			this.inputStream = inputStream;
			this.size = size;
		}

		/**
		 * Only a ProgressFileInputStream can be told to abort; for a plain FileInputStream this
		 * does nothing and the put keeps going.
		 */
		public void abortPut() {
			if (this.inputStream instanceof ProgressFileInputStream) {
				((ProgressFileInputStream) this.inputStream).setAbort(true);
			}
		}

		/**
		 * Removes the entry at putPath/fileName on the server; like run, a failure is stored in a
		 * field rather than thrown.
		 */
		public void cancel() {
			try {
				this.fileManager.deleteR(this.putPath + "/" + this.fileName);
			} catch (MethodException e) {
				hasException = true;
				methodException = e;
			} catch (HttpClientException e) {
				hasException = true;
				httpClientException = e;
			}
		}

		public void run() {
			try {
				this.fileManager.put(this.putPath, this.fileName,
						this.inputStream, this.size, true);
			} catch (PutException e) {
				hasException = true;
				this.putException = e;
			} catch (PutCanceledException e) {
				hasException = true;
				this.putCanceledException = e;
			} catch (MethodException e) {
				hasException = true;
				this.methodException = e;
			} catch (HttpClientException e) {
				hasException = true;
				this.httpClientException = e;
			} catch (IOException e) {
				hasException = true;
				this.ioException = e;
			}
		}
	}

    @Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// login returns null when it cannot sign in with the extras, and then nothing is uploaded
		// or notified.
		if (login(extras) == null) {
			return;
		}

		String path = extras.getString("path");
		path = PathUtils.getNormalizedPath(path);

		int index = extras.getInt("index");
		String domain = RepositoryPreferences.getDomain(getApplicationContext(), index);
		String serverPath = PathUtils.removeDomain(domain, path);

		String localPath = extras.getString("local_path");

		String[] putName = extras.getStringArray("resource_names");

		try {
			// 表示用ファイルリスト作成
			ArrayList<TransferFile> files = new ArrayList<TransferFile>();
			// Without a "data" extra the list stays empty, and UploadThread then fails on its
			// first entry and shows the error notification.
			if (extras.containsKey("data")) { // share
				files = extras.getParcelableArrayList("data");
			}

			// Notificatin開始
			int nID = generateNoticeID();
			// Only the first resource name is used as the save name; a missing names array throws
			// here, and the catch below ends the call without any notification.
			UploadThread uploadThread = new UploadThread(nID, extras, files, putName[0]);
			uploadThread.start();
			// The notification's cancel goes to DragUploadService, which looks the thread up here.
			notificationThreadList.put(nID, uploadThread);
		} catch (Exception e) {
			return;
		}
	}

	/*
	 * proself上のパス一覧を作成
	 */
	public static void createUploadList(FileManager fileManager,
			ArrayList<TransferFile> files, String localPath,
			String putPath, boolean isPhoto, String[] putName)
			throws Exception {
		// Adds one TransferFile for localPath, with its local folder, name and byte size, aimed at
		// putPath. Photos are always marked as not existing, while other files are checked on the
		// server under putName[0]. Errors are printed and rethrown to the caller.
		try {
			File localFile = new File(localPath);

			TransferFile transferFile;
			transferFile = new TransferFile(putPath,	// PutLocationにパスを指定
					PathUtils.getResourcePath(localPath), // ローカルの階層
					PathUtils.getResourceName(localPath), // ローカルのリソース名
					false);

			// File.length() gives 0 for a missing local file, so this size does not prove the file
			// exists.
			transferFile.setSize(localFile.length());

			if (isPhoto) {
				transferFile.setExists(false);
			} else {
				boolean b = checkExists(fileManager, putPath, putName[0]);
				transferFile.setExists(b);
			}

			files.add(transferFile);
		} catch (MethodException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Joins putPath and putName with exactly one slash: "/docs/" and "/docs" with "a.txt" both
	 * give "/docs/a.txt", which getSelfPath then maps to the path passed to existsPath.
	 */
	public static boolean checkExists(FileManager fileManager, String putPath, String putName) throws Exception {
		String path;
		if (putPath.endsWith("/")) {
			path = getSelfPath(putPath + putName);
		} else {
			path = getSelfPath(putPath + "/" + putName);
		}
		return fileManager.existsPath(path);
	}

	protected void sendUploadProgressBroadcast(long total, long progress, String remotePath) {
		sendUploadProgressBroadcast(total, progress, remotePath, false);
	}

	/**
	 * Sends the upload progress action through the base class; the three-argument overload passes
	 * isRecent as false.
	 */
	protected void sendUploadProgressBroadcast(long total, long progress, String remotePath,	boolean isRecent) {
		sendProgressBroadcast("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", total, progress, remotePath, isRecent);
	}

	/**
	 * Cancelable thread for one upload whose save name on the server is uploadName; only the first
	 * TransferFile of the list is uploaded.
	 */
	protected class UploadThread extends AbstProselfService.CancelableThread {
        private final String uploadName;

        /**
         * コンストラクタ
         *
         * @param nID
         * @param bundle
         * @param fileList
         * @param putName 保存名
         */
		protected UploadThread(int nID, Bundle bundle, List<TransferFile> fileList, String putName) {
			super(nID, bundle, fileList);
			this.uploadName = putName;
		}

        @Override
        protected void runImpl() {
            try {
                TransferFile transferFile = fileList.get(0);
                String localPath = transferFile.getLocalPath() + "/" + transferFile.getName();
                String remotePath = transferFile.getServerPath() + "/" + uploadName;

                // runImpl holds lock while it waits, and wait releases it so the observer's
                // synchronized block can record the result and call notifyAll.
                final Object lock = new Object();
                synchronized (lock) {
                    WorkManager workManager = WorkManager.getInstance(getApplicationContext());
                    createWorker(workManager, lock, bundle, transferFile, 0);
                    while (true) {
                        // The one-second timeout makes the loop re-check lastWorkInfo even when a
                        // notifyAll came before this wait began.
                        lock.wait(1000l);
                        // The observer set up in createWorker fills lastWorkInfo, and only a
                        // finished state ends the loop. The cancel check comes first, so a
                        // cancelled run gets the cancel notification rather than an error.
                        if (lastWorkInfo != null && lastWorkInfo.getState().isFinished()) {
                            if (isCanceled()) {
                                // The local and the remote path both receive the same fixed total
                                // and progress pair before the cancel notification.
                                sendUploadProgressBroadcast(1, 200, localPath);
                                sendUploadProgressBroadcast(1, 200, remotePath);
                                updateNotification(nID
                                        , "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS"
                                        , SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_CANCEL
                                        , remotePath
                                        , 0, 1);
                                return;
                            } else if (!"SUCCESS".equals(lastWorkInfo.getOutputData().getString("worker.result"))) {
                                updateNotification(nID
                                        , "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS"
                                        , SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR
                                        , uploadName
                                        , 0, 1);
                                return;
                            } else {
                                break;
                            }
                        }
                    }
                }
                // Reached only through the break after a SUCCESS result.
                updateNotification(nID
                        , "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS"
                        , SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH
                        , uploadName
                        , 0, 1);
                return;
            } catch (Exception e) {
                updateNotification(nID
                        , "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS"
                        , SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR
                        , uploadName
                        , 0, 1);
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            }
        }

        /**
         * Enqueues one UploadWorker for transferFile and stores its ID in workerId, then observes
         * its WorkInfo to forward progress and wake runImpl. index is the position shown in the
         * notification out of fileList.size().
         */
        private void createWorker(final WorkManager workManager, final Object lock, Bundle bundle, TransferFile transferFile, final int index ) {
            String localPath = transferFile.getLocalPath() + "/" + transferFile.getName();
            String remotePath = transferFile.getServerPath() + "/" + uploadName;

            // The worker receives every bundle entry converted by UploadWorker.toBundleToData,
            // plus the server folder, the save name and the full local path.
            Data data = new Data.Builder()
                    .putAll(UploadWorker.toBundleToData(bundle))
                    .putString("putPath", transferFile.getServerPath())
                    .putString("putName", uploadName)
                    .putString("localPath", localPath)
                    .build();
            final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                    .setInputData(data)
                    .build();
            workerId = request.getId();
            workManager.enqueue(request);
            // LiveData.observe must be called on the main thread, so the registration is posted
            // there, and the thread itself serves as the lifecycle owner.
            new Handler(Looper.getMainLooper()).post(() ->
                    workManager.getWorkInfoByIdLiveData(request.getId()).observe(this, workInfo -> {
                        // Every WorkInfo update is stored first so that runImpl's loop can see a
                        // finished state.
                        setLastWorkInfo(workInfo);
                        Data info = workInfo.getOutputData();
                        Data progress = workInfo.getProgress();
                        // Output data carrying worker.result marks the final update. Progress and
                        // total default to 0 and 1 when absent, so a result without counts is
                        // shown as 0 of 1.
                        if (info != null && info.getString("worker.result") != null) {
                            synchronized (lock) {
                                long progress_ = info.getLong("worker.progress", 0);
                                long total_ = info.getLong("worker.total", 1);
                                sendUploadProgressBroadcast(total_, progress_, localPath);
                                sendUploadProgressBroadcast(total_, progress_, remotePath);
                                OtherUploadService.this.updateNotification(nID
                                        , "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS"
                                        , total_, progress_
                                        , remotePath
                                        , index, fileList.size());
                                // Wakes runImpl so it checks the finished state without waiting
                                // out its timeout.
                                lock.notifyAll();
                            }
                        } else if (progress != null) {
                            long progress_ = progress.getLong("worker.progress", 0);
                            long total_ = progress.getLong("worker.total", 1);
                            sendUploadProgressBroadcast(total_, progress_, localPath);
                            sendUploadProgressBroadcast(total_, progress_, remotePath);
                            OtherUploadService.this.updateNotification(nID
                                    , "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS"
                                    , total_, progress_
                                    , remotePath
                                    , index, fileList.size());
                        }
                    })
            );
        }
	}
}
