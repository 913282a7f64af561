/*
 * Creates one remote folder with a WebDAV MKCOL request. After login, the parent folder comes from
 * paramss[5], normalized and stripped of its domain, and the new folder's name comes from
 * paramss[6]. The result is true if the MKCOL call returns, and false when there are too few
 * parameters, the login fails or any exception occurs, with PropfindException and MethodException
 * statuses kept through setErrorStatuses.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

public class MakeDirectoryTask extends AbstProselfTask<String, Integer, Boolean> {

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... paramss) {
        Boolean result = getDefaultResult();

        // The folder name sits at index 6, so at least seven parameters are needed.
        if (paramss.length > 6) {
            if (login(paramss)) {
                String dest = paramss[5];
                dest = PathUtils.getNormalizedPath(dest);
                String uri = PathUtils.removeDomain(getDomain(), dest);
                // The name is used as given, without normalization. With uri "/docs" and name
                // "new", the request goes to "/docs/new".
                String dirName = paramss[6];
                try {
                    Log.d("DEBUG", "make dir to : " + uri + "/" + dirName);
                    fm.mkcol(uri + "/" + dirName);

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
