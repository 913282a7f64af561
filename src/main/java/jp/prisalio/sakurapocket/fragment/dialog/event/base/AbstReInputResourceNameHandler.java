/*
 * Sends both the positive button and dismissal of a Void-result dialog to the single onClose hook
 * that subclasses implement; the negative button does nothing.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event.base;

import android.os.Handler;

import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public abstract class AbstReInputResourceNameHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<Void> {
    /**
     * new Handler() binds to the Looper of the thread that builds this object, so construction
     * needs a thread that has a Looper.
     */
    protected Handler handler = new Handler();

    public AbstReInputResourceNameHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onPositiveClick(Void result) {
        this.onClose();
    }

    @Override
    public void onNegativeClick(Void result) {
    }

    @Override
    public void onCancel() {
        this.onClose();
    }

    /* Inner Method */
    protected abstract void onClose();
}
