/*
 * Uploads one local file to a server folder through a FileManager built from the input connection
 * settings, sending its local creation and modification times as headers. While FileManager.put
 * reads from a ProgressFileInputStream, a daemon Timer posts the stream's read count as progress
 * every 100 ms, so the Timer thread and doWork share progressData and the pis field. close, run
 * from doWork's finally block and from onStopped, stops the Timer and closes the stream. Every
 * outcome returns Result.success, with KEY_RESULT telling success from error.
 */
package jp.prisalio.sakurapocket.worker;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import jp.prisalio.sakurapocket.service.ProgressFileInputStream;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.ProselfException;
import jp.prisalio.sakurapocket.util.FileDateUtils;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;

public class UploadWorker extends AbstractWorker {

    private Timer timer;
    /**
     * This builder is shared between the worker thread and the Timer thread. Once the Timer is
     * running, every access locks on it so a progress snapshot and the result keys are not written
     * at the same time.
     */
    Data.Builder progressData = new Data.Builder();
    private ProgressFileInputStream pis = null;

    /**
     * コンストラクタ
     *
     * @param context
     * @param workerParams
     */
    public UploadWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    @NonNull
    @Override
    public Result doWork() {
        setProgressAsync(progressData.build());

        final Data data = getInputData();
        FileManager fm;

        try {
            final Bundle bundle = toConnectInfoBundle(data);
            fm = RepositoryLogin.getFileManager(bundle, getApplicationContext());
            if (fm == null) {
                progressData.putString(KEY_RESULT, RESULT_VALUE_ERROR);
                progressData.putString(RESULT_ERROR_EXCEPTION, FailedProselfLoginException.class.getName());
                return Result.success(progressData.build());
            }

            final String path = data.getString("putPath");
            final String localPath = data.getString("localPath");
            final File file = new File(localPath);
            // The total comes from the file length read before the stream opens and is sent to put
            // as the content length; File.length returns 0 for a missing file.
            long total = file.length();

            // アップロード予定のファイル名を取得する。
            String fname = data.getString("putName");
            if (fname == null) {
                fname = file.getName();
            }

            final String lastmod = FileDateUtils.toGmtdatetimeStr(FileDateUtils.lastmodified(file));
            final String createDate = FileDateUtils.toGmtdatetimeStr(FileDateUtils.createDate(file));
            final HashMap<String, String> head = new HashMap<>();
            // Date headers are added only when formatting produced a non-empty string.
            if (lastmod != null
                    && !lastmod.isEmpty()) {
                head.put("X-NG-LastModified", lastmod);
            }

            if (createDate != null
                    && !createDate.isEmpty()) {
                head.put("X-NG-CreationDate", createDate);
            }

            progressData.putLong(KEY_PROGRESS_TOTAL, total);
            pis = new ProgressFileInputStream(file);
            // The Timer starts only after pis is set, so its first runs already see the stream.
            // The null branch covers a run that happens after close has cleared pis.
            setUpdateProgressTimer();

            // アップロードする。
            fm.put(path, fname, pis, total, true, head);

            synchronized (progressData) {
                progressData.putString(KEY_RESULT, RESULT_VALUE_SUCCESS);
            }

        } catch (ProselfException ex) {
            synchronized (progressData) {
                progressData.putString(KEY_RESULT, RESULT_VALUE_ERROR);
                progressData.putString(RESULT_ERROR_EXCEPTION, ex.getClass().getName());
                progressData.putString(RESULT_ERROR_MESSAGE, ex.getMessage());
                progressData.putInt(KEY_RESULT_HTTP_STATUS, ex.getNumber());
            }

        } catch (Exception ex) {
            synchronized (progressData) {
                progressData.putString(KEY_RESULT, RESULT_VALUE_ERROR);
                progressData.putString(RESULT_ERROR_EXCEPTION, ex.getClass().getName());
                progressData.putString(RESULT_ERROR_MESSAGE, ex.getMessage());
            }

        } finally {
            close();
        }

        synchronized (progressData) {
            return Result.success(progressData.build());
        }
    }

    /**
     * 一定時間毎にWorkerのプログレスを更新する。 Timerスレッドを作成するので、
     * 使用後はclose()を呼び、Timerスレッドを破棄する必要がある。
     *
     */
    private void setUpdateProgressTimer() {
        timer = new Timer("UploadProgressTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (progressData) {
                    if (pis == null) {
                        progressData.putLong(KEY_PROGRESS_CURRENT, 0);
                    } else {
                        progressData.putLong(KEY_PROGRESS_CURRENT, pis.getReadSize());
                    }

                    setProgressAsync(progressData.build());
                }
            }
        }, 100, 100);
    }


    @Override
    public void onStopped() {
        super.onStopped();
        // This releases the Timer and stream when WorkManager stops the worker, which can happen
        // while put is still reading. doWork's finally calls close again, and the null checks make
        // that second call do nothing.
        close();

    }

    /**
     * 使用したストリームを閉じる。
     */
    private void close() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (pis != null) {
            try {
                // A failed close is ignored so that cleanup always reaches the field reset.
                pis.close();
            } catch (IOException e) {
            }
            pis = null;
        }
    }
}
