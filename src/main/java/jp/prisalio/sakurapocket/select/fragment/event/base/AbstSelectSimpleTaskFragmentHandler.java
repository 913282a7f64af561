/*
 * Supplies the default connection-error reactions for task handlers: each of the three shows the
 * cannot-connect toast, and they differ in what they then do to the fragment.
 */
package jp.prisalio.sakurapocket.select.fragment.event.base;

import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;

public abstract class AbstSelectSimpleTaskFragmentHandler extends AbstSelectTaskFragmentHandler {

    public AbstSelectSimpleTaskFragmentHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onUnknownHostException() {
        fragment.showCanNotConnectToServerToast();
        // An unknown host closes the fragment. Other exceptions keep it open and set up the reload
        // button, and HTTP errors only show the toast.
        fragment.dismiss();
    }

    @Override
    public void onOtherException(AbstProselfTask task) {
        fragment.showCanNotConnectToServerToast();
        fragment.initReloadButton();
    }

    @Override
    public void onHttpResponseError(int nResponseCode, AbstProselfTask task) {
        fragment.showCanNotConnectToServerToast();
    }

}
