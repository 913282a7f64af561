/*
 * Checks a resource name typed into a dialog before it is accepted. On a positive click it ignores
 * an unchanged name, rejects a name already in the fragment's resource list, and then checks the
 * name against the pattern rules. Subclasses decide what happens next through onValidResult, which
 * gets the accepted name, and onInvalidResult, which gets a string resource id.
 */
package jp.prisalio.sakurapocket.select.fragment.dialog.event.base;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.RegExpUtils;

public abstract class AbstSelectResourceNameInputDialogHandler extends AbstSelectDialogHandler implements AbstDialogFragment.DialogListener<String> {
    /**
     * Name that was being edited; when it is null the unchanged-name shortcut never applies, so
     * every input goes through both checks.
     */
    private final String baseName;

    public AbstSelectResourceNameInputDialogHandler(AbstSelectTaskFragment fragment, String baseName) {
        super(fragment);
        this.baseName = baseName;
    }

    @Override
    public void onPositiveClick(String result) {
        // The cast assumes the owning fragment is a resource list fragment; any other type throws
        // ClassCastException here.
        AbstSelectResourceListFragment resourceFragment = (AbstSelectResourceListFragment)fragment;

        ArrayList<String> nameList = resourceFragment.getResourceNameList();
        // Name left unchanged: nothing to do
        if (baseName != null && baseName.equals(result)) {
            return;
        }
        // The duplicate check runs before the pattern check, so a duplicate name reports
        // this_name_already_exist even if it would also fail validation.
        if (PathUtils.existsSameName(result, nameList)) {
            onInvalidResult(R.string.this_name_already_exist);
            return;
        }

        // Zero means the name passed; any other value is a string resource id for the error and is
        // passed unchanged to onInvalidResult.
        int nRegExpErrorResId = RegExpUtils.validateResourceName(result);
        if (nRegExpErrorResId == 0) {
            onValidResult(result);
            return;
        }
        onInvalidResult(nRegExpErrorResId);
    }

    @Override
    public void onNegativeClick(String value) {

    }

    @Override
    public void onCancel() {

    }

    protected abstract void onValidResult(String result);

    protected abstract void onInvalidResult(int nRegExpErrorResId);
}
