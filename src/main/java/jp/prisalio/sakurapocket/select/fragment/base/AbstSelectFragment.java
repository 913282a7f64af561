/*
 * Base for the app's selection screens, usable either embedded as a fragment or shown as a dialog.
 * Both onCreateView and onCreateDialog inflate the subclass's getLayoutId layout into rootView,
 * take the child fragment manager and register this as the root's touch listener; only the
 * embedded path also wires the optional FragmentMenu. Events go outward through sendFragmentEvent
 * to the listener that was set, while onFragmentEvent hands incoming events on to an
 * AbstSelectActivity host. The many showErrorDialog, showSuccessDialog and showOkDialog overloads
 * end in the showOkDialog variants, which build a SimpleDialogFragment and pass it to showDialog
 * on the child manager.
 */
package jp.prisalio.sakurapocket.select.fragment.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.event.OnBackPressedListener;
import jp.prisalio.sakurapocket.fragment.event.OptionsItemListener;
import jp.prisalio.sakurapocket.receiver.event.BroadcastListener;
import jp.prisalio.sakurapocket.select.activity.base.AbstSelectActivity;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEvent;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEventListener;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public abstract class AbstSelectFragment extends DialogFragment
        implements AppConstants, SelectFragmentEventListener, BroadcastListener, OnBackPressedListener, OptionsItemListener,
                View.OnTouchListener, View.OnFocusChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Inflated layout root; null until onCreateView or onCreateDialog runs, so findViewById and
     * initFragmentMenu find nothing before then.
     */
    protected View rootView;
    protected FragmentManager manager;
    /**
     * Set by the host through setParentContainerId and written to the saved state under
     * "parent_container_id"; every short setMenuItem overload reads it.
     */
    protected int parentContainerId;
    /**
     * Found by initFragmentMenu under the id select_menu; it stays null when the layout has no
     * FragmentMenu there, and then every menu helper does nothing.
     */
    protected FragmentMenu menu;
    /**
     * Created in onCreate and cleared in onDestroy, so it can only be used between those two
     * callbacks.
     */
    protected Handler handler;
    /**
     * Holds the application context rather than the activity; filled once by initContext.
     */
    public Context context;
    /**
     * Receives events from sendFragmentEvent; cleared in onDestroy, so no events go out after
     * that.
     */
    protected SelectFragmentEventListener fragmentEventListener;
    public AbstSelectFragment() {

    }

    /**
     * Layout resource inflated by both onCreateView and onCreateDialog.
     */
    public abstract int getLayoutId();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The no-argument Handler binds to the looper of the calling thread, which for lifecycle
     * callbacks is the main thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
    }

    @Override
    public void onBroadcast(Intent intent, String action) {

    }

    /**
     * rootView must be assigned before initFragmentMenu runs, because that method finds the menu
     * through findViewById, which searches rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);

        initContext();

        manager = getChildFragmentManager();
        rootView = view;
        rootView.setOnTouchListener(this);

        initFragmentMenu();

        return rootView;
    }

    /**
     * Dialog path: the same layout is wrapped in an AlertDialog. Unlike onCreateView, it does not
     * call initFragmentMenu, so the menu is not looked up here.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(getActivity());

        // Inflated with no parent because the AlertDialog supplies the container once setView is
        // called.
        LayoutInflater factory = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = factory.inflate(getLayoutId(), null, false);

        initContext();

        manager = getChildFragmentManager();
        rootView = view;
        rootView.setOnTouchListener(this);

        builder.setView(view);
        return builder.create();
    }

    /**
     * Calls initContext again, covering the case where no activity was available when the view or
     * dialog was built.
     */
    @Override
    public void onResume() {
        super.onResume();
        initContext();
    }

    @Override
    public void onDestroy() {
        handler = null;
        fragmentEventListener = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("parent_container_id", getParentContainerId());

        super.onSaveInstanceState(outState);
    }

    /**
     * Keeps the first non-null value; while the fragment is detached, getActivity returns null and
     * the field stays unset.
     */
    public void initContext() {
        if (context == null) {
            Activity activity = getActivity();
            if (activity != null) {
                context = activity.getApplicationContext();
            }
        }
    }

    /**
     * The menu is looked up and initialised only once, but hideAllMenuItem runs on every call, so
     * subclasses must show their items again after this.
     */
    public void initFragmentMenu() {
        if (menu == null) {
            View view = findViewById(R.id.select_menu);
            if (view != null && view instanceof FragmentMenu) {
                menu = (FragmentMenu)view;
                menu.init();
                menu.setListener(this);
            }
        }

        if (menu != null) {
            menu.hideAllMenuItem();
        }
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {

        return false;
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    public View getRootView() {
        return rootView;
    }

    public int getParentContainerId() {
        return parentContainerId;
    }

    public void setParentContainerId(int parentContainerId) {
        this.parentContainerId = parentContainerId;
    }

    /**
     * False when there is no manager or the child back stack is empty; canDestroy returns the
     * inverse.
     */
    public boolean hasBackStack() {
        FragmentManager manager = getManager();
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    public int getBackStackCount() {
        return getManager().getBackStackEntryCount();
    }

    public void popBackStack() {
        // Pops synchronously, so the child back stack has already changed by the time this
        // returns.
        getManager().popBackStackImmediate();
    }

    public boolean canDestroy() {
        return !hasBackStack();
    }

    /**
     * Falls back to the child fragment manager when neither view creation path has run yet.
     */
    public FragmentManager getManager() {
        if (manager == null) {
            manager = getChildFragmentManager();
        }
        return manager;
    }

    public FragmentTransaction beginTrans() {
        return getManager().beginTransaction();
    }

    public Fragment findFragmentById(int fragmentId) {
        return getManager().findFragmentById(fragmentId);

    }

    public Fragment findFragmentByTag(String fragmentTag) {
        return getManager().findFragmentByTag(fragmentTag);

    }

    /**
     * Searches only inside rootView, not the activity, and returns null before any view is
     * inflated.
     */
    public View findViewById(int id) {
        if (rootView != null)
            return rootView.findViewById(id);
        return null;
    }

    public SelectFragmentEventListener getFragmentEventListener() {
        return fragmentEventListener;
    }

    public void setFragmentEventListener(SelectFragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    /**
     * Incoming events are not handled here but passed to the host activity through notifyActivity;
     * subclasses override this to act on them first.
     */
    @Override
    public boolean onFragmentEvent(SelectFragmentEvent event) {

        return notifyActivity(event);
    }

    /**
     * Returns false when the host is not an AbstSelectActivity, which includes a detached fragment
     * whose getActivity is null.
     */
    protected boolean notifyActivity(SelectFragmentEvent event) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AbstSelectActivity)
            return ((AbstSelectActivity)activity).onFragmentEvent(event);
        else
            return false;
    }

    public void sendFragmentEvent(int eventType) {
        sendFragmentEvent(eventType, null);
    }

    /**
     * Does nothing when no listener is set, so events sent before setFragmentEventListener or
     * after onDestroy are dropped. The event names this fragment as its source.
     */
    public void sendFragmentEvent(int eventType, Intent intent) {
        if (getFragmentEventListener() != null) {
            SelectFragmentEvent event = new SelectFragmentEvent(this, eventType, intent);
            getFragmentEventListener().onFragmentEvent(event);
        }
    }

    /**
     * Wraps one int extra in a new Intent. For example, key "pos" with value 3 yields an event
     * whose intent carries pos=3; sendStrFragmentEvent does the same with a string.
     */
    public void sendIntFragmentEvent(int eventType, String key, int value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        sendFragmentEvent(eventType, intent);
    }

    public void sendStrFragmentEvent(int eventType, String key, String value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        sendFragmentEvent(eventType, intent);
    }

    /**
     * Passes the result on to whichever child fragment sits in fragment_container in the child
     * manager, so nested screens see results too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Fragment fragment = this.findFragmentById(R.id.fragment_container);
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the dialog under the given tag through the child fragment manager. Failures, such as
     * the IllegalStateException that show raises once state has been saved, are logged as warnings
     * and swallowed, so callers never see them.
     */
    public void showDialog(DialogFragment dialogFragment, String tag) {
        FragmentTransaction trans = beginTrans();

        Fragment dialog = findFragmentByTag(tag);
        if (dialog != null) {
            trans.remove(dialog);
        }
        trans.addToBackStack(null);

        try {
            dialogFragment.show(getManager(), tag);
        }
        catch (final IllegalStateException e) {
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
        }
        catch (final Throwable e) {
            Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
        }
    }

    /**
     * Uses the shared error string as the title. The other showErrorDialog overloads likewise
     * default the title to R.string.error and the tag to "error_dialog" when those are omitted.
     */
    public void showErrorDialog(int messageId, String tag) {
        this.showErrorDialog(R.string.error, messageId, tag);
    }

    public void showErrorDialog(int titleId, int messageId, String tag) {
        showOkDialog(titleId, messageId, (AbstDialogFragment.DialogListener<Void>)null, tag);
    }

    public void showErrorDialog(String title, int messageId, String tag) {
        showOkDialog(title, messageId, (AbstDialogFragment.DialogListener<Void>)null, tag);
    }

    public void showErrorDialog(int titleId, String message, String tag) {
        showOkDialog(titleId, message, null, tag);
    }


    public void showErrorDialog(int messageId, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        showOkDialog(R.string.error, messageId, listener, tag);
    }

    public void showErrorDialog(String message, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        showOkDialog(R.string.error, message, listener, tag);
    }

    /**
     * Shows R.string.error as both title and message under the tag "error_dialog".
     */
    public void showErrorDialog() {
        showErrorDialog(R.string.error, R.string.error, "error_dialog");
    }

    public void showErrorDialog(String message, AbstDialogFragment.DialogListener<Void> listener) {
        showOkDialog(R.string.error, message, listener, "error_dialog");
    }

    public void showErrorDialog(int titleId, String message, AbstDialogFragment.DialogListener<Void> listener) {
        showOkDialog(titleId, message, listener, "error_dialog");
    }

    public void showErrorDialog(int titleId, int messageId, AbstDialogFragment.DialogListener<Void> listener) {
        showOkDialog(titleId, messageId, listener, "error_dialog");
    }

    /**
     * Passes -1 as the title id, the same value the title-less showOkDialog overloads use.
     */
    public void showSuccessDialog(String message, AbstDialogFragment.DialogListener<Void> listener) {
        showOkDialog(-1, message, listener, "success_dialog");
    }

    public void showSuccessDialog(int titleId, String message, AbstDialogFragment.DialogListener<Void> listener) {
        showOkDialog(titleId, message, listener, "success_dialog");
    }

    public void showOkDialog(int messageId, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        showOkDialog(-1, messageId, listener, tag);
    }

    public void showOkDialog(String message, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        showOkDialog(-1, message, listener, tag);
    }

    /**
     * Each showOkDialog variant follows the same steps: build the dialog from title and message,
     * give it a single OK button, attach the listener only when one is given, then show it through
     * showDialog.
     */
    public void showOkDialog(String title, String message, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        SimpleDialogFragment dialog;

        dialog = SimpleDialogFragment.newInstance(title, message);
        dialog.setButtonOk();
        if (listener != null)
            dialog.setDialogListener(listener);

        showDialog(dialog, tag);
    }

    public void showOkDialog(int titleId, String message, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        SimpleDialogFragment dialog;

        dialog = SimpleDialogFragment.newInstance(titleId, message);
        dialog.setButtonOk();
        if (listener != null)
            dialog.setDialogListener(listener);

        showDialog(dialog, tag);
    }

    public void showOkDialog(String title, int messageId, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        SimpleDialogFragment dialog;

        dialog = SimpleDialogFragment.newInstance(title, messageId);
        dialog.setButtonOk();
        if (listener != null)
            dialog.setDialogListener(listener);

        showDialog(dialog, tag);
    }

    public void showOkDialog(int titleId, int messageId, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        SimpleDialogFragment dialog;
        dialog = SimpleDialogFragment.newInstance(titleId, messageId);
        dialog.setButtonOk();
        if (listener != null)
            dialog.setDialogListener(listener);

        showDialog(dialog, tag);
    }

    public void showMessageDialog(int messageId, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        SimpleDialogFragment dialog;

        dialog = SimpleDialogFragment.newInstance(-1, messageId);
        dialog.setButtonNone();

        showDialog(dialog, tag);
    }

    /**
     * getString needs an attached fragment and throws otherwise, so this must not run while the
     * fragment is detached.
     */
    public void setFragmentMenuTitle(int titleId) {
        setFragmentMenuTitle(getString(titleId));
    }

    public void setFragmentMenuTitle(String title) {
        if (menu != null)
            menu.setTitle(title);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden menu gives up its layout space.
     */
    public void setFragmentMenuVisible(boolean isVisible) {
        if (menu != null) {
            if (isVisible) {
                menu.setVisibility(View.VISIBLE);
            }
            else {
                menu.setVisibility(View.GONE);
            }
        }
    }

    public void hideAllMenuItem() {
        if (menu != null) {
            menu.hideAllMenuItem();
        }
    }

    /**
     * The short overloads box their values into the Boolean form and pass null Booleans and -1 ids
     * on unchanged to FragmentMenu.setMenuItem, which decides what they mean. For example,
     * setMenuItemText(id, textId) sends null for both visibility and enabled state and -1 for the
     * icon.
     */
    public void setMenuItemVisible(int id, boolean isVisible) {
        int containerId = getParentContainerId();
        setMenuItem(containerId, id, isVisible, -1, -1);
    }

    public void setMenuItemEnabled(int id, boolean isEnabled) {
        int containerId = getParentContainerId();
        setMenuItem(containerId, id, null, isEnabled, -1, -1);
    }

    public void setMenuItemText(int id, int textId) {
        int containerId = getParentContainerId();
        setMenuItem(containerId, id, null, textId, -1);
    }

    public void setMenuItemIcon(int id, int iconId) {
        int containerId = getParentContainerId();
        setMenuItem(containerId, id, null, -1, iconId);
    }

    public void setMenuItem(int id, boolean isVisible, int textId) {
        int containerId = getParentContainerId();
        setMenuItem(containerId, id, isVisible, textId, -1);
    }

    public void setMenuItem(int id, Boolean isVisible, int textId, int iconId) {
        int containerId = getParentContainerId();
        setMenuItem(containerId, id, isVisible, textId, iconId);
    }

    public void setMenuItem(int id, Boolean isVisible, Boolean isEnabled, int textId, int iconId) {
        int containerId = getParentContainerId();
        setMenuItem(containerId, id, isVisible, isEnabled, textId, iconId);
    }

    public void setMenuItem(int containerId, int id, Boolean isVisible, int textId, int iconId) {
        setMenuItem(containerId, id, isVisible, null, textId, iconId);
    }

    /**
     * Every setMenuItem overload ends here; nothing happens when the menu was never found.
     */
    public void setMenuItem(int containerId, int id, Boolean isVisible, Boolean isEnabled, int textId, int iconId) {
        if (menu != null) {
            menu.setMenuItem(id, isVisible, isEnabled, textId, iconId);
        }
    }

}
