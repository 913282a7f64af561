/*
 * Closes the invalid-name error dialog by reopening the new-folder name prompt of a
 * RepositoryResourceListFragment, through the onClose hook it supplies to the base class.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstReInputResourceNameHandler;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;

public class ReInputNewFolderNameHandler extends AbstReInputResourceNameHandler
                                                 implements AbstDialogFragment.DialogListener<Void> {

    public ReInputNewFolderNameHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    protected void onClose() {
        // 再入力のためもう一度ダイアログを表示する
        handler.post(new Runnable() {
            public void run() {
                ((RepositoryResourceListFragment) fragment).showNewFolderNameInputDialog();
            }
        });
    }
}
