/*
 * Closes the invalid-name error dialog by reopening the rename prompt for the stored resource on
 * the owning resource list fragment, through the onClose hook it supplies to the base class.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstReInputResourceNameHandler;

public class ReInputNewResourceNameHandler extends AbstReInputResourceNameHandler implements
                                                                                                  AbstDialogFragment.DialogListener<Void> {

    private final IResource resource;

    public ReInputNewResourceNameHandler(AbstTaskFragment fragment, IResource resource) {
        super(fragment);
        this.resource = resource;
    }

    @Override
    protected void onClose() {
        // 再入力のためもう一度ダイアログを表示する
        handler.post(new Runnable() {
            public void run() {
                ((AbstResourceListFragment) fragment).showNewResourceNameInputDialog(resource);
            }
        });
    }
}
