/*
 * Shows one name-input dialog for three jobs: creating a folder, renaming a file and renaming a
 * folder. The factories store the mode and the starting name in the argument bundle, and the
 * title, message and view hooks each read the mode back from the bundle they receive to pick texts
 * and a hint. The result is the edit box text on a positive answer and null otherwise.
 */
package jp.prisalio.sakurapocket.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class ResourceNameInputDialogFragment extends AbstDialogFragment<String> {

    /**
     * The mode values are only ever compared with ==, never combined as flags.
     */
    public static final int MODE_CREATE_FOLDER = 1;
    public static final int MODE_RENAME_FILE = 2;
    public static final int MODE_RENAME_FOLDER = 4;

    public static ResourceNameInputDialogFragment newCreateFolderInstance(String name) {
        return newInstance(name, MODE_CREATE_FOLDER);
    }

    public static ResourceNameInputDialogFragment newRenameFileInstance(String name) {
        return newInstance(name, MODE_RENAME_FILE);
    }

    public static ResourceNameInputDialogFragment newRenameFolderInstance(String name) {
        return newInstance(name, MODE_RENAME_FOLDER);
    }

    /**
     * All three branches make the same call; a mode other than the three constants leaves the
     * fragment without arguments.
     */
    protected static ResourceNameInputDialogFragment newInstance(String name, int mode) {
        ResourceNameInputDialogFragment newFragment = new ResourceNameInputDialogFragment();
        if (mode == MODE_CREATE_FOLDER) {
            newFragment.setArguments(mode, name);
        } else if (mode == MODE_RENAME_FILE) {
            newFragment.setArguments(mode, name);
        } else if (mode == MODE_RENAME_FOLDER) {
            newFragment.setArguments(mode, name);
        }
        return newFragment;
    }

    public void setArguments(int mode, String name) {
        Bundle args = new Bundle();
        // Stored under "rename_mode" even for folder creation; the title, message and view hooks
        // read this key.
        args.putInt("rename_mode", mode);
        args.putInt("view_id", R.layout.view_fragment_dialog_resource_name_input);
        args.putString("name", name);
        setArguments(args);
    }

    @Override
    protected void initTitle(AlertDialog.Builder b, Bundle savedInstanceState) {
        // A null bundle sets no title. Mode 1 uses the fixed create-folder title; mode 2 formats
        // rename_item with the file word and mode 4 with the folder word; any other value leaves
        // the title unset.
        if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("rename_mode");
            if (mode == MODE_CREATE_FOLDER) {
                b.setTitle(R.string.create_new_folder);
            } else {
                Activity activity = getActivity();
                if (mode == MODE_RENAME_FILE) {
                    b.setTitle(activity.getString(R.string.rename_item, activity.getString(R.string.file)));
                } else if (mode == MODE_RENAME_FOLDER) {
                    b.setTitle(activity.getString(R.string.rename_item, activity.getString(R.string.folder)));
                }
            }
        }
    }

    @Override
    protected void initMessage(AlertDialog.Builder b, Bundle savedInstanceState) {
        // Chooses the message the same way initTitle chooses the title, using input_new_item_name
        // as the format for the two rename modes.
        if (savedInstanceState != null) {
            int mode = savedInstanceState.getInt("rename_mode");
            if (mode == MODE_CREATE_FOLDER) {
                b.setMessage(R.string.input_new_folder_name);
            } else {
                Activity activity = getActivity();
                if (mode == MODE_RENAME_FILE) {
                    b.setMessage(activity.getString(R.string.input_new_item_name, activity.getString(R.string.file)));
                } else if (mode == MODE_RENAME_FOLDER) {
                    b.setMessage(activity.getString(R.string.input_new_item_name, activity.getString(R.string.folder)));
                }
            }
        }
    }

    /**
     * Set only in initView, and only when the bundle holds a name; otherwise it keeps the default
     * 0.
     */
    protected int mode;

    @Override
    protected void initView(View rootView, Bundle savedInstanceState, LayoutInflater inflater) {
        // Prefill the edit box with the given name and set a hint for the mode
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("name")) {
                EditText nameEditText = (EditText) rootView.findViewById(R.id.name);
                nameEditText.setText(savedInstanceState.getString("name"));
                mode = savedInstanceState.getInt("rename_mode");
                // Both folder modes get the folder-name hint; only file renaming gets the
                // file-name hint.
                if (mode == MODE_CREATE_FOLDER) {
                    nameEditText.setHint(getActivity().getString(R.string.foldername));
                } else if (mode == MODE_RENAME_FILE) {
                    nameEditText.setHint(getActivity().getString(R.string.filename));
                } else if (mode == MODE_RENAME_FOLDER) {
                    nameEditText.setHint(getActivity().getString(R.string.foldername));
                }
            }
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
