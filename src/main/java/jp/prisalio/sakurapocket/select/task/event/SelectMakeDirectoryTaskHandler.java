/*
 * Refreshes the folder list after a folder creation task. onTaskExecuted closes the progress
 * dialog and reloads the list whatever the result, so true, false and null are treated alike, and
 * the create_folder string is passed to the base handler.
 */
package jp.prisalio.sakurapocket.select.task.event;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.task.event.base.AbstSelectSimpleTaskHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

/**
 * フォルダ作成タスクの結果を処理するハンドラ
 *
 */
public class SelectMakeDirectoryTaskHandler extends AbstSelectSimpleTaskHandler implements AbstProselfTask.OnTaskExecutedListener<Boolean> {

    /**
     * コンストラクタ
     *
     * @param fragment
     */
    public SelectMakeDirectoryTaskHandler(AbstSelectResourceListFragment fragment) {
        super(fragment, R.string.create_folder);
    }

    @Override
    public void onTaskExecuted(AbstProselfTask task, Boolean result) {

        //プログレスダイアログを消す処理
        ((AbstSelectResourceListFragment)fragment).dismissProgressDialog();

        ((AbstSelectResourceListFragment)fragment).updateList();
    }
}
