/*
 * Handles the login dialog. A confirmed username and password are stored on the task fragment and
 * sent to listeners as a SELECT_SEND_AUTH_INFO event. The fragment is then told that input is
 * finished. Declining or cancelling reports the input as cancelled.
 */
package jp.prisalio.sakurapocket.select.fragment.event;

import android.content.Intent;

import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectTaskFragment;

public class SelectAuthInfoInputDialogHandler
        extends AbstSelectTaskFragmentHandler implements AbstDialogFragment.DialogListener<String[]> {

    public SelectAuthInfoInputDialogHandler(AbstSelectTaskFragment fragment) {
        super(fragment);
    }

    @Override
    public void onPositiveClick(String[] user) {
        // user[0] is the name and user[1] the password; an array shorter than two throws here.
        fragment.setUser(user[0]);
        fragment.setPassword(user[1]);
        // The folder path comes from the user name; for example, user "demo" gives the path
        // /demo/sakura_pocket.
        fragment.setPath("/" + user[0] + "/sakura_pocket");

        Intent intent = new Intent();
        intent.putExtra("user", user[0]);
        intent.putExtra("password", user[1]);
        fragment.sendFragmentEvent(SelectFragmentEvent.SELECT_SEND_AUTH_INFO, intent);
        fragment.onAuthInfoInput();
    }

    @Override
    public void onNegativeClick(String[] user) {
        fragment.onAuthInfoInputCancel();
    }

    @Override
    public void onCancel() {
        fragment.onAuthInfoInputCancel();
    }
}
