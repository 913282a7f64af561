/*
 * Holds the task fragment that handler subclasses share, and provides UpdateHandler, a dialog
 * listener that refreshes the fragment's resource list when the dialog is confirmed or cancelled.
 */
package jp.prisalio.sakurapocket.select.fragment.event;

import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;

public abstract class AbstSelectTaskFragmentHandler {
    protected AbstSelectTaskFragment fragment;

    public AbstSelectTaskFragmentHandler(AbstSelectTaskFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * As an inner class it reads the outer handler's fragment. The negative button leaves the list
     * as it is, and a fragment that is not a resource list is never refreshed.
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
