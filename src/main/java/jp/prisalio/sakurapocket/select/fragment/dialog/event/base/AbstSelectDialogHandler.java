/*
 * Dialog-side base handler that keeps the simple task handler's connection-error reactions and
 * supplies no dialog messages of its own.
 */
package jp.prisalio.sakurapocket.select.fragment.dialog.event.base;

import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.select.fragment.event.base.AbstSelectSimpleTaskFragmentHandler;

public class AbstSelectDialogHandler extends AbstSelectSimpleTaskFragmentHandler {

    public AbstSelectDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    /**
     * All three message getters return null, so success or error dialogs shown through the base
     * helpers get a null message unless a subclass overrides them.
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
    protected String getFailedDialogMessage(int nFailedCount) {
        return null;
    }

}
