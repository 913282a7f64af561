/*
 * Downloads one file from the server through a FileManager obtained from the connection settings
 * in the input Data, resuming from a ".part" file when one exists and reporting byte progress. The
 * target is either an explicit localPath or a file in an external cache folder that findCache
 * keeps trimmed. Bytes go to the part file, which is renamed over the target once the body has
 * been read. Every outcome, including login failure, errors and cancellation, returns
 * Result.success; callers tell them apart by KEY_RESULT in the output Data, with exception class,
 * message and HTTP status added on failure.
 */
package jp.prisalio.sakurapocket.worker;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.belladati.httpclientandroidlib.Header;
import com.belladati.httpclientandroidlib.HttpResponse;
import com.belladati.httpclientandroidlib.client.utils.HttpClientUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.ProselfException;
import jp.prisalio.sakurapocket.util.FileDateUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;

public class DownloadWorker extends AbstractWorker {

    private static final int BUFFER_SIZE = 1024 * 128;
    public static final String KEY_LOCAL_PATH = "worker.download.local.path";

    /**
     * コンストラクタ
     *
     * @param context
     * @param workerParams
     */
    public DownloadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {
        final Data.Builder builder = new Data.Builder();
        // An empty progress Data is posted first so observers see progress before the login and
        // request begin. The same builder later collects the progress and result keys.
        setProgressAsync(builder.build());

        final Data data = getInputData();
        HttpResponse res = null;
        try {
            // FileManagerを取得する。
            final Bundle bundle = toConnectInfoBundle(data);
            final FileManager fm = RepositoryLogin.getFileManager(bundle, getApplicationContext());
            // A null FileManager is reported as a login failure by naming
            // FailedProselfLoginException, without throwing.
            if (fm == null) {
                builder.putString(KEY_RESULT, RESULT_VALUE_ERROR);
                builder.putString(RESULT_ERROR_EXCEPTION, FailedProselfLoginException.class.getName());
                return Result.success(builder.build());
            }

            String fmPath = data.getString("serverPath");
            String fmName = data.getString("fileName");
            String localPath;

            // ダウンロードPathと保存Pathを取得する。
            if (fmPath == null || fmName == null) {
                // When serverPath or fileName is missing, both are derived from the bundle's path
                // with the domain removed, then split into the parent resource path and the
                // resource name.
                final String path = bundle.getString("path");
                final String removeDomainPath = PathUtils.removeDomain(
                        RepositoryLogin.getDomain(bundle, getApplicationContext()),
                        PathUtils.getNormalizedPath(path));

                fmPath = PathUtils.getResourcePath(removeDomainPath);
                fmName = PathUtils.getResourceName(removeDomainPath);
            }

            File outputFile;
            File partFile;

            if ((localPath = data.getString("localPath")) == null) {
                outputFile = findCache(fmName);
                partFile = new File(outputFile.getParentFile(), outputFile.getName() + ".part");
            } else {
                outputFile = new File(localPath);
                partFile = new File(localPath + ".part");
            }

            final HashMap<String,String> head = new HashMap();
            if (partFile.exists()) {
                // This asks the server to resume after the bytes already saved: a 1000-byte part
                // file sends "bytes=1000-".
                head.put("Range", "bytes=" + String.valueOf(partFile.length()) + "-");
            }

            try {
                // Downloadする。
                res = fm.getMethod(fmPath, fmName, null, head);
            } catch (ProselfException ex) {
                // 416 (Requested Range Not Satisfiable)
                if(ex.getNumber() == 416) {
                    // 前回レジューム中に範囲外指定となっているので一旦ファイルを削除すれば、先頭から取得する。
                    if (partFile.exists() && partFile.delete()) {
                        // Deleting the stale part file and rerunning doWork makes the next request
                        // carry no Range header. If the part file is absent or cannot be deleted,
                        // the exception is rethrown instead.
                        return doWork();
                    }
                }

                // 上記以外の場合にはそのままexception
                throw ex;
            }

            long currentSize = 0;
            long totalSize = 0;

            if (res.containsHeader("Content-Range")) {
                String range = res.getFirstHeader("Content-Range").getValue();
                // Content-Range ends with the full size after the slash, so "bytes 1000-4999/5000"
                // gives a total of 5000 rather than the 4000 bytes in this body.
                range = range.substring(range.lastIndexOf("/") + 1, range.length());
                totalSize = Long.parseLong(range);
                builder.putLong(KEY_PROGRESS_TOTAL, totalSize);
            } else if (res.containsHeader("Content-Length")) {
                final String range = res.getFirstHeader("Content-Length").getValue();
                totalSize = Long.parseLong(range);
                builder.putLong(KEY_PROGRESS_TOTAL, totalSize);
            }

            final InputStream is = res.getEntity().getContent();
            // A 206 reply continues the part file, so counting starts from its length. With 1000
            // bytes saved and 4000 received, the last progress reports 5000 against a total of
            // 5000; any other status starts the count at 0.
            long len = res.getStatusLine().getStatusCode() == 206 ? partFile.length() : 0;
            // Opened in append mode only for a partial (206) response, so resumed bytes follow
            // those already in the part file; a full response rewrites it.
            try (final FileOutputStream fos = new FileOutputStream(partFile, len > 0)) {
                int readSize = 0;
                byte[] buf = new byte[BUFFER_SIZE];

                currentSize = len;
                while ((readSize = is.read(buf)) > 0) {
                    // Fileへ書き込み
                    fos.write(buf, 0, readSize);

                    // currentを計算
                    currentSize = currentSize + readSize;
                    builder.putLong(KEY_PROGRESS_CURRENT, currentSize);
                    setProgressAsync(builder.build());

                    // Stop is checked once per buffer. On cancel the part file is left in place
                    // for a later resume, and the stream and response are still closed by the
                    // try-with-resources and finally blocks.
                    if (isStopped()) {
                        // Cancel
                        builder.putString(KEY_RESULT, RESULT_VALUE_CANCEL);
                        return Result.success(builder.build());
                    }
                }

                // 最終更新日/作成日を設定する。
                final Header lastModHeader = res.getFirstHeader("Last-Modified");
            final String lastmod = lastModHeader != null
                    ? res.getFirstHeader("Last-Modified").getValue()
                    : "";
            final String createdate = res.getFirstHeader("X-NG-CreationDate") != null
                    ? res.getFirstHeader("X-NG-CreationDate").getValue()
                    : "";

                // The part file replaces any existing target only after the whole body has been
                // read, so the target is not touched while bytes are still arriving.
                if (!outputFile.equals(partFile)) {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }

                    partFile.renameTo(outputFile);
                }

                // Server creation and modification times are copied onto the file only for an
                // explicit localPath, not for cache files.
                if (localPath != null) {
                    FileDateUtils.setCreateDate(outputFile, FileDateUtils.parseIsodate(createdate));
                    FileDateUtils.setLastmodified(outputFile, FileDateUtils.parseGmtdatetime(lastmod));
                }

            } catch (IOException ex) {
                // 例外が発生した場合にはcacheを削除
                if (!outputFile.equals(partFile)
                        && partFile.exists()) {
                    // On a read or write failure the partial data is discarded, so the next
                    // attempt has no part file and downloads from the start.
                    partFile.delete();
                }

                throw ex;
            }

            builder.putString(KEY_RESULT, RESULT_VALUE_SUCCESS);
            builder.putString(KEY_LOCAL_PATH, outputFile.getAbsolutePath());

        } catch (ProselfException ex) {
            builder.putString(KEY_RESULT, RESULT_VALUE_ERROR);
            builder.putString(RESULT_ERROR_EXCEPTION, ex.getClass().getName());
            builder.putString(RESULT_ERROR_MESSAGE, ex.getMessage());
            // ProselfException carries the HTTP status, and this is the only case that sets
            // KEY_RESULT_HTTP_STATUS.
            builder.putInt(KEY_RESULT_HTTP_STATUS, ex.getNumber());

        } catch (Exception ex) {
            builder.putString(KEY_RESULT, RESULT_VALUE_ERROR);
            builder.putString(RESULT_ERROR_EXCEPTION, ex.getClass().getName());
            builder.putString(RESULT_ERROR_MESSAGE, ex.getMessage());

        } finally {
            HttpClientUtils.closeQuietly(res);
        }
        return Result.success(builder.build());
    }


    /**
     * This only delegates; the copy loop notices the stop through isStopped.
     */
    @Override
    public void onStopped() {
        super.onStopped();
    }



    /**
     * キャッシュディレクトリからDownloadするファイルの格納先を取得する。
     *
     * @param fileName Downloadするファイル名
     * @return
     */
    private File findCache(String fileName) {
        // Cache files live in a ".sakurapocket" folder under the app's external cache directory,
        // which is created on demand.
        File dir = getApplicationContext().getExternalCacheDir();

        dir = new File(dir, "/.sakurapocket");
        if (!dir.exists()) {
            // Cacheディレクトリを作成する
            dir.mkdirs();
        }

        // 格納先ファイルを決定する。
        File cacheFile = new File(dir.getAbsolutePath() + "/" + fileName);

        // キャッシュディレクトリの格納ファイルが5つ以上の場合
        // 既存キャッシュから最も古いものを削除する。
        final File[] childCache = dir.listFiles();
        // With five or more entries already present, one entry with the smallest lastModified is
        // deleted, a later entry winning a tie. The count includes any part files in the folder.
        if (childCache != null
                && childCache.length >= 5) {
            File pickup = childCache[0];
            long pickupDate = pickup.lastModified();
            for (int i = 0; i < childCache.length; i++) {
                final File file = childCache[i];
                final long date = file.lastModified();

                if (pickupDate >= date) {
                    pickupDate = date;
                }

                if (pickupDate >= date) {
                    pickup = file;
                }
            }

            pickup.delete();
        }

        return cacheFile;
    }
}
