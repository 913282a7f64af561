/*
 * Releases a WebDAV lock on one remote resource. After login, the path in paramss[5] is normalized
 * and stripped of its domain, and the resource's lock discovery property is read. The token of the
 * lock held by the owner in paramss[1] is preferred, then the first active lock's token. fm.unlock
 * is then called with that token, which may be null. The result is true if the calls return, and
 * false on any exception or too few parameters.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

import org.apache.webdav.lib.Lock;
import org.apache.webdav.lib.properties.LockDiscoveryProperty;

public class UnlockTask extends AbstProselfTask<String, Integer, Boolean> {

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... paramss) {
        Boolean result = getDefaultResult();

        // Index 5 is the path, so at least six parameters are needed.
        if (paramss.length > 5) {
            if (login(paramss)) {
                // Same owner index that LockTask passes to fm.lock, so a lock taken there can be
                // matched here.
                String owner = paramss[1];
                String dest = paramss[5];
                dest = PathUtils.getNormalizedPath(dest);
                String uri = PathUtils.removeDomain(getDomain(), dest);
                try {
                    // A null property means the resource reports no lock discovery data, and the
                    // token then stays null.
                    LockDiscoveryProperty prop = fm.getLock(uri);
                    String token = null;
                    if (prop != null) {
                        Lock[] locks = prop.getActiveLocks();

                        // A lock held by the owner is preferred over any other active lock.
                        Lock lock = fm.hasLock(locks, owner);

                        if (lock != null) {
                            token = lock.getLockToken();
                        } else if (locks != null && locks.length > 0) {
                            token = locks[0].getLockToken();
                        }
                    }

                    // Called even when no token was found, so the result is true whenever this
                    // call does not throw.
                    fm.unlock(uri, token);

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
            }
        }

        return result;
    }
}
