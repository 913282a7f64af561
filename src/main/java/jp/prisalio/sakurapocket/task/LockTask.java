/*
 * Takes a WebDAV lock on one remote resource for an owner. After login, the path in paramss[5] is
 * normalized and stripped of its domain, and fm.lock is called with paramss[1] as the owner. The
 * result is true only if the lock call and the later header step both complete. Any exception
 * yields false, and a PropfindException or MethodException also leaves its statuses on the task
 * through setErrorStatuses.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import java.util.HashMap;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

public class LockTask extends AbstProselfTask<String, Integer, Boolean> {

    @Override
    protected Boolean getDefaultResult() {
        // false is returned for too few parameters, a failed login or any exception.
        return false;
    }

    @Override
    protected Boolean process(String... paramss) {
        Boolean result = getDefaultResult();

        // Index 5 is the path, so six or more parameters are needed.
        if (paramss.length > 5) {
            if (login(paramss)) {
                // Index 1 is the lock owner. UnlockTask reads the same index to find the owner's
                // lock again.
                String owner = paramss[1];
                String dest = paramss[5];
                dest = PathUtils.getNormalizedPath(dest);
                String uri = PathUtils.removeDomain(getDomain(), dest);
                try {
                    fm.lock(uri, owner);

                    result = true;
                } catch (PropfindException e) {
                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage());
                } catch (MethodException e) {
                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage());
                } catch (jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException e) {
                    e.getNumber();
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage());
                } catch (Throwable e) {
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage() + "(" + e.getCause() + ")");
                }

                // Runs in its own try, so an exception here turns an already successful lock into
                // a false result.
                try {
                    createProppatchHeaders();
                } catch (Throwable e) {
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                            + e.getMessage() + "(" + e.getCause() + ")");
                }
            }
        }

        return result;
    }

    /**
     * Returns the base headers unchanged.
     */
    public HashMap createProppatchHeaders() {
        return super.createHeaders();
    }
}
