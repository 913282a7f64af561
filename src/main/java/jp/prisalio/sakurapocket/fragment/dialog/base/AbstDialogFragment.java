/*
 * Builds an AlertDialog from a Bundle of title, message and layout arguments and from an option
 * bit mask that picks the buttons and the modal behaviour, then reports clicks and cancellation to
 * a DialogListener. Callers store arguments with a setArguments overload, adjust the mask and
 * register a listener before the dialog is shown, and onCreateDialog reads all three. Subclasses
 * fill the optional custom view in initView and turn it into a result of type T in getResult,
 * which the button handlers pass to the listener. The listener and the inflated view are both
 * cleared when the dialog goes away.
 */
package jp.prisalio.sakurapocket.fragment.dialog.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.util.consts.AppConstants;

/**
 * <pre>
 *  ダイアログフラグメントの基底クラス
 *  ・コールバックの登録、解除はFragmentManagerを使用する際はhandler経由で実施すること
 * </pre>
 */
public abstract class AbstDialogFragment<T> extends DialogFragment implements AppConstants {
    /**
     * Positive and negative clicks carry the subclass's getResult value; cancel carries nothing.
     */
    public static interface DialogListener<T> {
        void onPositiveClick(T result);

        void onNegativeClick(T result);

        void onCancel();
    }

    /**
     * Button bits sit in the low byte (OK and Yes in the low nibble, Cancel and No in the high
     * nibble) and mode bits in the next byte, so each group can be cleared on its own; for example
     * ALL_BUTTON is 0x33 and ALL_MODE is 0x0300.
     */
    public static int BUTTON_OK = 0x01;
    public static int BUTTON_YES = 0x02;
    public static int BUTTON_CANCEL = 0x10;
    public static int BUTTON_NO = 0x20;
    public static int BUTTON_OK_CANCEL = BUTTON_OK | BUTTON_CANCEL;
    public static int BUTTON_YES_NO = BUTTON_YES | BUTTON_NO;
    public static int MODE_MODELESS = 0x0100;
    public static int MODE_MODAL = 0x0200;

    public static int POSITIVE_BUTTON = BUTTON_OK | BUTTON_YES;
    public static int NEGATIVE_BUTTON = BUTTON_CANCEL | BUTTON_NO;
    public static int ALL_BUTTON = POSITIVE_BUTTON | NEGATIVE_BUTTON;

    public static int ALL_MODE = MODE_MODELESS | MODE_MODAL;

    private static final long DIALOG_DISP_TIME = 3000; // ３秒

