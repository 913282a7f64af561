/*
 * Collects a four-digit passcode from an on-screen keypad and hands it to the fragment event
 * mechanism, with behaviour chosen by mode. newInstance packs mode, action-bar visibility, title
 * and message into arguments, which onCreate reads, and onResume wires the keypad through
 * initView. Each digit fills the next slot through onNumberInput, and the fourth triggers
 * onPasscodeInput. That call forwards the string directly in activation modes, and in release and
 * auth modes it first checks it against AppPreferences. Failed checks are counted, and past the
 * limit, with info deletion enabled, local files and preferences are wiped and a dialog is shown
 * whose every outcome finishes the activity.
 */
package jp.prisalio.sakurapocket.select.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.LocalResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectFragment;
import jp.prisalio.sakurapocket.util.FileUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.SDCardUtils;

public class SelectPasscodeInputFragment extends AbstSelectFragment {
    /**
     * Mode values are distinct bits, but this class only ever compares them with equality in
     * switch statements and in initView.
     */
    public static final int MODE_ACTIVATE = 0x0001;

    public static final int MODE_ACTIVATE_CONFIRM = 0x0002;

    public static final int MODE_RELEASE = 0x0004;

    public static final int MODE_AUTH = 0x0008;

    public static final int MODE_ACTIVATE_MISMATCH = 0x0010;

    private static final int[] dialViewResIds = {R.id.number0, R.id.number1,
            R.id.number2, R.id.number3, R.id.number4, R.id.number5,
            R.id.number6, R.id.number7, R.id.number8, R.id.number9,
            R.id.backspace };

    private static final int[] dispViewResIds = { R.id.passcode_number1,
            R.id.passcode_number2, R.id.passcode_number3, R.id.passcode_number4 };

    private static final String KEY_VISIBLE = "visible";

    private static final String TAG_CONFIRM_DELETE_INFO_DIALOG = null;

    protected static final String TAG_SUCCESS_TO_DELETE_DIALOG = null;

    private static final String TAG_FORCE_DELEETE_INFO_DIALOG = null;

    /**
     * Public static flags shared with other classes: deleteAllFlag becomes true after a forced
     * wipe, and isPasscodeShown is set false on a successful check or a forced wipe.
     */
    public static boolean deleteAllFlag = false;;

    public static boolean isPasscodeShown = false;

    private static final int RESULT_EXIT_APP = 0;

    private int mode;

    /**
     * A negative id means "none"; initView sets the title or message only when the id is zero or
     * more, and auth mode passes -1 for the title.
     */
    private int titleId = -1;

    private int messageId = -1;

    /**
     * Next slot to fill, from 0 to 4; at 4 the entry is complete and both digits and backspace are
     * ignored until onFailed resets it.
     */
    private int index = 0;

    /**
     * -1 marks a slot that has not been filled.
     */
    private int[] passcode = { -1, -1, -1, -1 };

    private int failedCount = 0;

    private final View.OnClickListener listener = new NumberInputHandler();

    private boolean actionBarVisible;

    public SelectPasscodeInputFragment() {};

    /**
     * Starts from activate defaults (bar shown, enable title, enter message) and each mode changes
     * only what differs. For example, MODE_AUTH hides the bar and gives title -1, while
     * MODE_ACTIVATE_MISMATCH and any unknown value keep every default.
     */
    public static SelectPasscodeInputFragment newInstance(int mode) {
        boolean actionBarVisible = true;
        int titleResId = R.string.enable_passcode;
        int messageResId = R.string.enter_your_passcode;

        switch (mode) {
        case MODE_ACTIVATE_CONFIRM:
            messageResId = R.string.re_enter_your_passcode;
            break;
        case MODE_RELEASE:
            titleResId = R.string.turn_off_passcode;
            break;
        case MODE_AUTH:
            actionBarVisible = false;
            titleResId = -1;
            break;
        }

        return newInstance(mode, actionBarVisible, titleResId, messageResId);
    }

