/*
 * Uploads a list of local files and folders to a WebDAV server in the background, one entry at a
 * time. onHandleIntent does one of three things: it cancels a running batch by notification ID,
 * forgets a batch by notification ID, or logs in, reads the TransferFile list from the intent and
 * starts an UploadThread. The static createUploadList builds such a list beforehand by walking
 * local folders and asking the server which entries already exist. The thread creates missing
 * folders with MKCOL itself and hands each file to a separate UploadWorker through WorkManager. It
 * blocks until that worker finishes, while a main-thread observer relays the worker's progress to
 * broadcasts and the notification; each file's outcome decides whether the loop goes on, stops, or
 * ends with a failure broadcast.
 */
package jp.prisalio.sakurapocket.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.service.base.AbstProselfService;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.worker.UploadWorker;

public class DragUploadService extends AbstProselfService {
    static final String TAG = "DragUploadService";

    /**
     * Runs one upload batch on its own thread under notice ID nID. nID, bundle and fileList are
     * handed to CancelableThread, and fm is the logged-in session, which this class uses only for
     * folder creation; file bodies go through the worker.
     */
    protected class UploadThread extends CancelableThread {
        private final FileManager fm;

        protected UploadThread(int nID,
                               FileManager fm,
                               Bundle bundle,
                               List<TransferFile> fileList
                               ) {
            super(nID, bundle, fileList);
            this.fm = fm;
        }

        @Override
        protected void runImpl() {
            // Any exception escaping the batch, such as an interrupted wait or a failed MKCOL, is
            // logged and turned into a failure broadcast, and the summary notification at the end
            // of putFilesAll is then never shown.
            try {
                putFilesAll();
            } catch (Exception e1) {
                Log.w(getClass().getCanonicalName(), e1.getClass().getSimpleName() + ":" + e1.getMessage() );
                sendUploadFailureBroadcast();
            }
        }