    // ダイアログ固有データ
    protected View rootView;
    /**
     * Defaults to OK and Cancel in modal mode, 0x0211.
     */
    protected int option = BUTTON_OK_CANCEL | MODE_MODAL;
    protected DialogListener<T> listener;
    /**
     * Picks which repository's preferences setProxyStringToEditText reads.
     */
    protected int index;

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Each overload stores the title and message either as a resource id under title_id or
     * message_id, or as text under title or message; a negative view_id means no custom view is
     * inflated.
     */
    public void setArguments(int titleId, int messageId, int viewId) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putInt("message_id", messageId);
        args.putInt("view_id", viewId);
        setArguments(args);
    }

    public void setArguments(String title, String message, int viewId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("view_id", viewId);
        setArguments(args);
    }

    public void setArguments(String title, int messageId, int viewId) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("message_id", messageId);
        args.putInt("view_id", viewId);
        setArguments(args);
    }

    public void setArguments(int titleId, String message, int viewId) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putString("message", message);
        args.putInt("view_id", viewId);
        setArguments(args);
    }

    public void setButtonNone() {
        removeOption(ALL_BUTTON);
    }

    /**
     * Each button setter first clears every button bit so that exactly one combination remains;
     * from the default 0x0211, setButtonYesNo leaves 0x0200 and then adds 0x22, giving 0x0222.
     */
    public void setButtonOkCancel() {
        removeOption(ALL_BUTTON);
        addOption(BUTTON_OK_CANCEL);
    }

    public void setButtonYesNo() {
        removeOption(ALL_BUTTON);
        addOption(BUTTON_YES_NO);
    }

    public void setButtonOk() {
        removeOption(ALL_BUTTON);
        addOption(BUTTON_OK);
    }

    public void setButtonYes() {
        removeOption(ALL_BUTTON);
        addOption(BUTTON_YES);
    }

    public void setModal() {
        removeOption(ALL_MODE);
        addOption(MODE_MODAL);
    }

    public void setModeless() {
        removeOption(ALL_MODE);
        addOption(MODE_MODELESS);
    }

    /**
     * Replaces the whole mask, mode bits included, unlike the set, add and remove helpers.
     */
    public void setOption(int option) {
        this.option = option;
    }

    public void addOption(int option) {
        this.option |= option;
    }

    public void removeOption(int option) {
        this.option &= ~option;
    }

    @Override
    public void dismiss() {
        // An IllegalStateException from the dismissal is logged as a warning instead of being
        // thrown, so a late dismiss, such as the delayed auto-dismiss, does not crash the app.
        try {
            super.dismiss();
        } catch (IllegalStateException e) {
            Log.w(this.getClass().getCanonicalName(),
                    e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dropping the listener stops the dialog from holding the handler and its fragment once
        // dismissed.
        listener = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // With no arguments the dialog gets no title, message, buttons, custom view or
        // auto-dismiss timer; only the modal setting below still applies.
        Bundle args = getArguments();
        LayoutInflater inflator = getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args != null) {
            initTitle(builder, args);
            initMessage(builder, args);

            // If both OK and Yes bits are set, only one positive button is added, labelled OK.
            if ((option & POSITIVE_BUTTON) != 0) {
                // 肯定ボタン(OKかYes)が選択されている場合
                setPositiveButton(builder);
            }
            if ((option & NEGATIVE_BUTTON) != 0) {
                // 否定ボタン（CancelかNo）が選択されている場合
                setNegativeButton(builder);
            }
            // A dialog with no buttons closes itself after DIALOG_DISP_TIME, 3 seconds; the
            // isVisible check skips dialogs that are already gone by then.
            if ((option & ALL_BUTTON) == 0) {
                // ボタンが一切選択されていない場合
                // 指定秒数後に自動的にDialog消去
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (AbstDialogFragment.this != null && isVisible()) {
                            dismiss();
                        }
                    }
                }, DIALOG_DISP_TIME);
            }
            if (args.containsKey("view_id")) {
                int viewId = args.getInt("view_id");
                if (viewId >= 0) {
                    // The view is kept in rootView so getResult and the EditText helpers can read
                    // it later; initView fills it before it is attached to the builder.
                    rootView = inflator.inflate(viewId, null, false);
                    initView(rootView, args, inflator);
                    builder.setView(rootView);
                }
            }
        }

        Dialog dialog = builder.create();
        if ((option & MODE_MODAL) != 0) {
            // Modalモードの場合は、境界をクリックしてもDialogが消えないようにする
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    @SuppressWarnings("deprecation")
    protected void initTitle(AlertDialog.Builder builder, Bundle args) {
        // A resource id wins: the text key is read only when there is no title_id key, and a
        // negative id or null text leaves the title unset.
        if (args.containsKey("title_id")) {
            int titleId = args.getInt("title_id");
            if (titleId >= 0) {
                builder.setTitle(titleId);
            }
        } else if (args.containsKey("title")) {
            String title = args.getString("title");
            if (title != null) {
                builder.setTitle(title);
            }
        }
    }

    @SuppressWarnings("deprecation")
    protected void initMessage(AlertDialog.Builder builder, Bundle args) {
        // Same rule as initTitle: message_id wins over message, and a negative id or null text
        // sets no message.
        if (args.containsKey("message_id")) {
            int messageId = args.getInt("message_id");
            if (messageId >= 0) {
                builder.setMessage(messageId);
            }
        } else if (args.containsKey("message")) {
            String message = args.getString("message");
            if (message != null) {
                builder.setMessage(message);
            }
        }
    };

    private void setPositiveButton(AlertDialog.Builder builder) {
        builder.setPositiveButton((option & BUTTON_OK) != 0 ? R.string.ok : R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // When no listener is registered, both the result and the explicit dismiss
                        // are skipped; otherwise getResult runs before dismiss, which leads to
                        // onDestroyView clearing rootView.
                        if (listener != null) {
                            listener.onPositiveClick(getResult(true));
                            dismiss();
                        }
                    }
                });
    }

    private void setNegativeButton(AlertDialog.Builder builder) {
        builder.setNegativeButton((option & BUTTON_CANCEL) != 0 ? R.string.cancel : R.string.no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onNegativeClick(getResult(false));
                            dismiss();
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // After this, getStringFromEditText returns null.
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancellation, for example by the back key, is reported without a result value.
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * コールバックをセット
     * 
     * @param listener
     */
    public void setDialogListener(DialogListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Called with true by the positive button and false by the negative button; the value goes
     * straight to the listener.
     */
    protected abstract T getResult(boolean positive);

    /**
     * ビューの初期化
     * 
     * @param rootView
     * @param args
     * @param inflater
     */
    protected abstract void initView(View rootView, Bundle args, LayoutInflater inflater);

    /**
     * Returns null when the view is not inflated, has been destroyed, or has no view with that id;
     * the cast assumes the id names an EditText.
     */
    protected String getStringFromEditText(int id) {

        if (rootView != null) {
            EditText text = (EditText) rootView.findViewById(id);
            if (text != null) {
                return text.getEditableText().toString();
            }
        }
        return null;
    }

    /**
     * Fills the EditText with the proxy_user value stored for the repository chosen by setIndex
     * and moves focus to the password field; it has effect only once rootView is inflated, so from
     * initView onward, and an empty value leaves the field untouched.
     */
    protected void setProxyStringToEditText(int id) {
        SharedPreferences prefs = RepositoryPreferences.getPrefs(getActivity(), index);

        if (rootView != null) {
            String value = prefs.getString("proxy_user", "");
            if (value != null && !value.equals("")) {
                EditText text = (EditText) rootView.findViewById(id);
                if (text != null) {
                    text.setText(value);
                    // パスワードのテキストを入力待ち状態に
                    ((EditText) rootView.findViewById(R.id.password)).requestFocus();
                }
            }
        }
    }
}
