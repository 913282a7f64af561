/*
 * Confirms cancelling a delivery: the positive button asks the owning resource list fragment to
 * cancel delivery of the stored resource, identified by its path and public address, while the
 * negative button and cancellation do nothing.
 */
package jp.prisalio.sakurapocket.fragment.dialog.event;

import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.event.AbstTaskFragmentHandler;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;

public class CancelDeliveryConfirmDialogHandler extends AbstTaskFragmentHandler
                                                       implements
                                                       AbstDialogFragment.DialogListener<Void> {

    private final IResource resource;

    public CancelDeliveryConfirmDialogHandler(AbstTaskFragment fragment, IResource resource) {
        super(fragment);
        this.resource = resource;
    }

    @Override
    public void onPositiveClick(Void result) {
        // These casts need a RepositoryResourceListFragment and a RepositoryResource; any other
        // type throws ClassCastException here.
        RepositoryResourceListFragment rf = (RepositoryResourceListFragment) fragment;
        RepositoryResource rr = (RepositoryResource) resource;
        rf.cancelDelivery(rr.getPath(), rr.getPublicAddress());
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
