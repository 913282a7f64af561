/*
 * Base for dialog handlers. It passes the task fragment up to AbstSimpleTaskFragmentHandler and
 * returns null from each success and failure message hook, so subclasses start with no such
 * messages.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event.base;

import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.event.base.AbstSimpleTaskFragmentHandler;

public class AbstDialogHandler extends AbstSimpleTaskFragmentHandler {

    public AbstDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    @Override
    protected String getSuccessDialogMessage() {
        return null;
    }

    @Override
    protected String getFailedDialogMessage() {
        return null;
    }

    @Override
    protected String getFailedDialogMessage(int i) {
        return null;
    }
}
