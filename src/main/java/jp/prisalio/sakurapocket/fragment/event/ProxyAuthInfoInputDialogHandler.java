/*
 * Takes a proxy user name and password from a dialog, stores them on the fragment and in the app's
 * settings keyed by container id, then calls onProxyAuthInfoInput. The negative button and
 * dismissal both call onProxyAuthInfoInputCancel. Unlike AuthInfoInputDialogHandler, it sends no
 * fragment event.
 */
package jp.prisalio.sakurapocket.fragment.event;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;

public class ProxyAuthInfoInputDialogHandler extends AbstTaskFragmentHandler implements AbstDialogFragment.DialogListener<String[]> {

    public ProxyAuthInfoInputDialogHandler(AbstTaskFragment fragment) {
        super(fragment);
    }

    /**
     * strings must hold the user at index 0 and the password at index 1.
     */
    @Override
    public void onPositiveClick(String[] strings) {
        fragment.setProxyUser(strings[0]);
        fragment.setProxyPassword(strings[1]);
        ProselfApp app = (ProselfApp)fragment.getActivity().getApplication();
        app.setRepositoryProxyUser(fragment.getParentContainerId(), strings[0]);
        app.setRepositoryProxyPassword(fragment.getParentContainerId(), strings[1]);
        fragment.onProxyAuthInfoInput();
    }

    @Override
    public void onNegativeClick(String[] strings) {
        fragment.onProxyAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        fragment.onProxyAuthInfoInputCancel();
    }
}
