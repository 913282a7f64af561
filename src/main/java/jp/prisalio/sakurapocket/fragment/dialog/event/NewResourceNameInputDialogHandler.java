/*
 * Supplies the result hooks for renaming one resource. A valid name renames that resource through
 * the owning list fragment. An invalid name shows an error dialog that reopens the rename prompt
 * for the same resource when it is closed by its positive button or by cancellation. The
 * resource's current name goes to the base class at construction.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import android.os.Handler;

import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstResourceNameInputDialogHandler;

public class NewResourceNameInputDialogHandler extends
                                                      AbstResourceNameInputDialogHandler {

    private final IResource resource;

    public NewResourceNameInputDialogHandler(AbstTaskFragment fragment, IResource resource) {
        // resource must not be null, since its name is read here.
        super(fragment, resource.getName());
        this.resource = resource;
    }

    @Override
    protected void onValidResult(String input) {
        ((AbstResourceListFragment) fragment).rename(resource, input);
    }

    @Override
    protected void onInvalidResult(int errorCode) {
        // The inner handler reopens showNewResourceNameInputDialog for this same resource.
        fragment.showErrorDialog(errorCode, new ReInputNewFolderNameHandler(),
                "invalid_name_dialog");
    }

    // -----------------------------------------------------------------
    // inner classes
    // -----------------------------------------------------------------
    class ReInputNewFolderNameHandler implements AbstDialogFragment.DialogListener<Void> {

        @Override
        public void onPositiveClick(Void result) {
            // 再入力のためもう一度ダイアログを表示する
            onClose();
        }

        @Override
        public void onNegativeClick(Void result) {
        }

        @Override
        public void onCancel() {
            onClose();
        }

        private void onClose() {
            // Posting lets the error dialog's callback finish before the prompt is shown again.
            new Handler().post(new Runnable() {
                public void run() {
                    ((AbstResourceListFragment) fragment).showNewResourceNameInputDialog(resource);
                }
            });
        }
    }
}