    protected static SelectPasscodeInputFragment newInstance(int mode, boolean visible,
            int titleResId, int messageResId) {
        SelectPasscodeInputFragment fragment = new SelectPasscodeInputFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putBoolean(KEY_VISIBLE, visible);
        args.putInt("title_id", titleResId);
        args.putInt("message_id", messageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments win: the saved bundle supplies these fields only when no arguments exist, so
        // fragments built by newInstance start with index 0 and empty slots.
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt("mode");
            actionBarVisible = args.getBoolean(KEY_VISIBLE);
            titleId = args.getInt("title_id");
            messageId = args.getInt("message_id");
        } else if (savedInstanceState != null) {
            index = savedInstanceState.getInt("index");
            passcode = savedInstanceState.getIntArray("passcode");
            mode = savedInstanceState.getInt("mode");
            actionBarVisible = savedInstanceState.getBoolean(KEY_VISIBLE);
            titleId = savedInstanceState.getInt("title_id");
            messageId = savedInstanceState.getInt("message_id");
        }
        // The failure tally is read from saved state whenever it exists, so repeated failures
        // still count after the fragment is re-created.
        if (savedInstanceState != null) {
            failedCount = savedInstanceState.getInt("failed_count", 0);
        }

        setFragmentEventListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
        outState.putIntArray("passcode", passcode);
        outState.putInt("mode", mode);
        outState.putBoolean(KEY_VISIBLE, actionBarVisible);
        outState.putInt("title_id", titleId);
        outState.putInt("message_id", messageId);
        outState.putInt("failed_count", failedCount);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so texts, visibility and click listeners are reapplied each time
        // the fragment returns to the foreground.
        initView();

        View menu = findViewById(R.id.menu);
        menu.setBackgroundColor(Color.BLACK);
        menu.setVisibility(View.GONE);
    }

    public void initView() {
        setFragmentMenuVisible(actionBarVisible);

        if (titleId >= 0) {
            setFragmentMenuTitle(titleId);
        }

        if (messageId >= 0) {
            ((TextView) findViewById(R.id.message)).setText(messageId);
        }

        // Only the mismatch mode reveals the mismatch notice; other modes leave that view as the
        // layout defines it.
        if (mode == MODE_ACTIVATE_MISMATCH) {
            findViewById(R.id.passcode_mismatch).setVisibility(View.VISIBLE);
        }

        // One shared listener serves all eleven keys and tells them apart by view id.
        for (int i = 0; i < dialViewResIds.length; i++) {
            findViewById(dialViewResIds[i]).setOnClickListener(listener);
        }
    }

    /**
     * Stores the digit, shows a circle in that slot, then advances. For example, after presses 1,
     * 2, 3, 4 the index reaches 4, onPasscodeInput runs exactly once, and later presses do
     * nothing.
     */
    protected void onNumberInput(int number) {
        if (index < 4) {
            passcode[index] = number;
            setDispViewText(index, R.string.circle);
            index += 1;

            if (index > 3) {
                onPasscodeInput();
            }
        }
    }

    /**
     * Moves back one slot and clears it, turning it back to a hyphen; at index 0 it just clears
     * slot 0 again.
     */
    protected void onBackspacePressed() {
        if (index < 4) {
            if (index > 0) {
                index -= 1;
            }
            passcode[index] = -1;
            setDispViewText(index, R.string.hyphen);
        }
    }

    // Passes the entered passcode to the listener; release/auth modes verify it first
    protected void onPasscodeInput() {
        // Activation, confirm and mismatch modes send the entered string unchecked, while release
        // and auth send it only when AppPreferences accepts it. The event code is passed through
        // as given.
        switch (mode) {
        case MODE_ACTIVATE:
            sendStrFragmentEvent(268435464, "passcode", getPasscodeStr());
            break;
        case MODE_ACTIVATE_CONFIRM:
            sendStrFragmentEvent(268435464, "passcode", getPasscodeStr());
            break;
        case MODE_RELEASE:
        case MODE_AUTH:
            if (AppPreferences.isValidPasscode(context, getPasscodeStr())) {
                isPasscodeShown = false;
                sendStrFragmentEvent(268435464, "passcode", getPasscodeStr());
            } else {
                onFailed();
            }
            break;
        case MODE_ACTIVATE_MISMATCH:
            sendStrFragmentEvent(268435464, "passcode", getPasscodeStr());
            break;
        }
    }

