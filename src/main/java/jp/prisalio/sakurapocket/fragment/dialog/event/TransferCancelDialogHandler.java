/*
 * Shows a TransferCancelDialogFragment on the owning fragment with this handler as its listener.
 * The positive, negative and cancel callbacks below are all empty, so replying to the dialog
 * changes nothing.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.TransferCancelDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstDialogHandler;

public class TransferCancelDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Integer> {

    public TransferCancelDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    public void showDialog() {
        TransferCancelDialogFragment dialog = TransferCancelDialogFragment.newInstance("");
        // The listener is attached before the dialog is shown, so every reply reaches the
        // callbacks of this handler.
        dialog.setDialogListener(this);
        fragment.showDialog(dialog, "overwrite_confirm_dialog"); 
    }

    @Override
    public void onPositiveClick(Integer result) {
    }

    @Override
    public void onNegativeClick(Integer result) {
    }

    @Override
    public void onCancel() {
    }

}
