/*
 * Moves one remote file from one folder to another and keeps its name. The name is the last path
 * segment of paramss[7], the source folder is paramss[5] and the target folder is paramss[6]. Both
 * folders are normalized and stripped of the domain before the name is appended. fm.moveR performs
 * the move, and the task returns true on success or false on any exception or too few parameters.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

public class MoveTask extends AbstProselfTask<String, Integer, Boolean> {

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... paramss) {
        Boolean result = getDefaultResult();

        // The source file path sits at index 7, so eight parameters are needed.
        if (paramss.length > 7) {
            if (login(paramss)) {
                String _src = paramss[7];
                _src = PathUtils.removeDomain(getDomain(), _src);
                // The last segment is the file name, for example "/a/b/report.txt" gives
                // "report.txt". String.split drops trailing empty strings, so "/a/b/" gives "b".
                String fileName = _src.split("/")[_src.split("/").length - 1];
                String dest = paramss[5];
                dest = PathUtils.getNormalizedPath(dest);
                // Only the name is taken from paramss[7]. The source folder comes from paramss[5],
                // so the two must name the same folder.
                String uriSrc = PathUtils.removeDomain(getDomain(), dest) + "/" + fileName;
                String dest2 = paramss[6];
                dest2 = PathUtils.getNormalizedPath(dest2);
                // With dest "/a", dest2 "/c" and name "report.txt", the move goes from
                // "/a/report.txt" to "/c/report.txt".
                String uriDest = PathUtils.removeDomain(getDomain(), dest2) + "/" + fileName;

                try {
                    fm.moveR(uriSrc, uriDest);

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
