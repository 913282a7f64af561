/*
 * Turns read-only on or off for one remote resource through an AclProcessor. After login, the path
 * in paramss[5] is normalized and stripped of its domain, and paramss[6] gives the flag. An
 * AclProcessor built from the task's wdr and fm connections applies it with setReadonlyR. The
 * result is true if that call returns, and false for too few parameters, a failed login or any
 * exception.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import jp.prisalio.sakurapocket.synctool.webdav.AclProcessor;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

public class ReadonlyTask extends AbstProselfTask<String, Integer, Boolean> {

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... paramss) {
        Boolean result = getDefaultResult();

        // The flag sits at index 6, so seven parameters are needed.
        if (paramss.length > 6) {
            if (login(paramss)) {
                String dest = paramss[5];
                dest = PathUtils.getNormalizedPath(dest);
                String uri = PathUtils.removeDomain(getDomain(), dest);
                // Boolean.parseBoolean returns true only for "true" in any letter case. Any other
                // text, or null, gives false and so clears read-only.
                boolean isReadonly = Boolean.parseBoolean(paramss[6]);

                try {
                    // A new processor is made per run on the same connections that login prepared.
                    AclProcessor proc = new AclProcessor(wdr, fm);
                    // The two middle arguments are passed as null.
                    proc.setReadonlyR(uri, null, null, isReadonly);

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
