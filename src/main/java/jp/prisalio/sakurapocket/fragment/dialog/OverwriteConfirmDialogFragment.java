/*
 * Shows an overwrite confirmation with four buttons of its own instead of the standard dialog
 * buttons, and reports which one was pressed by passing that button's view id to the listener's
 * onPositiveClick. The message text travels in the argument bundle under "message".
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class OverwriteConfirmDialogFragment extends AbstDialogFragment<Integer> {

    public static OverwriteConfirmDialogFragment newInstance(String message) {
        OverwriteConfirmDialogFragment newFragment = new OverwriteConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("view_id", R.layout.view_fragment_dialog_overwrite_confirm);
        args.putInt("title_id", R.string.confirm);
        args.putString("message", message);
        newFragment.setButtonNone();
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    protected void initView(View rootView, Bundle bundle, LayoutInflater inflater) {
        // Reports the id of the clicked button to the dialog listener
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener attached, a click does nothing and the dialog stays open;
                // otherwise the listener gets the id first and the dialog is dismissed afterwards.
                if (OverwriteConfirmDialogFragment.this.listener != null) {
                    OverwriteConfirmDialogFragment.this.listener.onPositiveClick(view.getId());
                    OverwriteConfirmDialogFragment.this.dismiss();
                }
            }
        };

        rootView.findViewById(R.id.yes).setOnClickListener(listener);
        rootView.findViewById(R.id.no).setOnClickListener(listener);
        rootView.findViewById(R.id.overwrite_all).setOnClickListener(listener);
        rootView.findViewById(R.id.cancel).setOnClickListener(listener);
    }

    /**
     * Returned for either answer, so a result taken through the base path always reads as the
     * cancel id.
     */
    @Override
    protected Integer getResult(boolean yesOrNo) {
        return R.id.cancel;
    }

}
