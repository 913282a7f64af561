/*
 * Handles the result of a resource list fetch on a selection screen. It closes the progress
 * dialog, then either fills a resource list fragment or, on the upload top screen, decides between
 * showing the folder list and uploading directly. A null result goes to onFailed, and the dialog
 * callbacks do nothing.
 */
package jp.prisalio.sakurapocket.select.task.event;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.select.fragment.UploadSelectTopFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

/**
 * リソースリスト取得タスクの結果を処理するハンドラ
 *
 */
public class GetSelectResourceListTaskHandler extends AbstSelectSimpleTaskFragmentHandler implements AbstProselfTask.OnTaskExecutedListener<ArrayList<IResource>> {

    /**
     * コンストラクタ
     *
     * @param fragment　このハンドラを使用する{@link AbstSelectTaskFragment}
     */
    public GetSelectResourceListTaskHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    /**
     * No message text is supplied for success or for either failure variant.
     */
    @Override
    protected String getSuccessDialogMessage() {
        return null;
    }

    @Override
    protected String getFailedDialogMessage() {
        return null;
    }

    @Override
    protected String getFailedDialogMessage(int errNo) {
        return null;
    }

    @Override
    public void onPositiveClick(Void object) {
    }

    @Override
    public void onNegativeClick(Void object) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onTaskExecuted(AbstProselfTask task, ArrayList<IResource> result) {

        //プログレスダイアログを消す処理
        fragment.dismissProgressDialog();

        //取得できた場合とそうでない場合で処理を分ける
        if (result != null) {

            // A fragment that is neither a resource list fragment nor the upload top fragment only
            // has its progress dialog closed.
            if (fragment instanceof AbstSelectResourceListFragment) {
                //リストを更新
                AbstSelectResourceListFragment selectResourceListFragment = (AbstSelectResourceListFragment)fragment;
                // The new list is set before the title and both menus are rebuilt.
                selectResourceListFragment.setResourceList(result);

                selectResourceListFragment.setFragmentMenuTitle();

                selectResourceListFragment.initFragmentMenu();
                selectResourceListFragment.initFooterMenu();
            } else if(fragment instanceof UploadSelectTopFragment) {
                UploadSelectTopFragment topFragment = (UploadSelectTopFragment) fragment;
                // An empty list, or a first entry that is not a special directory, leads to an
                // immediate upload. Only a special directory as the first entry opens the folder
                // list.
                if (result.size() == 0) {
                    topFragment.uploadData();
                } else {
                    //対象パスのドキュメントだけを持っていてもフォルダーじゃない
                    if (result.get(0).isSpecialDirectory()) {
                        topFragment.showSelectResourceListFragment();
                    } else {
                        topFragment.uploadData();
                    }
                }
            }

        } else {
            //失敗
            onFailed(task);
        }
    }


}
