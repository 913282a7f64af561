/*
 * Shared base for background transfer workers. It defines the output and progress keys that
 * subclasses write into their result Data, converts connection settings between WorkManager Data
 * and an Android Bundle, and serializes progress posting. Subclasses call toConnectInfoBundle on
 * their input to get the Bundle the login helper consumes, while toBundleToData builds that input
 * from a Bundle on the caller's side.
 */
package jp.prisalio.sakurapocket.worker;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import jp.prisalio.sakurapocket.util.PathUtils;

public abstract class AbstractWorker extends Worker {

    public static final String KEY_RESULT = "worker.result";
    public static final String KEY_RESULT_HTTP_STATUS = "worker.http.status";

    public static final String KEY_PROGRESS_TOTAL = "worker.total";
    public static final String KEY_PROGRESS_CURRENT = "worker.progress";
    public static final String RESULT_VALUE_SUCCESS = "SUCCESS";
    public static final String RESULT_VALUE_CANCEL = "CANCEL";
    public static final String RESULT_VALUE_ERROR = "ERROR";
    public static final String RESULT_ERROR_EXCEPTION = "worker.error.exception";
    public static final String RESULT_ERROR_MESSAGE = "worker.error.message";


    private ListenableFuture<Void> progressNotify = null;
    private final Object syncObj = new Object();

    public AbstractWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }


    /**
     * DataからBundleへ変換する。
     *
     * @return {@link Bundle}
     */
    protected Bundle toConnectInfoBundle(Data data) {
        Bundle bundle = new Bundle();

        int index = -1;
        String user;
        String pwd;
        String proxyUser;
        String proxyPwd;
        String path;

        // Two input shapes are accepted: a single "params" String array in fixed order (index,
        // user, password, proxy user, proxy password, path), or separate flat keys. Only the array
        // form normalizes the path, and index falls back to -1 when the flat key is absent.
        if (data.getKeyValueMap().get("params") != null) {
            String[] params = (String[]) data.getKeyValueMap().get("params");
            // Integer.parseInt throws NumberFormatException on a non-numeric first element, and an
            // array with fewer than six elements raises ArrayIndexOutOfBoundsException.
            index = Integer.parseInt(params[0]);
            user = params[1];
            pwd = params[2];
            proxyUser = params[3];
            proxyPwd = params[4];
            path = PathUtils.getNormalizedPath(params[5]);
        } else {
            index = data.getInt("index", -1);
            user = data.getString("user");
            pwd = data.getString("password");
            proxyUser = data.getString("proxy_user");
            proxyPwd = data.getString("proxy_password");
            path = data.getString("path");
        }

        bundle.putInt("index", index);
        bundle.putString("user", user);
        bundle.putString("password", pwd);
        bundle.putString("proxy_user", proxyUser);
        bundle.putString("proxy_password", proxyPwd);
        bundle.putString("path", path);

        return bundle;
    }

    /**
     * This writes the flat key form that the else branch of toConnectInfoBundle reads, so a Bundle
     * passed through here and back keeps the same six values.
     */
    public static Data toBundleToData(Bundle bundle) {
        final int index = bundle.getInt("index", -1);
        final String user = bundle.getString("user");
        final String pwd = bundle.getString("password");
        final String proxyUser = bundle.getString("proxy_user");
        final String proxyPwd = bundle.getString("proxy_password");
        final String path = bundle.getString("path");

        // BundleからDataを作成する。
        Data.Builder builder = new Data.Builder();
        builder.putInt("index", index);
        builder.putString("user", user);
        builder.putString("password", pwd);
        builder.putString("proxy_user", proxyUser);
        builder.putString("proxy_password", proxyPwd);
        builder.putString("path", path);
        return builder.build();
    }


    @NonNull
    @Override
    public ListenableFuture<Void> setProgressAsync(@NonNull Data data) {
        // The lock is needed because a subclass may post progress from a timer thread while doWork
        // posts from the worker thread. An earlier update that has not completed is cancelled
        // without interrupting, so it gives way to the newest one.
        synchronized (syncObj) {
            if (progressNotify != null && !progressNotify.isDone()) {
                progressNotify.cancel(false);
            }

            progressNotify = super.setProgressAsync(data);
            return progressNotify;
        }
    }
}
