package jp.prisalio.sakurapocket.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.event.FragmentEventListener;
import jp.prisalio.sakurapocket.fragment.event.OnBackPressedListener;
import jp.prisalio.sakurapocket.fragment.event.OptionsItemListener;
import jp.prisalio.sakurapocket.receiver.event.BroadcastListener;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * Base of every screen fragment outside the select flow. It inflates getLayoutId() into rootView,
 * binds the FragmentMenu bar (R.id.menu), keeps a child FragmentManager whose R.id.fragment_container
 * holds the nested screens, and passes FragmentEvents to its listener or the hosting AbstActivity.
 */
public abstract class AbstFragment extends Fragment
        implements AppConstants, FragmentEventListener, BroadcastListener, OnBackPressedListener, OptionsItemListener,
                View.OnTouchListener {
    /**
     * Set only after inflation. Until then findViewById returns null and the menu helpers do
     * nothing.
     */
    protected View rootView;
    /**
     * The child manager. It is set in onCreateView, or lazily by getManager when needed before
     * that.
     */
    protected FragmentManager manager;
    /**
     * Id of the pane container (R.id.first_content / R.id.second_content) this screen belongs to.
     * It is the key of the per-pane values in ProselfApp; 0 for a screen hosted directly by an
     * activity.
     */
    protected int parentContainerId;
    protected FragmentMenu menu;
    protected Handler handler;
    /**
     * Holds the application context rather than the activity, so it can outlive the activity. It
     * is filled lazily by initContext.
     */
    public Context context;
    protected FragmentEventListener fragmentEventListener;
    /**
     * Value handed over by LocalManageFragment when the screen is opened by a one-level back step.
     */
    protected boolean localOneBackFlag = false;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them after a
     * configuration change or process restart.
     */
    public AbstFragment() {

    }

    /**
     * The layout resource inflated in onCreateView; an id that does not resolve makes inflation
     * throw.
     */
    public abstract int getLayoutId();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate and set to null in onDestroy. Posting to it is valid only between
        // those two callbacks.
        handler = new Handler();
        // A restored fragment gets back the container id written in onSaveInstanceState, unless a
        // caller has already set one.
        if (parentContainerId == 0 && savedInstanceState != null) {
            parentContainerId = savedInstanceState.getInt(KEY_PARENT_CONTAINER_ID, 0);
        }
    }

    @Override
    public void onBroadcast(Intent intent, String action) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment framework attaches
        // the returned view to the container itself.
        View view = inflater.inflate(getLayoutId(), container, false);

        // This runs here and again in onResume; whichever call first finds the activity attached
        // fills context.
        initContext();

        manager = getChildFragmentManager();
        rootView = view;
        // The base onTouch returns false, so the touch is not consumed here; subclasses may
        // override it.
        rootView.setOnTouchListener(this);

        // This must run after rootView is assigned, because initFragmentMenu looks up R.id.menu
        // through rootView.
        initFragmentMenu();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This retries the lookup on resume, because getActivity() may have been null at view
        // creation.
        initContext();
    }

    @Override
    public void onDestroyView() {
        // The menu belongs to the destroyed view; a new one is bound when the view is created again.
        if (menu != null) {
            menu.onDestroy();
        }
        // Cleared even when already null, so initFragmentMenu binds the new view's menu instead of
        // keeping the old one.
        menu = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Queued callbacks are removed and the references dropped once the fragment is gone. The
        // handler is null already when AbstManageFragment.onDestroyView has run this.
        if (handler != null) {
            // A null token removes every pending callback and message, not just matching ones.
            handler.removeCallbacksAndMessages(null);
        }
        handler = null;
        fragmentEventListener = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A 0 id is stored too; onCreate then reads 0, which is the same as unset.
        outState.putInt(KEY_PARENT_CONTAINER_ID, getParentContainerId());

        super.onSaveInstanceState(outState);
    }

    /**
     * This is idempotent: once context is non-null it is never replaced. It stays null while the
     * fragment has no activity.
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
     * The menu is bound at most once per view, and only if the layout has a FragmentMenu with id
     * menu. Every call still hides all items, so later calls reset the menu to the empty state.
     */
    public void initFragmentMenu() {
        if (menu == null) {
            View view = findViewById(R.id.menu);
            if (view != null && view instanceof FragmentMenu) {
                menu = (FragmentMenu)view;
                menu.init();
                menu.setListener(this);
            }
        }

        if (menu != null) {
            menu.hideAllMenuItem();
        }
        // The separator items of a pane's screen follow the page shown, not only page changes.
        if (getActivity() instanceof ScrollActivity) {
            ((ScrollActivity) getActivity()).getScrollLayout().initSeparaterControl();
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

    /**
     * Key events of the activity are offered here first; returning false leaves them to the
     * activity.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Moves the focus to the root view, so an input field or a pressed menu item does not keep it.
     */
    public void requestFocus() {
        if (rootView != null) {
            // In touch mode a view can take focus only if it is focusable in touch mode, so this
            // is set first.
            rootView.setFocusableInTouchMode(true);
            rootView.requestFocus();
        }
    }

    public Handler getHandler() {
        return handler;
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

    public void setLocalOneBackFlag(boolean localOneBackFlag) {
        this.localOneBackFlag = localOneBackFlag;
    }

    /**
     * Returns true when the child manager holds entries. canDestroy uses this, so a fragment with
     * nested screens is not closed by back.
     */
    public boolean hasBackStack() {
        FragmentManager manager = getManager();
        // Only this fragment's child back stack is counted, not the activity's.
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Unlike hasBackStack, this assumes a manager exists and does not check for null.
     */
    public int getBackStackCount() {
        return getManager().getBackStackEntryCount();
    }

    public void popBackStack() {
        // Pops synchronously, so the child fragments have changed by the time this returns.
        getManager().popBackStackImmediate();
    }

    public boolean canDestroy() {
        // True only when the child back stack is empty; a null manager also counts as empty.
        return !hasBackStack();
    }

    /**
     * The child manager is fetched lazily, so back-stack helpers still work before a view has been
     * created.
     */
    public FragmentManager getManager() {
        if (manager == null) {
            manager = getChildFragmentManager();
        }
        return manager;
    }

    public FragmentTransaction beginTrans() {
        // Every transaction helper here works on the child manager, never on the activity's.
        return getManager().beginTransaction();
    }

    public Fragment findFragmentById(int fragmentId) {
        // Looks only in the child manager, so fragments held by the activity's own manager are not
        // found.
        return getManager().findFragmentById(fragmentId);

    }

    public Fragment findFragmentByTag(String fragmentTag) {
        return getManager().findFragmentByTag(fragmentTag);

    }

    public View findViewById(int id) {
        if (rootView != null)
            return rootView.findViewById(id);
        return null;
    }

    /**
     * 指定したフラグメントを子コンテナー(R.id.fragment_container)上でアクティブ化します。
     */
    public void startFragment(AbstFragment fragment) {
        startFragment(fragment, true);
    }

    /**
     * Same rule as AbstActivity.startFragment: into an empty container the fragment is only added;
     * otherwise it replaces the shown one, and with addToBackStack the replaced one can be
     * returned to by popBackStack. The transaction is executed before this returns, unless it is
     * started while the manager runs another one (from a fragment's onCreateView); then it runs
     * right after that one.
     */
    public void startFragment(AbstFragment fragment, boolean addToBackStack) {
        FragmentTransaction trans = beginTrans();
        // The container is checked on this fragment's child manager, not the activity's.
        if (findFragmentById(R.id.fragment_container) == null) {
            trans.add(R.id.fragment_container, fragment);
        }
        else {
            trans.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                // The open transition and the back-stack entry are added only on replace; a plain
                // add is neither stacked nor animated.
                trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The entry name is the depth before this entry: "0" for the first stacked screen,
                // "1" for the next.
                trans.addToBackStack(Integer.toString(getBackStackCount()));
            }
        }
        // This uses commit, not commitAllowingStateLoss, so after the state is saved it throws
        // IllegalStateException.
        trans.commit();
        try {
            getManager().executePendingTransactions();
        } catch (IllegalStateException e) {
            // already executing transactions
        }
    }

    public FragmentEventListener getFragmentEventListener() {
        return fragmentEventListener;
    }

    public void setFragmentEventListener(FragmentEventListener fragmentEventListener) {
        this.fragmentEventListener = fragmentEventListener;
    }

    @Override
    public boolean onFragmentEvent(FragmentEvent event) {

        // Events from child fragments are forwarded to the hosting activity. The result is false
        // when the host is not an AbstActivity.
        return notifyActivity(event);
    }

    protected boolean notifyActivity(FragmentEvent event) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AbstActivity)
            return ((AbstActivity)activity).onFragmentEvent(event);
        else
            return false;
    }

    /**
     * This is the two-argument form with no Intent, so the event carries no extras.
     */
    public void sendFragmentEvent(int eventType) {
        sendFragmentEvent(eventType, null);
    }

    /**
     * With no listener set, the event is silently dropped.
     */
    public void sendFragmentEvent(int eventType, Intent intent) {
        if (getFragmentEventListener() != null) {
            // This fragment is the event source, so the listener can tell which screen sent it.
            FragmentEvent event = new FragmentEvent(this, eventType, intent);
            getFragmentEventListener().onFragmentEvent(event);
        }
    }

    /**
     * The value is wrapped in a bare Intent only to carry it as an extra. The receiver reads it
     * back with the same key.
     */
    public void sendIntFragmentEvent(int eventType, String key, int value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        sendFragmentEvent(eventType, intent);
    }

    /**
     * A null value is still put under the key.
     */
    public void sendStrFragmentEvent(int eventType, String key, String value) {
        Intent intent = new Intent();
        intent.putExtra(key, value);
        sendFragmentEvent(eventType, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are passed on only to the child in R.id.fragment_container. Other children do
        // not receive them.
        if (isAdded()) {
            Fragment fragment = this.findFragmentById(R.id.fragment_container);
            if (fragment != null)
                fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any fragment already registered under the tag is removed from the transaction first. The
     * transaction itself is never committed, though, because the dialog's show() starts and
     * commits its own transaction. Called off the main thread (dialog handlers building transfer
     * lists do so), the dialog is shown from the main thread instead.
     */
    public void showDialog(final DialogFragment dialogFragment, final String tag) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // A new main-looper Handler reposts the same call; on the main thread it takes the
            // normal path below.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showDialog(dialogFragment, tag);
                }
            });
            // Nothing else runs on the calling thread.
            return;
        }

        // show() throws IllegalStateException after the state has been saved or once the fragment
        // is detached. Failures are logged and the dialog is skipped instead of crashing.
        try {
            FragmentTransaction trans = beginTrans();

            Fragment dialog = findFragmentByTag(tag);
            if (dialog != null) {
                trans.remove(dialog);
            }
            trans.addToBackStack(null);

            // show() is given the child manager, so the dialog becomes a child of this fragment.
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
     * Both title-id forms pass a null listener, so the dialog gets no listener set.
     */
    public void showErrorDialog(int titleId, int messageId, String tag) {
        showOkDialog(titleId, messageId, (AbstDialogFragment.DialogListener<Void>)null, tag);
    }

    public void showErrorDialog(int titleId, String message, String tag) {
        showOkDialog(titleId, message, null, tag);
    }

    /**
     * The title is always R.string.error here.
     */
    public void showErrorDialog(int messageId, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        showOkDialog(R.string.error, messageId, listener, tag);
    }

    public void showErrorDialog(String message, AbstDialogFragment.DialogListener<Void> listener) {
        // All error dialogs shown this way share TAG_ERROR_DIALOG.
        showOkDialog(R.string.error, message, listener, TAG_ERROR_DIALOG);
    }

    public void showSuccessDialog(String message, AbstDialogFragment.DialogListener<Void> listener) {
        // A title id of -1 is passed when no title resource is given; the dialog then has no
        // title.
        showOkDialog(-1, message, listener, TAG_SUCCESS_DIALOG);
    }

    public void showOkDialog(int titleId, String message, AbstDialogFragment.DialogListener<Void> listener, String tag) {
        SimpleDialogFragment dialog;

        dialog = SimpleDialogFragment.newInstance(titleId, message);
        // Each form shows a single OK button.
        dialog.setButtonOk();
        // A null listener is not set on the dialog.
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

    public void setFragmentMenuTitle(int titleId) {
        // getString needs the fragment to be attached; called after detaching, it throws
        // IllegalStateException.
        setFragmentMenuTitle(getString(titleId));
    }

    public void setFragmentMenuTitle(String title) {
        // This does nothing while no menu is bound: before the view exists, after it is destroyed,
        // or when the layout has no menu.
        if (menu != null)
            menu.setTitle(title);
    }

    public void setFragmentMenuVisible(boolean isVisible) {
        if (menu != null) {
            if (isVisible) {
                menu.setVisibility(View.VISIBLE);
            }
            else {
                // GONE also frees the bar's layout space, unlike INVISIBLE.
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
     * Every setMenuItem form resolves to the 5-argument version. A null Boolean or -1 id means
     * that attribute is left as it is.
     */
    public void setMenuItemVisible(int id, boolean isVisible) {
        // The boolean is boxed, so visibility is set while the enabled state, text and icon stay
        // unchanged.
        setMenuItem(id, isVisible, null, -1, -1);
    }

    public void setMenuItemEnabled(int id, boolean isEnabled) {
        setMenuItem(id, null, isEnabled, -1, -1);
    }

    public void setMenuItemText(int id, int textId) {
        setMenuItem(id, null, null, textId, -1);
    }

    public void setMenuItemIcon(int id, int iconId) {
        setMenuItem(id, null, null, -1, iconId);
    }

    /**
     * Sets visibility and text; the enabled state and icon stay as they are.
     */
    public void setMenuItem(int id, boolean isVisible, int textId) {
        setMenuItem(id, isVisible, null, textId, -1);
    }

    public void setMenuItem(int id, Boolean isVisible, int textId, int iconId) {
        setMenuItem(id, isVisible, null, textId, iconId);
    }

    public void setMenuItem(int id, Boolean isVisible, Boolean isEnabled, int textId, int iconId) {
        if (menu != null) {
            // Ignored while no menu is bound.
            menu.setMenuItem(id, isVisible, isEnabled, textId, iconId);
        }
    }

}
