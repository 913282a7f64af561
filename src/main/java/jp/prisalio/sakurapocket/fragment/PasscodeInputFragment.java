/*
 * Shows a four-digit keypad for setting, confirming, turning off or checking the app passcode. A
 * static factory packs mode, action bar visibility, title and message into arguments. onCreate
 * reads them back, and onResume applies them and attaches one click listener to all eleven keys.
 * Each digit fills the next slot, and the fourth digit triggers onPasscodeInput. In the activation
 * modes the code is sent out as a fragment event; in release and auth modes it is first checked
 * against the stored passcode. Failed checks are counted, and reaching the configured limit either
 * wipes app data and finishes the activity or, under LoginActivity, shows a dialog that wipes the
 * settings.
 */
package jp.prisalio.sakurapocket.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.LoginActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public class PasscodeInputFragment extends AbstFragment {

    /**
     * Each mode is a distinct power of two (1, 2, 4, 8, 16), but the code only compares modes with
     * == and switch, never as bit masks.
     */
    public static final int MODE_ACTIVATE = 1;
    public static final int MODE_ACTIVATE_CONFIRM = MODE_ACTIVATE << 1;
    public static final int MODE_RELEASE = MODE_ACTIVATE_CONFIRM << 1;
    public static final int MODE_AUTH = MODE_RELEASE << 1;
    public static final int MODE_ACTIVATE_MISMATCH = MODE_AUTH << 1;

    private static final String KEY_VISIBLE = "visible";
    /**
     * Digits 0 to 9 and backspace all share one listener, which dispatches on view id, so the
     * order here does not affect which digit is entered.
     */
    private static final int[] dialViewResIds = new int[] { R.id.number0, R.id.number1, R.id.number2, R.id.number3, R.id.number4, R.id.number5, R.id.number6,
            R.id.number7, R.id.number8, R.id.number9, R.id.backspace };
    /**
     * Slot i of the entered code is drawn in the view at position i, so this array fixes the code
     * length at four.
     */
    private static final int[] dispViewResIds = new int[] { R.id.passcode_number1, R.id.passcode_number2, R.id.passcode_number3, R.id.passcode_number4 };
    private static final int RESULT_EXIT_APP = 0;
    private static final String TAG_CONFIRM_DELETE_INFO_DIALOG = null;

    protected static final String TAG_SUCCESS_TO_DELETE_DIALOG = null;
    private static final String TAG_FORCE_DELEETE_INFO_DIALOG = null;

    /**
     * Static and therefore shared by every instance; this class only clears it, on a successful
     * check and when the failure limit finishes the activity.
     */
    public static boolean isPasscodeShown = false;
    public static boolean deleteAllFlag = false;

    private int mode;
    private boolean actionBarVisible;
    /**
     * -1 means no title or message, and initView then leaves that view untouched.
     */
    private int titleId = -1;
    private int messageId = -1;
    /**
     * The next slot to fill, from 0 to 4; reaching 4 submits the code and blocks further digits
     * and backspace until onFailed resets it to 0.
     */
    private int index = 0;
    /**
     * -1 marks an empty slot.
     */
    private int[] passcode = new int[] { -1, -1, -1, -1 };
    private int failedCount = 0;
    private final View.OnClickListener listener = new NumberInputHandler();

    /**
     * Example: MODE_RELEASE keeps the action bar and default message but uses the turn-off title.
     * MODE_ACTIVATE_MISMATCH matches no case, so it keeps the activation title and the default
     * message; its mismatch notice comes from initView instead.
     */
    public static PasscodeInputFragment newInstance(int mode) {
        boolean visible = true;
        int titleId = R.string.enable_passcode;
        int messageId = R.string.enter_your_passcode;
        switch (mode) {
        case PasscodeInputFragment.MODE_ACTIVATE:
            break;
        case PasscodeInputFragment.MODE_ACTIVATE_CONFIRM:
            messageId = R.string.re_enter_your_passcode;
            break;
        case PasscodeInputFragment.MODE_RELEASE:
            titleId = R.string.turn_off_passcode;
            break;
        case PasscodeInputFragment.MODE_AUTH:
            visible = false;
            titleId = -1;
            break;
        }
        return PasscodeInputFragment.newInstance(mode, visible, titleId, messageId);
    }

    /**
     * The keys written here are the same keys onCreate and onSaveInstanceState use, so arguments
     * and saved state stay interchangeable.
     */
    protected static PasscodeInputFragment newInstance(int mode, boolean visible, int titleId, int messageId) {
        PasscodeInputFragment instance = new PasscodeInputFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putBoolean(PasscodeInputFragment.KEY_VISIBLE, visible);
        bundle.putInt("title_id", titleId);
        bundle.putInt("message_id", messageId);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so title, message and key listeners are reapplied after the view
        // is rebuilt.
        initView();
    }

    @Override
    public void initFragmentMenu() {
        super.initFragmentMenu();
        setMenuItemVisible(R.id.action_cancel, true);
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View item) {
        boolean result = false;
        if (item.getId() == R.id.action_cancel) {
            // Consumes the cancel item so the base class does not also handle it.
            sendFragmentEvent(268435461);
            result = true;
        }
        if (!result) {
            result = super.onFragmentMenuItemSelected(menu, item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When arguments exist, the saved index and digits are not read, so a recreated fragment
        // starts with an empty entry; only failedCount is restored below.
        Bundle args = getArguments();
        if (args != null) {
            // 引数が渡された場合
            mode = args.getInt("mode");
            actionBarVisible = args.getBoolean(PasscodeInputFragment.KEY_VISIBLE);
            titleId = args.getInt("title_id");
            messageId = args.getInt("message_id");
        } else {
            if (savedInstanceState != null) {
                // 保存された状態から復元
                index = savedInstanceState.getInt("index");
                passcode = savedInstanceState.getIntArray("passcode");
                mode = savedInstanceState.getInt("mode");
                actionBarVisible = savedInstanceState.getBoolean(PasscodeInputFragment.KEY_VISIBLE);
                titleId = savedInstanceState.getInt("title_id");
                messageId = savedInstanceState.getInt("message_id");
            }
        }
        // Read outside the branches above so the failure count survives recreation whether or not
        // arguments were set.
        if (savedInstanceState != null) {
            failedCount = savedInstanceState.getInt("failed_count");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", index);
        outState.putIntArray("passcode", passcode);
        outState.putInt("mode", mode);
        outState.putBoolean(PasscodeInputFragment.KEY_VISIBLE, actionBarVisible);
        outState.putInt("title_id", titleId);
        outState.putInt("message_id", messageId);
        outState.putInt("failed_count", failedCount);
    }

    public void initView() {
        setFragmentMenuVisible(actionBarVisible);
        if (titleId >= 0) {
            setFragmentMenuTitle(titleId);
        }
        if (messageId >= 0) {
            TextView tv = (TextView) findViewById(R.id.message);
            tv.setText(messageId);
        }
        // The mismatch notice is only ever made visible here, never hidden.
        if (mode == MODE_ACTIVATE_MISMATCH) {
            View v = findViewById(R.id.passcode_mismatch);
            v.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < dialViewResIds.length; i++) {
            View v = findViewById(dialViewResIds[i]);
            v.setOnClickListener(listener);
        }
    }

    public class NumberInputHandler implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int id = v.getId();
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
     * Example with a limit of 3: the first failure shows the singular message and clears the
     * slots, and the second shows the count 2 and clears them. The third reaches the limit, where
     * the slots are not cleared and index stays 4, so the keypad stays locked while the limit
     * action runs.
     */
    private void onFailed() {
        failedCount++;
        TextView tv = (TextView) findViewById(R.id.passcode_error);
        if (failedCount == 1) {
            tv.setText(context.getString(R.string.passcode_failed_attempt));
        } else {
            tv.setText(context.getString(R.string.passcode_failed_attempts, failedCount));
        }
        tv.setVisibility(View.VISIBLE);
        // Because failedCount is at least 1 here, a limit of 1 or less triggers the limit action
        // on the first failure.
        int limit = AppPreferences.getAuthLimit(context);
        if (!(getActivity() instanceof LoginActivity) && (limit <= failedCount)) {
            onOverAuthLimit();
        } else if ((getActivity() instanceof LoginActivity) && (limit <= failedCount)) {
            showForceDeleteAppSettingDialog();
        }
        else {
            setDispViewText(0, R.string.hyphen);
            setDispViewText(1, R.string.hyphen);
            setDispViewText(2, R.string.hyphen);
            setDispViewText(3, R.string.hyphen);
            index = 0;
        }
    }

    /**
     * Ignored once all four slots are filled.
     */
    protected void onNumberInput(int number) {
        if (index < 4) {
            passcode[index] = number;
            setDispViewText(index, R.string.circle);
            index++;
            if (index > 3) {
                onPasscodeInput();
            }
        }
    }

    /**
     * In the activation modes the code is sent unchecked under the key "passcode". In release and
     * auth modes it is sent only if it matches the stored passcode; otherwise it counts as a
     * failure.
     */
    protected void onPasscodeInput() {
        switch (mode) {
        case MODE_ACTIVATE:
        case MODE_ACTIVATE_MISMATCH:
            sendStrFragmentEvent(268435460, "passcode", getPasscodeStr());
            break;
        case MODE_ACTIVATE_CONFIRM:
            sendStrFragmentEvent(268435460, "passcode", getPasscodeStr());
            break;

        case MODE_RELEASE:
        case MODE_AUTH:
            // This local variable shadows the digit array field for the rest of the case.
            String passcode = getPasscodeStr();
            if (AppPreferences.isValidPasscode(context, passcode)) {
                PasscodeInputFragment.isPasscodeShown = false;
                sendStrFragmentEvent(268435460, "passcode", getPasscodeStr());
            } else {
                onFailed();
            }
            break;
        }
    }

    /**
     * Wipes both preference stores, then finishes the host activity with result code 4.
     */
    private void onOverAuthLimit() {
        PasscodeInputFragment.isPasscodeShown = false;
        deleteAllInfo();
        getActivity().setResult(4);
        getActivity().finish();
    }

    private void showForceDeleteInfoDialog() {
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.unlock_failed,
                R.string.exceeded_the_limit_of_number_of_failed_unlock_of_keycode_delete_all_information_of_this_application);
        dialog.setButtonOk();
        dialog.setDialogListener(new ExitAppHandler());
        showDialog(dialog, TAG_FORCE_DELEETE_INFO_DIALOG);
    }

    /**
     * Shown only under LoginActivity. On OK it resets the login info, sends the stored passcode as
     * a passcode event and then wipes the data. The passcode is read before deleteAllInfo runs.
     * Negative and cancel do nothing.
     */
    private void showForceDeleteAppSettingDialog() {
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.unlock_failed,
                R.string.exceeded_the_limit_of_number_of_failed_unlock_of_keycode_delete_all_settings);
        dialog.setButtonOk();
        dialog.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {
            @Override
            public void onPositiveClick(Void result) {
                if (getActivity() instanceof LoginActivity) {
                    ((LoginActivity) getActivity()).initLoginInfo();
                }
                String passcode = AppPreferences.getPasscode(context);
                sendStrFragmentEvent(268435460, "passcode", passcode);
                deleteAllInfo();
            }

            @Override
            public void onNegativeClick(Void result) {

            }

            @Override
            public void onCancel() {

            }
        });
        showDialog(dialog, TAG_FORCE_DELEETE_INFO_DIALOG);
    }

    /**
     * Clears repository preferences first, then app preferences.
     */
    private void deleteAllInfo() {
        // app情報全削除
        RepositoryPreferences.deleteAllPrefs(context);
        AppPreferences.deleteAllInfo(context);
    }

    /**
     * Example: slots {1, 2, 0, 9} give "1209". It is only called once all four slots are filled,
     * so no -1 appears in the result.
     */
    protected String getPasscodeStr() {
        StringBuilder passcodeBuilder = new StringBuilder();
        for (int i = 0; i < passcode.length; i++) {
            passcodeBuilder.append(passcode[i]);
        }
        return passcodeBuilder.toString();
    }

    /**
     * Example: with index 2, index drops to 1 and slot 1 is cleared. At index 0 slot 0 is cleared
     * again; at index 4 the key does nothing.
     */
    protected void onBackspacePressed() {
        if (index < 4) {
            if (index > 0) {
                index--;
            }
            passcode[index] = -1;
            setDispViewText(index, R.string.hyphen);
        }
    }

    /**
     * index must be between 0 and 3, or the array lookup throws.
     */
    public void setDispViewText(int index, int strResId) {
        TextView textView = (TextView) findViewById(PasscodeInputFragment.dispViewResIds[index]);
        textView.setText(strResId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_passcode_input;
    }

    /**
     * Only MODE_AUTH answers false.
     */
    @Override
    public boolean canDestroy() {
        boolean result = true;
        if (mode == MODE_AUTH) {
            result = false;
        }
        return result;
    }

    /**
     * Finishes with result code 0 and the extra "exit_prosess" set to 1.
     */
    public void exitApp() {
        Intent it = new Intent();
        it.putExtra("exit_prosess", 1);
        Activity activity = getActivity();
        activity.setResult(PasscodeInputFragment.RESULT_EXIT_APP, it);
        activity.finish();
    }

    /**
     * Every dialog outcome (OK, negative or cancel) ends in exitApp.
     */
    public class ExitAppHandler implements AbstDialogFragment.DialogListener<Void> {

        @Override
        public void onPositiveClick(Void result) {
            exitApp();
        }

        @Override
        public void onNegativeClick(Void result) {
            exitApp();
        }

        @Override
        public void onCancel() {
            exitApp();
        }
    }
}
