/*
 * Shows a progress layout with no buttons, marked modal, and produces no result value.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class ProgressDialogFragment extends AbstDialogFragment<Void> {

    public static ProgressDialogFragment newInstance() {
        ProgressDialogFragment newFragment = new ProgressDialogFragment();
        // Passes -1 for both the title and message ids, leaving the progress layout as the only
        // resource given.
        newFragment.setArguments(-1, -1, R.layout.view_fragment_dialog_progress);
        newFragment.setButtonNone();
        newFragment.setModal();
        return newFragment;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    @Override
    protected Void getResult(boolean yesOrNo) {
        return null;
    }

}
