/*
 * Builds a dialog on the list layout, with the auth-setting title and login-info message, and adds
 * an empty TextView as the list's header. Its result reads the user and password fields into a
 * two-element array, leaving both null on a negative answer.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class SelectBackPathDialogFragment extends AbstDialogFragment<String[]> {

    public static SelectBackPathDialogFragment newInstance() {
        SelectBackPathDialogFragment newFragment = new SelectBackPathDialogFragment();
        newFragment.setArguments(R.string.auth_setting, R.string.input_login_info, R.layout.view_fragment_dialog_list);
        return newFragment;
    }


    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
        // With a null bundle no header is added.
        if (savedInstanceState != null) {
            // A plain TextView is added to the ListView as a header view, not through an
            // adapter.
            ListView listView = (ListView) rootView.findViewById(R.id.inner_list);
            // The TextView is created with the activity as context and given no text.
            TextView textView = new TextView(getActivity());
            listView.addHeaderView(textView);
        }
    }

    @Override
    protected String[] getResult(boolean yesOrNo) {
        String[] result = new String[2];
        result[0] = null;
        result[1] = null;

        if (yesOrNo) {
            result[0] = getStringFromEditText(R.id.user);
            result[1] = getStringFromEditText(R.id.password);
        }
        return result;
    }

}
