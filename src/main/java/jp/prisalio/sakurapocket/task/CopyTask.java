/*
 * Copies one item from one server folder to another, keeping its name. The name is the last path
 * segment of params[7] after the domain is removed. The source folder comes from params[5] and the
 * target folder from params[6]; both are normalized and stripped of the domain before the name is
 * appended. The copy runs through the inherited fm after login, and every failure is logged and
 * yields false.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

public class CopyTask extends AbstProselfTask<String, Integer, Boolean> {

    @Override
    protected Boolean getDefaultResult() {

        return false;
    }



    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();

        // Index 7 is the highest one read, so eight parameters are needed; with fewer, false is
        // returned without logging in.
        if (params.length > 7) {
            boolean logined = login(params);


            if (logined) {

                // 新しいURLを組み立てる
                String domain = getDomain();

                String oldUrl = PathUtils.removeDomain(domain, params[7]);

                // Example: an oldUrl of /a/b/photo.jpg splits into "", a, b, photo.jpg and gives
                // photo.jpg; with a trailing slash, /a/b/ gives b, because split drops trailing
                // empty strings.
                String[] urlSegments = oldUrl.split("/");
                String srcBaseName = urlSegments[urlSegments.length - 1];



                String srcPath  = PathUtils.removeDomain(getDomain(),
                    PathUtils.getNormalizedPath(params[5])) + "/" + srcBaseName;

                String destPath = PathUtils.removeDomain(getDomain(),
                    PathUtils.getNormalizedPath(params[6])) + "/" + srcBaseName;


                try {

                fm.copyR(srcPath, destPath, Integer.MAX_VALUE);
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
                // This branch and the Throwable branch only log and return false; setErrorStatuses
                // is not called for them.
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
}
