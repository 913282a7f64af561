package jp.prisalio.sakurapocket.fragment.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.AuthInfoInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ProgressDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ProxyAuthInfoInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.event.AuthInfoInputDialogHandler;
import jp.prisalio.sakurapocket.fragment.event.ProxyAuthInfoInputDialogHandler;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

/**
 * Base for screens that talk to one server. It holds the connection values (repository index,
 * user, password, proxy user and password), the current path and display name, runs
 * AbstProselfTask jobs with a progress dialog, and asks for credentials when the server wants
 * them.
 * <p>
 * The values are read once in onCreate from the arguments "index", "user", "password",
 * "proxy_user", "proxy_password", "path" and "displayname"; a value set through its setter
 * before that is kept. Subclasses that work on a pane usually overwrite them from ProselfApp.
 */
public abstract class AbstTaskFragment extends AbstListFragment {

    /**
     * Every progress dialog uses this one tag. withoutFailDismissProgressDialog looks dialogs up
     * by it.
     */
    private static final String TAG_PROGRESS_DIALOG = "progress_dialog";

    /** -1 until set; getIndex then falls back to the repository of the pane. */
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
    private ProgressDialogFragment progressDialogFragment;

    public AbstTaskFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only keys that are present are read, and only into values nobody has set yet.
        Bundle args = getArguments();
        if (args != null) {
            // An int has no null, so the key is checked for presence instead. An index of 0 or
            // more set before onCreate wins over the argument. A set value of -1 counts as unset.
            if (index < 0 && args.containsKey(KEY_INDEX)) {
                index = args.getInt(KEY_INDEX, -1);
            }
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

    /**
     * An index that was never set (or set to -1) is taken from the repository selected for this
     * pane in ProselfApp; a screen outside a pane keeps -1.
     */
    public int getIndex() {
        // A parent container id of 0 is treated as no pane. The pane value is read on every call
        // and never stored, so a change of the selected repository in ProselfApp shows up on the
        // next call.
        if (index < 0 && getParentContainerId() != 0) {
            Activity activity = getActivity();
            if (activity != null) {
                Application app = activity.getApplication();
                if (app instanceof ProselfApp) {
                    return ((ProselfApp)app).getRepositoryIndex(getParentContainerId());
                }
            }
        }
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
        initContext();
        // The context field is used when it is set; otherwise the activity is used.
        Context taskContext = context;
        if (taskContext == null) {
            taskContext = getActivity();
        }
        if (taskContext == null) {
            Log.w(this.getClass().getCanonicalName(), "startTask: no context");
            return;
        }

        // The dialog is recorded before the task runs, so a dismissProgressDialog from the
        // listener always finds it. The listener doubles as the dialog's listener, so cancelling
        // the dialog reaches it.
        this.task = task;
        task.setContext(taskContext);
        task.setOnTaskExecutedListener(listener);

        showProgressDialog(listener);

        task.execute(params);
    }

    /**
     * Cancels the running task; its listener is removed first, so no result arrives afterwards.
     */
    public void stopTask() {
        if (task != null) {
            // A task that has already finished is not cancelled; it is only dropped.
            if (!task.finishTaskFlag) {
                task.setOnTaskExecutedListener(null);
                task.cancel(true);
            }
            // Unlike after a normal finish, getTask returns null after a stop.
            task = null;
        }
        // The dialog is closed even when there was no task.
        dismissProgressDialog();
    }

    public AbstProselfTask getTask() {
        return task;
    }

    /**
     * Closes this screen. A fragment holding nested screens pops the top one; otherwise the
     * fragment is popped from the manager that holds it. A screen that is the last one in an
     * activity's R.id.fragment_container finishes the activity. The first screen of a pane (not
     * on a back stack) and a pane fragment itself are never removed.
     *
     * @param executeCallbackMethod true pops at once, so the lifecycle callbacks of the screens
     *                              involved have run when this returns; false only schedules the
     *                              pop (use it from inside a lifecycle callback)
     */
    public void finishFragment(boolean executeCallbackMethod) {
        if (!isAdded()) {
            return;
        }
        try {
            if (hasBackStack()) {
                popBackStack(getManager(), executeCallbackMethod);
                return;
            }

            // Only a screen nested in another fragment or shown in the activity's main container is
            // closed; a pane itself (R.id.first_content etc.) is left to its activity.
            boolean nested = getParentFragment() != null;
            if (!nested && getId() != R.id.fragment_container) {
                return;
            }
            FragmentManager parentManager = getParentFragmentManager();
            // The top entry of the manager that holds this fragment is popped.
            if (parentManager.getBackStackEntryCount() > 0) {
                popBackStack(parentManager, executeCallbackMethod);
            }
            else if (!nested) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
            }
        }
        catch (IllegalStateException e) {
            // FragmentManager throws IllegalStateException for a pop after the state has been
            // saved. The screen then stays open and only a warning is logged.
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
        }
    }

