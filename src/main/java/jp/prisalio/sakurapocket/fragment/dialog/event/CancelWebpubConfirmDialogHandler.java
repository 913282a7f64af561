/*
 * Confirms cancelling web publishing of one resource: a positive answer calls cancelWebpub on the
 * owning list fragment with the resource's path and public address, while the other two callbacks
 * ignore the answer.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.base.AbstDialogHandler;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;

public class CancelWebpubConfirmDialogHandler extends AbstDialogHandler
                                                     implements
                                                     AbstDialogFragment.DialogListener<Void> {

    private final IResource resource;

    public CancelWebpubConfirmDialogHandler(AbstTaskFragment fragment, IResource resource) {
        super(fragment);
        this.resource = resource;

    }

    @Override
    public void onPositiveClick(Void result) {
        // The fragment must be a RepositoryResourceListFragment and the resource a
        // RepositoryResource, or these casts throw ClassCastException.
        RepositoryResourceListFragment rf = (RepositoryResourceListFragment) fragment;
        RepositoryResource rr = (RepositoryResource) resource;
        rf.cancelWebpub(rr.getPath(), rr.getPublicAddress());
    }

    @Override
    public void onNegativeClick(Void result) {
        // Do nothing
    }

    @Override
    public void onCancel() {
        // Do nothing
    }
}