        /**
         * 選択されたファイルを順番にアップロードする。
         *
         * @throws Exception
         */
        private void putFilesAll() throws Exception {
            // errorStatus records whether any file failed, file holds the last local path reached
            // for the finish notification, and folderList collects the folders that share the
            // first folder's server parent.
            boolean errorStatus = false;
            String serverFilePath = null;
            String file = "";
            String serverFolderPath = null;
            boolean firstFolder = true;
            int i;
            ArrayList<TransferFile> folderList = new ArrayList<>();
            final int total = fileList.size();

            // Opens the notification at entry 0 of total before any entry is handled.
            updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", 1, 0, "", 0, total);

            for (i = 0; i < total; i++) {

                TransferFile transferFile = fileList.get(i);

                // A null entry ends the loop early, so later entries are not uploaded, and the
                // batch finishes as a success unless an earlier file failed.
                if (transferFile == null) break;
                // サーバーに既に存在し、上書きが許可されていない場合はスキップ
                if (transferFile.exists() && !transferFile.isAllowOverwrite()) continue;

                // Both paths are parent + "/" + name; for example, a server parent of /home and
                // the name a.txt give /home/a.txt.
                String localFilePath = transferFile.getLocalPath() + "/" + transferFile.getName();
                serverFilePath = transferFile.getServerPath() + "/" + transferFile.getName();
                File localFile = new File(localFilePath);
                if (transferFile.isCollection()) {
                    // フォルダの場合
                    if (firstFolder) {
                        serverFolderPath = transferFile.getServerPath();
                        firstFolder = false;
                    }
                    // Only folders at the same server level as the first folder are kept, which is
                    // the top level of the selection. With the entries /home+Pics and
                    // /home/Pics+Sub, only Pics is added.
                    if (serverFolderPath.equals(transferFile.getServerPath())) {
                        folderList.add(transferFile);
                    }
                    // MKCOL is sent only for folders not already on the server. Because
                    // createUploadList places each folder before its contents, the parent
                    // collection is created before any child is uploaded.
                    String path = getColPath(transferFile.getServerPath(), localFile);
                    if (!transferFile.exists()) {
                        fm.mkcol(path);
                    }
                    // Reports the folder with zero counts at its local path, and as an init
                    // broadcast at its server path.
                    sendUploadProgressBroadcast(0, 0, localFile.getPath());
                    sendUploadProgressBroadcast(0, 0, transferFile.getServerPath() + "/" + transferFile.getName(), true);
                    continue;
                }

                // Before each file, every top-level folder is reset with zero counts. Then the
                // folder that holds this file is sent again with total 10, so of the top-level
                // folders only that one carries a non-zero total.
                resetCollectionsUpload(folderList);
                TransferFile currentFolder = getCurrentFolder(folderList, transferFile);
                if (currentFolder != null) {
                    String transferFilePath = currentFolder.getServerPath() + "/" + currentFolder.getName();
                    sendUploadProgressBroadcast(10, 0, transferFilePath, true);
                }
                // A fresh lock is used for each file. Because it stays held while the request is
                // enqueued and the observer is posted, the observer's notifyAll, which also takes
                // this lock, cannot run until this thread is in wait and has released it.
                Object mutex = new Object();
                synchronized (mutex) {
                    createWorker(WorkManager.getInstance(getApplicationContext()), mutex, bundle, transferFile, i);
                    while (true) {
                        // The wait is timed to one second, so the state is rechecked even when no
                        // notify comes, for example when a finished work carries no worker.result.
                        // The loop ends only when lastWorkInfo belongs to this file's request and
                        // is in a terminal state.
                        mutex.wait(1 * 1000);
                        if (lastWorkInfo != null && lastWorkInfo.getId().equals(workerId)
                                && lastWorkInfo.getState().isFinished()) {
                            break;
                        }
                    }
                }

                // Cancellation is checked only after the current worker has finished. The file is
                // marked cancelled in both path broadcasts and in the notification, the end
                // broadcast is sent, and the summary below is skipped.
                if (isCanceled()) {

                    sendUploadProgressBroadcast(1, 200, localFile.getPath());
                    sendUploadProgressBroadcast(1, 200, serverFilePath);
                    updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_CANCEL, serverFilePath, i, fileList.size());
                    sendUploadEndBroadcast();
                    return;
                }

                // ワーカーの結果
                Data workerResultData = lastWorkInfo.getOutputData();
                // Results other than SUCCESS and CANCEL, including a missing value (null), fall
                // through to the failure branch.
                String result = workerResultData.getString("worker.result");
                if ("SUCCESS".equals(result)) {
                    // ok
                } else if ("CANCEL".equals(result)) {
                    // A cancel reported by the worker marks only this file as cancelled, and the
                    // loop goes on with the next file.
                    sendUploadProgressBroadcast(1, 200, localFile.getPath());
                    sendUploadProgressBroadcast(1, 200, serverFilePath);
                    updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_CANCEL, serverFilePath, i, fileList.size());
                } else {
                    // ng
                    String exception = workerResultData.getString("worker.error.exception");
                    // -1 means no status was put in the output. The codes are tried in order, and
                    // the exception class name is checked only when no code matches.
                    int httpStatusCode = workerResultData.getInt("worker.http.status", -1);
                    if (httpStatusCode == 507) {
                        // 容量不足の場合は残りのファイルを続行する
                        errorStatus = true;
                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_INSUFFICIENT_STORAGE, serverFilePath, i, total);
                        Log.d(getClass().getCanonicalName(), "容量不足");
                        file = localFilePath;
                        // This skips the break below, so the remaining files are still tried and
                        // the batch ends with the error summary.
                        continue;
                    } else if (httpStatusCode == 413) {
                        errorStatus = true;
                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_TOO_LARGE, serverFilePath, i, total);
                        Log.d(getClass().getCanonicalName(), "アップロードサイズ超過");
                    } else if (httpStatusCode == 403) {
                        errorStatus = true;
                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_FORBIDDEN, serverFilePath, i, total);
                        Log.d(getClass().getCanonicalName(), "禁止ファイル");
                    } else if (httpStatusCode == 1) {
                        errorStatus = true;
                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_READONLY, serverFilePath, i, total);
                        Log.d(getClass().getCanonicalName(), "読み取り専用");
                    } else if (httpStatusCode == 3) {
                        errorStatus = true;
                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR_LOCK, serverFilePath, i, total);
                        Log.d(getClass().getCanonicalName(), "非オーナーのロック");
                    } else if (FileNotFoundException.class.getName().equals(exception)) {
                        errorStatus = true;
                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, serverFilePath, i, total);
                    } else {
                        errorStatus = true;
                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_ERROR, serverFilePath, i, total);
                    }
                    file = localFilePath;
                    // Every failure other than 507 stops the batch here, and later entries are
                    // left untouched.
                    break;
                }
                // Folders and skipped entries do not update file, so on success it names the last
                // file that went through a worker.
                file = localFilePath;
            }
            // With errors, a batch of more than one entry (folders included) also gets a
            // finish-with-errors notification; a single-entry batch keeps only the per-file error
            // notification shown above. Both cases send the failure broadcast.
            if (errorStatus) {
                if (total > 1) {
                    updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH_INCLUDE_ERROR, "", total, total);
                    sendUploadFailureBroadcast();
                } else {
                    sendUploadFailureBroadcast();
                }
            } else {
                // Reported as total of total even if entries were skipped. With an empty list,
                // file is "" and the notification shows 0 of 0.
                updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", SPECIAL_PROGRESS_CONTENT_BASE, SPECIAL_PROGRESS_TOTAL_FINISH, file, total, total);
                sendUploadEndBroadcast();
            }
        }

        /**
         * Starts the upload of one file as a OneTimeWorkRequest and wires its WorkInfo back to
         * this thread. The input holds the whole intent bundle as converted by
         * UploadWorker.toBundleToData, plus putPath (the server parent) and localPath (the full
         * local file path). workerId is set before enqueueing so the wait loop can match updates
         * to this request, and count is the entry index shown in the notification.
         */
        private void createWorker(@NonNull final WorkManager manager, final Object mutex,
                                  @NonNull final Bundle bundle, @NonNull final TransferFile transferFile,
                                  final int count) {
            final String localPath = transferFile.getLocalPath() + "/" + transferFile.getName();
            final String serverPath = transferFile.getServerPath() + "/" + transferFile.getName();
            final Data inputData = new Data.Builder()
                    .putAll(UploadWorker.toBundleToData(bundle))
                    .putString("putPath", transferFile.getServerPath())
                    .putString("localPath", localPath)
                    .build();
            final OneTimeWorkRequest uploadRequest = new OneTimeWorkRequest.Builder(UploadWorker.class)
                    .setInputData(inputData)
                    .build();
            workerId = uploadRequest.getId();
            manager.enqueue(uploadRequest);
            // LiveData.observe must be called on the main thread, hence the post; this thread
            // object is passed as the lifecycle owner.
            new Handler(Looper.getMainLooper())
                    .post(() -> manager.getWorkInfoByIdLiveData(uploadRequest.getId()).observe(this,
                            workInfo -> {
                                // Every update is stored first, even one that carries only
                                // progress, so the wait loop always sees the latest state.
                                setLastWorkInfo(workInfo);
                                // 仕事の進捗
                                Data outputData = workInfo.getOutputData();
                                Data statusData = workInfo.getProgress();
                                // A worker.result in the output means the work has ended. The
                                // final counts are reported (missing ones default to 0 of 1) and
                                // the waiting thread is woken.
                                if (outputData != null && outputData.getString("worker.result") != null) {
                                    synchronized (mutex) {
                                        long current = outputData.getLong("worker.progress", 0);
                                        long total = outputData.getLong("worker.total", 1);
                                        sendUploadProgressBroadcast(total, current, localPath);
                                        sendUploadProgressBroadcast(total, current, serverPath);
                                        updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", total, current, serverPath, count, fileList.size());
                                        mutex.notifyAll();
                                        return;
                                    }
                                }
                                // Progress set by the worker is relayed without waking the thread;
                                // for example, progress 512 of total 2048 is sent as total 2048,
                                // current 512 for both paths.
                                if (statusData != null) {
                                    long current = statusData.getLong("worker.progress", 0);
                                    long total = statusData.getLong("worker.total", 1);
                                    sendUploadProgressBroadcast(total, current, localPath);
                                    sendUploadProgressBroadcast(total, current, serverPath);
                                    updateNotification(nID, "jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", total, current, serverPath, count, fileList.size());
                                }
                            }));

        }
    }

    /**
     * ThreadList holds this service's batches by notice ID. Entries are added when a batch starts
     * and are removed only on cancel.
     */
    static HashMap<Integer, UploadThread> ThreadList = new HashMap();

    static String ServerDomain = "/";

    public static void setDomain(String path) {
        ServerDomain = path;
    }

    public DragUploadService() {
        super("DragUploadService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        String cancel = bundle.getString("cancel");
        String delete = bundle.getString("delete");
        if (cancel != null && cancel.equals("1")) {
            int nID = bundle.getInt("noticeID");
            try {
                // Looked up among all transfers: the notifications of shared uploads
                // (OtherUploadService) send their cancel here too. An unknown ID throws a
                // NullPointerException here, which the catch below only logs.
                CancelableThread uploadThread = notificationThreadList.get(nID);
                uploadThread.cancel();
                ThreadList.remove(nID);
            } catch (Exception e) {
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            }
            return;
        } else if (delete != null && delete.equals("2")) {
            int nID = bundle.getInt("noticeID");
            try {
                // Only notificationThreadList is cleared here; ThreadList keeps its entry.
                notificationThreadList.remove(nID);
            } catch (Exception e) {
                Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            }
            return;
        }


        FileManager fm = login(bundle);
        // When login returns null, nothing further is done for this intent.
        if (fm == null) return;

        // URL生成用
        String uriPath = bundle.getString("path");
        uriPath = PathUtils.getNormalizedPath(uriPath);
        String ret = RepositoryPreferences.getDomain(getApplicationContext(), bundle.getInt("index"));
        String path = PathUtils.removeDomain(ret, uriPath);
        // アップロードのファイルリスト
        final String localPath = bundle.getString("local_path");
        final String[] resourceNames = bundle.getStringArray("resource_names");

        try {
            ArrayList<TransferFile> fileList = new ArrayList<>();
            // Without a data extra, the batch runs with an empty list and ends at once with the
            // finish notification and the end broadcast.
            if (bundle.containsKey("data")) {
                fileList = bundle.getParcelableArrayList("data");
            }

            // The notice ID keys the notification and both thread maps, and it is the noticeID a
            // cancel or delete intent must carry.
            int nID = generateNoticeID();

            // アップロード開始
            UploadThread uploadThread = new UploadThread(nID, fm, bundle, fileList);
            // The batch runs on its own thread, so onHandleIntent returns at once instead of
            // blocking for the whole upload.
            uploadThread.start();
            ThreadList.put(nID, uploadThread);
            notificationThreadList.put(nID, uploadThread);

        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        } catch (Throwable e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * サーバーにリソースが既に存在するかを確認します。
     *
     * @param parentPath   親パス
     * @param resourceName リソース名
     * @return true リソースが既に存在する
     * @throws PropfindException   PROPFINDに失敗
     * @throws MethodException     WebDAVメソッドエラー
     * @throws HttpClientException HTTPクライアントエラー
     * @throws Exception           上記を除く例外
     */
    public static boolean checkExists(FileManager fm, String parentPath, String resourceName) throws Exception {
        try {
            // Exactly one slash is placed between parent and name, so "/home/" and "/home" with
            // a.txt both give /home/a.txt before getSelfPath is applied.
            String selfPath = parentPath.endsWith("/")
                    ? getSelfPath(parentPath + resourceName)
                    : getSelfPath(parentPath + "/" + resourceName);
            return fm.existsPath(selfPath);
        } catch (PropfindException e) {
            Log.w(DragUploadService.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            throw e;
        } catch (MethodException e) {
            Log.w(DragUploadService.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            throw e;
        } catch (HttpClientException e) {
            Log.w(DragUploadService.class.getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            throw e;
        } catch (Exception e) {
            throw e;
        }
    }

    public static void createUploadList(FileManager fm, ArrayList<TransferFile> transferFileList, String targetPath, String parentPath) throws Exception {
        // Starts with the server check enabled, so the top entry is always looked up.
        createUploadList(fm, transferFileList, targetPath, parentPath, false);
    }

    /**
     * アップロード対象のリストを作成する。
     * 各リソースがサーバー上に既に存在するかをチェックする。
     *
     * @param transferFileList アップロードリスト(アップロードするファイル詳細)
     * @param targetPath       アップロードするファイルの絶対パス
     * @param parentPath       アップロード先のターゲットパス
     * @throws Exception
     */
    public static void createUploadList(FileManager fm, ArrayList<TransferFile> transferFileList, String targetPath, String parentPath, boolean isExists) throws Exception {
        // Walks targetPath depth-first and appends each folder before its contents, the order
        // putFilesAll relies on for MKCOL. isExists true means an ancestor is missing on the
        // server, so every entry below it is marked absent without a request. For example,
        // uploading /sdcard/Pics into /home with /home/Pics absent makes one check for Pics;
        // /sdcard/Pics/a.jpg is then added with server path /home/Pics and exists false,
        // unchecked.
        try {
            File targetFile = new File(targetPath);
            if (targetFile.isDirectory()) {
                // 対象がディレクトリ
                String targetFileName = PathUtils.getResourceName(targetPath);
                TransferFile transferFile = new TransferFile(
                        parentPath,
                        PathUtils.getResourcePath(targetPath),
                        PathUtils.getResourceName(targetPath), true);
                // Folders carry size 0; only files record their local length.
                transferFile.setSize(0);
                if (isExists) transferFile.setExists(false);
                else {
                    // サーバーパスにすでに同じフォルダ名があるか判定
                    boolean checkExists = checkExists(fm, parentPath, targetFileName);
                    transferFile.setExists(checkExists);
                    if (!checkExists) {
                        // 親フォルダが存在しないなら、下位のリソースも存在しない
                        isExists = true;
                    }
                }
                transferFileList.add(transferFile);
                String recursiveParentPath = parentPath + "/" + targetFileName;
                File[] files = targetFile.listFiles();
                // A folder whose listing returns null is still added, just without children.
                if (files == null) return;
                for (File file : files) {
                    String recursivePath = targetPath + "/" + file.getName();
                    createUploadList(fm, transferFileList, recursivePath, recursiveParentPath, isExists);
                }
            } else {
                // Hidden files are left out; folders are not passed through this test.
                if (PathUtils.isHiddenFile(targetFile)) return;
                // 対象がファイル
                TransferFile transferFile = new TransferFile(
                        parentPath,
                        PathUtils.getResourcePath(targetPath),
                        PathUtils.getResourceName(targetPath), false);
                transferFile.setSize(targetFile.length());
                if (isExists) transferFile.setExists(false);
                else
                    transferFile.setExists(checkExists(fm, parentPath, PathUtils.getResourceName(targetPath)));
                transferFileList.add(transferFile);
            }
        } catch (MethodException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * サーバー上に存在する現在アップロードしているフォルダを返す
     */
    private TransferFile getCurrentFolder(ArrayList<TransferFile> folderList,
                                          TransferFile sourceFile) {
        // Returns the first folder whose full server path is a prefix of the file's server parent.
        // For example, the folder /home + Pics matches a file under /home/Pics/sub. Returns null
        // when no listed folder matches.
        for (TransferFile transferFile : folderList) {
            if (sourceFile.getServerPath().startsWith(
                    transferFile.getServerPath() + "/" + transferFile.getName())) {
                return transferFile;
            }
        }
        return null;
    }

    /**
     * Sends an init broadcast with zero counts for each folder's full server path.
     */
    private void resetCollectionsUpload(final ArrayList<TransferFile> folderList) {
        for (TransferFile transferFile : folderList) {
            sendUploadProgressBroadcast(0, 0,
                    transferFile.getServerPath() + "/" + transferFile.getName(), true);
        }
    }

    /**
     * Builds the MKCOL path so that it always ends in "/"; for example, the parent /home and the
     * folder Pics give /home/Pics/.
     */
    protected static String getColPath(String parentPath, File folder) {
        String res = PathUtils.removeLastSlash(parentPath) + "/" + folder.getName();
        res += !res.endsWith("/") ? "/" : "";
        return res;
    }

    protected void sendUploadProgressBroadcast(long total, long current, String path) {
        sendUploadProgressBroadcast(total, current, path, false);
    }

    /**
     * init is passed through to sendProgressBroadcast; this class sets it to true only for folder
     * paths.
     */
    protected void sendUploadProgressBroadcast(long total, long current, String path, boolean init) {
        sendProgressBroadcast("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS", total, current, path, init);
    }

    protected void sendUploadEndBroadcast() {
        sendBroadcast("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_END");
    }

    /**
     * Sends the same NOTIFY_UPLOAD_END action as sendUploadEndBroadcast.
     */
    protected void sendUploadFailureBroadcast() {
        sendBroadcast("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_END");
    }
}
