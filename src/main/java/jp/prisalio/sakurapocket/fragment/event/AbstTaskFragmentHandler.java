/*
 * Base for handlers that act for a task fragment, which it keeps in a protected field that
 * subclasses share.
 */
package jp.prisalio.sakurapocket.fragment.event;

import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public abstract class AbstTaskFragmentHandler {
    protected AbstTaskFragment fragment;

    public AbstTaskFragmentHandler(AbstTaskFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A non-static inner class, so it needs an enclosing handler and uses that handler's fragment.
     * On confirm or cancel it reloads the list and leaves edit mode, but only for
     * AbstResourceListFragment instances.
     */
    public class UpdateHandler implements AbstDialogFragment.DialogListener<Void> {

        public void update() {
            if (fragment instanceof AbstResourceListFragment) {
                AbstResourceListFragment listFragment = (AbstResourceListFragment)fragment;
                listFragment.updateList();
                listFragment.setEditMode(false);
            }
        }

        @Override
        public void onPositiveClick(Void value) {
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
