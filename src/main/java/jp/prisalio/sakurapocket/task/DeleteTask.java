/*
 * Deletes a list of items from one server folder. The rows are given to the constructor. process
 * logs in, takes the folder from params[5] with the domain removed, and deletes folder/name for
 * each item in list order through the inherited fm. The first failure stops the loop, is logged
 * and yields false, so items earlier in the list stay deleted.
 */
package jp.prisalio.sakurapocket.task;

import android.util.Log;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.util.PathUtils;

/**
 * 指定フォルダ内のアイテムを削除するタスク
 */
public class DeleteTask extends AbstProselfTask<String, Integer,Boolean> {

    /**
     * Each element must also implement IResource, because process casts it to read the name; an
     * element that does not raises a ClassCastException, which is caught as a Throwable.
     */
    private final ArrayList<IRowItem> itemList;


    public DeleteTask(ArrayList<IRowItem> delItemList) {

        super();

        this.itemList = delItemList;
    }

    @Override
    protected Boolean getDefaultResult() {

        return false;
    }

    @Override
    protected Boolean process(String... params) {
        Boolean result = getDefaultResult();

        // Only params[5] is read here, so six parameters are the minimum.
        if (params.length > 5) {
            boolean logined = login(params);


            if (logined) {

                String delPath = PathUtils.removeDomain(getDomain(),
                                    PathUtils.getNormalizedPath(params[5]));

                try {

                // An empty list deletes nothing and still returns true; a null list throws inside
                // the try and returns false.
                for (IRowItem item : itemList) {

                    IResource irItem = (IResource)item;

                    // Example: folder /docs and an item named a.txt give /docs/a.txt.
                    String iDelPath = delPath + "/" + irItem.getName();

                    fm.deleteR(iDelPath);
                }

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
