/*
 * Checks a resource name typed into a dialog and reports the outcome through two subclass hooks. A
 * name equal to baseName is ignored. A name already found in the fragment's current name list gets
 * the already-exists message. Otherwise RegExpUtils decides, where zero means valid.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event.base;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.RegExpUtils;

public abstract class AbstResourceNameInputDialogHandler extends AbstDialogHandler implements AbstDialogFragment.DialogListener<String> {
    private final String baseName;

    public AbstResourceNameInputDialogHandler(AbstTaskFragment fragment, String baseName) {
        super(fragment);
        this.baseName = baseName;
    }

    @Override
    public void onPositiveClick(String result) {
        // The cast requires the owning fragment to be an AbstResourceListFragment; any other
        // fragment type throws ClassCastException here.
        ArrayList<String> nameList = ((AbstResourceListFragment)fragment).getResourceNameList();
        String sendText = result;
        // An unchanged name returns without calling either hook. A null baseName skips this check.
        if(baseName!=null && baseName.equals(sendText)) {
            return;
        } else if(PathUtils.existsSameName(sendText, nameList)) {
            onInvalidResult(R.string.this_name_already_exist);
        } else {
            // A non-zero code goes to onInvalidResult in the same way as the R.string id above, so
            // it serves as the message id.
            int result1 = RegExpUtils.validateResourceName(sendText);
            if(result1 == 0) {
                onValidResult(sendText);
            } else {
                onInvalidResult(result1);
            }
        }
    }

    @Override
    public void onNegativeClick(String result) {
    }

    @Override
    public void onCancel() {
    }

    protected abstract void onValidResult(String newName);

    protected abstract void onInvalidResult(int messageId);

}
