/*
 * Asks for a new folder's name, optionally prefilled, and returns the edited text when the user
 * confirms. The factory stores title, message, layout and the initial name in one argument bundle,
 * and initView reads the name from the bundle it is given.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class NewFolderNameInputDialogFragment extends AbstDialogFragment<String> {

    public static NewFolderNameInputDialogFragment newInstance(String name) {
        NewFolderNameInputDialogFragment newFragment = new NewFolderNameInputDialogFragment();
        newFragment.setArguments(R.string.create_new_folder, R.string.input_new_folder_name, R.layout.view_fragment_dialog_new_folder_name_input, name);
        return newFragment;
    }

    /**
     * Adds a "name" entry next to the title, message and view ids; Bundle.putString keeps the key
     * even for a null name, so containsKey("name") on this bundle is true in that case too.
     */
    public void setArguments(int titleId, int messageId, int contentId, String name) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putInt("message_id", messageId);
        args.putInt("view_id", contentId);
        args.putString("name", name);
        setArguments(args);
    }

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
        // Prefill the edit box with the given name, if any
        if (savedInstanceState.containsKey("name")) {
            ((EditText) rootView.findViewById(R.id.name)).setText(savedInstanceState.getString("name"));
        }
    }

    @Override
    protected String getResult(boolean yesOrNo) {
        if (yesOrNo) {
            return getStringFromEditText(R.id.name);
        }
        return null;
    }

}
