/*
 * Renames one entry inside a remote folder. After login, the folder comes from paramss[5],
 * normalized and stripped of its domain, the current name from paramss[6] and the new name from
 * paramss[7]. fm.renameR is given both full paths in the same folder, so the entry never moves.
 * The result is true on success and false for too few parameters, a failed login or any exception.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

public class RenameTask extends AbstProselfTask<String, Integer, Boolean> {

    @Override
    protected Boolean getDefaultResult() {
        return false;
    }

    @Override
    protected Boolean process(String... paramss) {
        Boolean result = getDefaultResult();

        // The new name sits at index 7, so eight parameters are needed.
        if (paramss.length > 7) {
            if (login(paramss)) {
                String dest = paramss[5];
                dest = PathUtils.getNormalizedPath(dest);
                String uri = PathUtils.removeDomain(getDomain(), dest);
                String src = paramss[6];
                String newName = paramss[7];

                try {
                    // With uri "/docs", src "a.txt" and newName "b.txt", the call is
                    // renameR("/docs/a.txt", "/docs/b.txt"). Neither name is normalized.
                    fm.renameR(uri + "/" + src, uri + "/" + newName);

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
