package jp.prisalio.sakurapocket.select.fragment.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import jp.prisalio.sakurapocket.fragment.dialog.ProgressDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.SelectAuthInfoInputDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.dialog.SelectProxyAuthInfoInputDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.event.SelectAuthInfoInputDialogHandler;
import jp.prisalio.sakurapocket.select.fragment.event.SelectProxyAuthInfoInputDialogHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

/**
 * Select-flow twin of fragment.base.AbstTaskFragment: holds the connection values (repository
 * index, user, password, proxy user and password), the current path and display name, runs
 * AbstProselfTask jobs with a progress dialog, and asks for credentials with the select dialogs.
 * <p>
 * The values are read once in onCreate from the arguments "index", "user", "password",
 * "proxy_user", "proxy_password", "path" and "displayname" where present; subclasses set them in
 * their initParams.
 */
public abstract class AbstSelectTaskFragment extends AbstSelectListFragment {

    /**
     * The tag used when the progress dialog is added. This class finds the dialog through
     * progressDialogFragment, never by this tag.
     */
    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";

    /**
     * -1 means no repository index yet. onCreate reads the argument only while the index is
     * negative, so an index of 0 that was already set is kept.
     */
    private int index = -1;
    private String user;
    private String password;
    private String proxyUser;
    private String proxyPassword;
    private String path;
    private String displayName;

    /**
     * The last task started by startTask. It is kept after it finishes, so result handlers can
     * still read it through getTask.
     */
    private AbstProselfTask task;
    /**
     * The dialog shown last by showProgressDialog. dismissProgressDialog clears it as soon as it
     * takes it.
     */
    private ProgressDialogFragment progressDialogFragment;

    public AbstSelectTaskFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only keys that are present are read, and only into values nobody has set yet.
        Bundle args = getArguments();
        if (args != null) {
            // containsKey keeps an absent key from touching the index. A present key still gives
            // -1 when its value is not an int.
            if (index < 0 && args.containsKey(KEY_INDEX)) {
                index = args.getInt(KEY_INDEX, -1);
            }
            // getString gives null for a missing key, so a string value needs no containsKey check
            // and simply stays null.
            if (user == null) {
                user = args.getString(KEY_USER);
            }
            if (password == null) {
                password = args.getString(KEY_PASSWORD);
            }
            if (proxyUser == null) {
                proxyUser = args.getString(KEY_PROXY_USER);
            }
            if (proxyPassword == null) {
                proxyPassword = args.getString(KEY_PROXY_PASSWORD);
            }
            if (path == null) {
                path = args.getString(KEY_PATH);
            }
            if (displayName == null) {
                displayName = args.getString(KEY_DISPLAY_NAME);
            }
        }
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getProxyUser() {
        return proxyUser;
    }

    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * タスクを実行する
     * <p>
     * The task gets the application context and the listener, a progress dialog is shown whose
     * cancel (back key) reaches listener.onCancel, and the task is executed with params. The
     * listener is expected to call dismissProgressDialog from onTaskExecuted. Without a context
     * (fragment already detached) nothing is started.
     *
     * @param task     実行するタスク
     * @param listener 終了通知を受け取るリスナー
     * @param params   {index, user, password, proxyUser, proxyPassword, path, ...}
     */
    public <T> void startTask(AbstProselfTask<String, Integer, T> task,
                              AbstProselfTask.OnTaskExecutedListener<T> listener, String... params) {
        // context may still be null after initContext, so the activity is tried next.
        initContext();
        Context taskContext = context;
        if (taskContext == null) {
            taskContext = getActivity();
        }
        if (taskContext == null) {
            Log.w(this.getClass().getCanonicalName(), "startTask: no context");
            // Returning here executes no task, shows no dialog, and never calls the listener.
            return;
        }

        // The task is stored before execute, so getTask returns it while it runs as well as after
        // it ends.
        this.task = task;
        task.setContext(taskContext);
        task.setOnTaskExecutedListener(listener);

        // The dialog is shown before execute, so progressDialogFragment is already set when the
        // listener calls dismissProgressDialog.
        showProgressDialog(listener);

        task.execute(params);
    }

