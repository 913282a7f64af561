/*
 * Returns the FileManager from the inherited dummyLogin when more than five parameters are given,
 * and null otherwise; process does nothing else.
 */
package jp.prisalio.sakurapocket.task;

import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

/**
 * ProselfインスタンスをダミーLoginして返すタスク
 */

public class DummyLoginTask extends AbstProselfTask<String, Integer, FileManager> {

    @Override
    protected FileManager getDefaultResult() {

        return null;
    }

    @Override
    protected FileManager process(String... params) {

        FileManager result = getDefaultResult();

        if (params.length > 5) {
            result = dummyLogin(params);
        }

        return result;
    }
}
