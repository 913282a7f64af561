/*
 * Shows a yes/no confirmation with the confirm title and a caller-supplied message, and puts no
 * layout id in its arguments.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class WebViewOverwriteConfirmDialogFragment extends AbstDialogFragment<Integer> {

    public static WebViewOverwriteConfirmDialogFragment newInstance(String message) {
        WebViewOverwriteConfirmDialogFragment newFragment = new WebViewOverwriteConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title_id", R.string.confirm);
        args.putString("message", message);
        newFragment.setButtonYesNo();
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
    }

    @Override
    protected Integer getResult(boolean yesOrNo) {
        // Returns the cancel button id for both answers, so the Integer result does not tell yes
        // from no.
        return R.id.cancel;
    }

}
