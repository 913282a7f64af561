/*
 * Declares a dialog fragment with a String result type; newInstance returns null rather than a
 * fragment, and setDialogListener does not keep its handler.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.TransferCancelDialogHandler;

public class TransferCancelDialogFragment extends AbstDialogFragment<String> {

    public static TransferCancelDialogFragment newInstance(String label) {
        TransferCancelDialogFragment newFragment = null;
        return newFragment;
    }

    public void setDialogListener(final TransferCancelDialogHandler handler) {
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    @Override
    protected String getResult(boolean yesOrNo) {
        // Null whichever button is pressed.
        return null;
    }

}
