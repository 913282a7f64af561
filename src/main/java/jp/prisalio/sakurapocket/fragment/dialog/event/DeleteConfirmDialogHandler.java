/*
 * Confirms deleting rows: the positive button passes the row items captured at construction to the
 * owning resource list fragment's delete method, while the negative button and cancellation leave
 * everything as it was.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstDialogHandler;

public class DeleteConfirmDialogHandler extends AbstDialogHandler
                                               implements
                                               AbstDialogFragment.DialogListener<Void> {

    private final ArrayList<IRowItem> itemList;

    public DeleteConfirmDialogHandler(AbstTaskFragment fragment, ArrayList<IRowItem> itemList) {
        super(fragment);
        this.itemList = itemList;
    }

    /**
     * The owning fragment must be an AbstResourceListFragment, or the cast fails.
     */
    @Override
    public void onPositiveClick(Void result) {
        ((AbstResourceListFragment) fragment).delete(itemList);
    }

    @Override
    public void onNegativeClick(Void result) {
        // Do nothing
    }

    @Override
    public void onCancel() {
        // Do nothing
    }

}
