/*
 * Creates a message-only dialog with no custom layout and no result value. Four factories cover
 * each pairing of title and message given as resource id or plain string, and each passes -1 as
 * the content layout to the base setArguments overload matching those types.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class SimpleDialogFragment extends AbstDialogFragment<Void> {

    /**
     * The overload is picked at compile time from the argument types; for example
     * newInstance(R.string.confirm, "Done") resolves to the (int, String) variant.
     */
    public static SimpleDialogFragment newInstance(int titleId, int messageId) {
        SimpleDialogFragment newFragment = new SimpleDialogFragment();
        newFragment.setArguments(titleId, messageId, -1);
        return newFragment;
    }
    public static SimpleDialogFragment newInstance(String titleText, String message) {
        SimpleDialogFragment newFragment = new SimpleDialogFragment();
        newFragment.setArguments(titleText, message, -1);
        return newFragment;
    }
    public static SimpleDialogFragment newInstance(String titleText, int messageId) {
        SimpleDialogFragment newFragment = new SimpleDialogFragment();
        newFragment.setArguments(titleText, messageId, -1);
        return newFragment;
    }
    public static SimpleDialogFragment newInstance(int titleId, String message) {
        SimpleDialogFragment newFragment = new SimpleDialogFragment();
        newFragment.setArguments(titleId, message, -1);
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
