/*
 * Base for handlers that react to a task fragment's background work. onFailed sorts a failed task:
 * with no login exception it reports a generic error, and otherwise it looks at the exception's
 * cause and calls the unknown-host, timeout, unauthorized (401), proxy-auth (407) or HTTP-error
 * callback. Subclasses supply the error reactions and the dialog messages. The show helpers pair
 * those messages with an UpdateHandler, so closing the dialog refreshes the resource list.
 */
package jp.prisalio.sakurapocket.select.fragment.event.base;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.synctool.util.excption.FailedProselfLoginException;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public abstract class AbstSelectTaskFragmentHandler {
    protected AbstSelectTaskFragment fragment;

    public AbstSelectTaskFragmentHandler(AbstSelectTaskFragment fragment) {
        this.fragment = fragment;
    }

    protected String getString(int nResId) {
        return fragment.getString(nResId);
    }

    /**
     * Formats nResId with the text of nResIdArgs as its argument; the three-argument form adds an
     * integer as a second format argument.
     */
    protected String getString(int nResId, int nResIdArgs) {
        return fragment.getString(nResId, getString(nResIdArgs));
    }

    protected String getString(int nResId, int nResIdArgs, int nIntArgs) {
        return fragment.getString(nResId, getString(nResIdArgs), nIntArgs);
    }

    public abstract void onUnknownHostException();

    /**
     * Timeouts are ignored by default; subclasses override this to react to them.
     */
    public void onTimeoutException(){}

    public abstract void onOtherException(AbstProselfTask task);

    public abstract void onHttpResponseError(int nResponseCode, AbstProselfTask task);

    /**
     * The default reactions to 401 and 407 ask the fragment to prompt for the matching credentials
     * again.
     */
    public void onUnauthorized() {
        fragment.showAuthInfoInputDialog();
    }

    public void onProxyAuthRequired() {
        fragment.showProxyAuthInfoInputDialog();
    }

    public void onFailed(AbstProselfTask task) {
        // A null task is passed on to onOtherException as null, so implementations of that method
        // must accept a null task.
        if (task == null) {
            onOtherException(task);
            return;
        }

        FailedProselfLoginException loginException = task.getFailedProselfLoginException();
        // Without a login exception the failure had some other reason and is reported as a generic
        // error.
        if (loginException == null) {
            onOtherException(task);
            return;
        }
        Throwable cause = loginException.getCause();
        // Without a cause, the response code is read from the task. For example, 407 calls
        // onProxyAuthRequired, while 500 goes to onHttpResponseError with code 500.
        if (cause == null) {
            int nResponseCode = task.getLoginResponseCode();

            if (nResponseCode == 401) {
                onUnauthorized();
            } else if (nResponseCode == 407) {
                onProxyAuthRequired();
            } else {
                onHttpResponseError(nResponseCode, task);
                return;
            }
            return;
        }

        if (cause instanceof UnknownHostException) {
            onUnknownHostException();
        } else if (cause instanceof SocketTimeoutException) {
            onTimeoutException();
        } else if (cause instanceof FailedProselfLoginException) {
            FailedProselfLoginException proselfLoginException = (FailedProselfLoginException)cause;
            int nResponseCode = proselfLoginException.getResponseCode();

            if (nResponseCode == 401) {
                onUnauthorized();
            } else if (nResponseCode == 407) {
                onProxyAuthRequired();
            } else {
                onHttpResponseError(nResponseCode, task);
                return;
            }
        } else {
            // Any other cause, including I/O errors other than the two checked above, goes to
            // onOtherException.
            onOtherException(task);
        }
    }

    /**
     * Message getters used by the show helpers below; the int form receives a count of failures.
     */
    protected abstract String getSuccessDialogMessage();

    protected abstract String getFailedDialogMessage();

    protected abstract String getFailedDialogMessage(int nFailedCount);


    /**
     * Each dialog gets a new UpdateHandler, so confirming or cancelling it reloads the list when
     * the fragment is a resource list fragment.
     */
    protected void showSuccessDialog() {
        String msg = getSuccessDialogMessage();
        fragment.showSuccessDialog(msg, new UpdateHandler());
    }

    protected void showErrorDialog() {
        String msg = getFailedDialogMessage();
        fragment.showErrorDialog(msg, new UpdateHandler());
    }

    protected void showErrorDialog(int nFailedCount) {
        String msg = getFailedDialogMessage(nFailedCount);
        fragment.showErrorDialog(msg, new UpdateHandler());
    }

    /**
     * Behaves the same as the UpdateHandler in the event package, but is bound to this handler's
     * fragment.
     */
    public class UpdateHandler implements AbstDialogFragment.DialogListener<Void> {
        public void update() {
            if (fragment instanceof AbstSelectResourceListFragment) {
                ((AbstSelectResourceListFragment) fragment).updateList();
            }
        }

        @Override
        public void onPositiveClick(Void result) {
            update();
        }

        @Override
        public void onNegativeClick(Void value) {

        }

        @Override
        public void onCancel() {
            update();
        }
    }
}
