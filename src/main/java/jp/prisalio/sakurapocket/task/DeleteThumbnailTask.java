/*
 * Deletes the .thumbnails entry inside the folder named by params[5]. After login, the folder path
 * is normalized and stripped of the domain, and deleteR is called on folder + "/.thumbnails"
 * through the inherited fm. Success gives true, and any exception is logged and gives false.
 * PropfindException and MethodException also pass their error statuses to setErrorStatuses.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

public class DeleteThumbnailTask extends AbstProselfTask<String, Integer,Boolean> {



    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();

        // Six parameters are needed to read params[5]; with fewer, false is returned without
        // logging in.
        if (params.length > 5) {
            boolean logined = login(params);

            if (logined) {
                String delPath = PathUtils.removeDomain(getDomain(),
                        PathUtils.getNormalizedPath(params[5]));

                try {
                    // Example: a folder /photos makes the request target /photos/.thumbnails.
                    fm.deleteR(delPath + "/.thumbnails");
                    result = true;

                } catch (PropfindException e) {

                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (MethodException e) {
                    setErrorStatuses(e.getErrorStatuses());
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (HttpClientException e) {
                    // This branch and the Throwable branch only log; no error statuses are stored.
                    int number = e.getNumber();
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName() + ":" + e.getMessage());
                } catch (Throwable e) {
                    result = getDefaultResult();
                    Log.w(getClass().getCanonicalName(),
                            e.getClass().getSimpleName()
                            + ":" + e.getMessage()
                            + "(" + e.getCause() + ")");
                }
            }
        }
        return result;
    }

    /**
     * False covers too few parameters, a failed login and every caught exception.
     */
    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

}