    public AbstProselfTask getTask() {
        return task;
    }

    /**
     * Shows the progress dialog (ProgressDialogFragment, tag "progress_dialog"). A previous one of
     * this fragment is closed first. listener, if given, gets onCancel when the user cancels it.
     */
    public void showProgressDialog(AbstDialogFragment.DialogListener<Void> listener) {
        // Closing the previous dialog first keeps at most one progress dialog of this fragment
        // open.
        dismissProgressDialog();

        ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        if (listener != null) {
            dialog.setDialogListener(listener);
        }
        progressDialogFragment = dialog;
        showDialog(dialog, TAG_PROGRESS_DIALOG);
    }

    /**
     * Closes the progress dialog; safe to call when none is shown or the fragment is gone. The
     * dialog is the one shown last by this fragment at the time of the call; it is closed from the
     * main thread, since the overwrite handlers call this from a worker thread.
     */
    public void dismissProgressDialog() {
        // The field is cleared now, before a queued close runs. A showProgressDialog that follows
        // this call is therefore not undone by it; only the older dialog gets closed.
        final ProgressDialogFragment dialog = progressDialogFragment;
        progressDialogFragment = null;
        if (dialog != null) {
            Runnable dismiss = new Runnable() {
                @Override
                public void run() {
                    // AbstDialogFragment.dismiss logs instead of throwing after the state has been
                    // saved.
                    dialog.dismiss();
                }
            };
            // On the main thread the dialog closes at once. On any other thread the close is
            // queued and happens later.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                dismiss.run();
            }
            else {
                new Handler(Looper.getMainLooper()).post(dismiss);
            }
        }
    }

    /**
     * Shows the reload button after a failed request; each screen decides where it is.
     */
    public void initReloadButton() {
    }

    /**
     * Asks for user and password; SelectAuthInfoInputDialogHandler stores them and calls
     * onAuthInfoInput or onAuthInfoInputCancel.
     */
    public void showAuthInfoInputDialog() {
        final SelectAuthInfoInputDialogFragment dialogFragment = SelectAuthInfoInputDialogFragment.newInstance();
        // The dialog gets the current index, which is -1 when none was set.
        dialogFragment.setIndex(getIndex());
        dialogFragment.setDialogListener(new SelectAuthInfoInputDialogHandler(this));
        showDialog(dialogFragment, TAG_AUTH_INFO_INPUT_DIALOG);
    }

    /**
     * Asks for the proxy user and password; SelectProxyAuthInfoInputDialogHandler stores them and
     * calls onProxyAuthInfoInput or onProxyAuthInfoInputCancel.
     */
    public void showProxyAuthInfoInputDialog() {
        final SelectProxyAuthInfoInputDialogFragment dialogFragment = SelectProxyAuthInfoInputDialogFragment.newInstance();
        // The dialog gets the current index, which is -1 when none was set.
        dialogFragment.setIndex(getIndex());
        dialogFragment.setDialogListener(new SelectProxyAuthInfoInputDialogHandler(this));
        showDialog(dialogFragment, TAG_PROXY_AUTH_INFO_INPUT_DIALOG);
    }

    /**
     * Called after user and password have been entered and stored; subclasses retry here.
     */
    public void onAuthInfoInput() {
    }

    /**
     * Without credentials the picker cannot list anything, and it is not cancelable, so it is
     * closed.
     */
    public void onAuthInfoInputCancel() {
        dismiss();
    }

    /**
     * Called after the proxy user and password have been entered and stored; subclasses retry
     * here.
     */
    public void onProxyAuthInfoInput() {
    }

    /**
     * Closes the picker, as onAuthInfoInputCancel does.
     */
    public void onProxyAuthInfoInputCancel() {
        dismiss();
    }

    public void showCanNotConnectToServerToast() {
        // The activity is the fallback when context is null. With neither one, no toast is shown.
        Context toastContext = context != null ? context : getActivity();
        if (toastContext != null) {
            Toast.makeText(toastContext, "サーバーに接続できませんでした。", Toast.LENGTH_LONG).show();
        }
    }

}