    /**
     * Appends the four digits in order, for example {0, 4, 7, 2} gives "0472". In this class it is
     * only reached after all four slots have been written.
     */
    protected String getPasscodeStr() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < passcode.length; i++) {
            sb.append(passcode[i]);
        }
        return sb.toString();
    }

    private void onFailed() {
        failedCount += 1;

        TextView errorView = (TextView) findViewById(R.id.passcode_error);
        // A single failure uses the singular message; later failures pass the count into the
        // plural format string.
        if (failedCount == 1) {
            errorView.setText(context.getString(R.string.passcode_failed_attempt));
        } else {
            errorView.setText(context.getString(R.string.passcode_failed_attempts, failedCount));
        }
        errorView.setVisibility(View.VISIBLE);

        // When the limit is passed, the index stays at 4, so the keypad accepts nothing more.
        // Otherwise the index and the four displays reset, and the old digits in passcode are
        // overwritten as the user types again.
        if (AppPreferences.isOverAuthLimit(context, failedCount)) {
            onOverAuthLimit();
        } else {
            index = 0;
            setDispViewText(0, R.string.hyphen);
            setDispViewText(1, R.string.hyphen);
            setDispViewText(2, R.string.hyphen);
            setDispViewText(3, R.string.hyphen);
        }
    }

    public void setDispViewText(int i, int resId) {
        ((TextView) findViewById(dispViewResIds[i])).setText(resId);
    }

    private void onOverAuthLimit() {
        // If the deletion feature is off, nothing further happens here.
        if (AppPreferences.isInfoDeletionActive(context)) { // 情報削除機能を有効にしている場合のみ

            isPasscodeShown = false;

            deleteAllInfo();
            showForceDeleteInfoDialog();
        }
    }

    /**
     * Deletes files first, then repository and app preferences, and only then raises the static
     * flag.
     */
    private void deleteAllInfo() {
        deleteAllLocalFiles();
        RepositoryPreferences.deleteAllPrefs(context);
        AppPreferences.deleteAllInfo(context);
        deleteAllFlag = true;
    }

    private void deleteAllLocalFiles() {
        // The wipe targets the Proself folder directly under the external storage root.
        String path = PathUtils.getNormalizedPath(Environment.getExternalStorageDirectory().getPath()
                + "/Proself");

        ArrayList<IResource> resourceList = new ArrayList<IResource>();
        String[] names = SDCardUtils.getLocalResourceList(path);
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            // Skips the "." and ".." entries so deletion never climbs to the parent or re-enters
            // the folder itself.
            if (!".".equals(name) && !"..".equals(name)) {
                resourceList.add(new LocalResource(name));
            }
        }

        // One try wraps the whole loop, so the first exception stops the remaining deletions and
        // is only logged as a warning.
        try {
            for (IResource resource : resourceList) {
                FileUtils.deleteRecursive(new File(resource.getPath()));
            }
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":"
                    + e.getMessage());
        }
    }

    /**
     * Returns result code 0 with the extra exit_prosess set to 1 to the calling activity, then
     * finishes it.
     */
    public void exitApp() {
        Intent intent = new Intent();
        intent.putExtra("exit_prosess", 1);
        Activity activity = getActivity();
        activity.setResult(RESULT_EXIT_APP, intent);
        activity.finish();
    }

    private void showForceDeleteInfoDialog() {
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.unlock_failed,
                R.string.exceeded_the_limit_of_number_of_failed_unlock_of_keycode_delete_all_information_of_this_application);
        dialog.setButtonOk();
        // The OK, negative and cancel callbacks all lead to exitApp, so the activity ends however
        // the dialog closes.
        dialog.setDialogListener(new ExitAppHandler());
        showDialog(dialog, TAG_FORCE_DELEETE_INFO_DIALOG);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_passcode_input;
    }

    // onClick Handler

    public class NumberInputHandler implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Maps each digit key id to its number and the backspace id to a delete; any other id
            // is ignored.
            int id = view.getId();
            if (id == R.id.number0) {
                onNumberInput(0);
            } else if (id == R.id.number1) {
                onNumberInput(1);
            } else if (id == R.id.number2) {
                onNumberInput(2);
            } else if (id == R.id.number3) {
                onNumberInput(3);
            } else if (id == R.id.number4) {
                onNumberInput(4);
            } else if (id == R.id.number5) {
                onNumberInput(5);
            } else if (id == R.id.number6) {
                onNumberInput(6);
            } else if (id == R.id.number7) {
                onNumberInput(7);
            } else if (id == R.id.number8) {
                onNumberInput(8);
            } else if (id == R.id.number9) {
                onNumberInput(9);
            } else if (id == R.id.backspace) {
                onBackspacePressed();
            }
        }
    }

    /**
     * Every callback calls exitApp, so no dialog response keeps the activity open.
     */
    public class ExitAppHandler implements AbstDialogFragment.DialogListener<Void> {
        @Override
        public void onPositiveClick(Void info) {
            exitApp();
        }

        @Override
        public void onNegativeClick(Void info) {
            exitApp();
        }

        @Override
        public void onCancel() {
            exitApp();
        }
    }
}