    private static void popBackStack(FragmentManager fragmentManager, boolean immediate) {
        if (immediate) {
            fragmentManager.popBackStackImmediate();
        }
        else {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Shows the progress dialog (ProgressDialogFragment, tag "progress_dialog"). A previous one of
     * this fragment is closed first. listener, if given, gets onCancel when the user cancels it.
     */
    public void showProgressDialog(AbstDialogFragment.DialogListener<Void> listener) {
        // Only one progress dialog per fragment is tracked, so any earlier one is closed before a
        // new one replaces the record.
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
     * main thread.
     */
    public void dismissProgressDialog() {
        final ProgressDialogFragment dialog = progressDialogFragment;
        // The field is cleared at once and not in the runnable. A dialog shown right after this
        // call is therefore never closed by the posted runnable, which holds only the old one.
        progressDialogFragment = null;
        if (dialog != null) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // AbstDialogFragment.dismiss logs instead of throwing after the state has been
                    // saved.
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Like showProgressDialog(null), but the dialog is added from the main thread and with
     * commitAllowingStateLoss, so it is shown even after the state has been saved.
     */
    public void withoutFailShowProgressDialog() {
        final ProgressDialogFragment previous = progressDialogFragment;
        final ProgressDialogFragment dialog = ProgressDialogFragment.newInstance();
        // The switch happens on the calling thread, so a dismiss called before the runnable runs
        // targets the new dialog.
        progressDialogFragment = dialog;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The previous dialog is closed even when this fragment is no longer added.
                dismissAllowingStateLoss(previous);
                if (!isAdded()) {
                    return;
                }
                try {
                    FragmentTransaction trans = beginTrans();
                    trans.add(dialog, TAG_PROGRESS_DIALOG);
                    // With a commit that allows state loss, the dialog is missing if the activity
                    // is later restored from the saved state.
                    trans.commitAllowingStateLoss();
                }
                catch (IllegalStateException e) {
                    Log.w(AbstTaskFragment.this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
                }
            }
        });
    }

    /**
     * Like dismissProgressDialog, but allowing state loss. A progress dialog left under the tag
     * (other than one shown after this call) is closed as well.
     */
    public void withoutFailDismissProgressDialog() {
        final ProgressDialogFragment dialog = progressDialogFragment;
        progressDialogFragment = null;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss(dialog);
                try {
                    if (isAdded()) {
                        Fragment tagged = findFragmentByTag(TAG_PROGRESS_DIALOG);
                        // progressDialogFragment is read when the runnable runs. A dialog recorded
                        // after this call is therefore left open.
                        if (tagged instanceof ProgressDialogFragment && tagged != progressDialogFragment) {
                            dismissAllowingStateLoss((ProgressDialogFragment)tagged);
                        }
                    }
                }
                catch (IllegalStateException e) {
                    Log.w(AbstTaskFragment.this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
                }
            }
        });
    }

    private void dismissAllowingStateLoss(ProgressDialogFragment dialog) {
        if (dialog == null) {
            return;
        }
        try {
            dialog.dismissAllowingStateLoss();
        }
        catch (IllegalStateException e) {
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
        }
    }

    private static void runOnMainThread(Runnable runnable) {
        // On the main thread the work runs at once, before the method returns. On other threads it
        // is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        }
        else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Asks for user and password; AuthInfoInputDialogHandler stores them and calls onAuthInfoInput
     * or onAuthInfoInputCancel.
     */
    public void showAuthInfoInputDialog() {
        AuthInfoInputDialogFragment dialog = AuthInfoInputDialogFragment.newInstance();
        // getIndex is used, so the pane's repository applies when no index was set.
        dialog.setIndex(getIndex());
        dialog.setDialogListener(new AuthInfoInputDialogHandler(this));
        showDialog(dialog, TAG_AUTH_INFO_INPUT_DIALOG);
    }

    /**
     * Asks for the proxy user and password (the user field is prefilled from the repository
     * settings of getIndex()); ProxyAuthInfoInputDialogHandler stores them and calls
     * onProxyAuthInfoInput or onProxyAuthInfoInputCancel.
     */
    public void showProxyAuthInfoInputDialog() {
        ProxyAuthInfoInputDialogFragment dialog = ProxyAuthInfoInputDialogFragment.newInstance();
        dialog.setIndex(getIndex());
        dialog.setDialogListener(new ProxyAuthInfoInputDialogHandler(this));
        showDialog(dialog, TAG_PROXY_AUTH_INFO_INPUT_DIALOG);
    }

    /**
     * Called after user and password have been entered and stored; subclasses retry here.
     */
    public void onAuthInfoInput() {
    }

    public void onAuthInfoInputCancel() {
    }

    /**
     * Called after the proxy user and password have been entered and stored; subclasses retry
     * here.
     */
    public void onProxyAuthInfoInput() {
    }

    public void onProxyAuthInfoInputCancel() {
    }

    public void showCanNotConnectToServerToast() {
        showToast("サーバーに接続できませんでした。");
    }

    public void showCanNotGetFileList() {
        showToast("ファイル一覧を取得できませんでした。");
    }

    private void showToast(String message) {
        Context toastContext = context != null ? context : getActivity();
        if (toastContext != null) {
            Toast.makeText(toastContext, message, Toast.LENGTH_LONG).show();
        }
    }

}
