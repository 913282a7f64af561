package jp.prisalio.sakurapocket.widget.event;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.DrawerMenuAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.MenuResource;

/**
 * File-operation menu of a screen, shown as a popup list of DrawerMenuType entries. Which entries
 * appear is decided by the current DrawerMenuAdapter (DrawerMenuAdapter for server files,
 * LocalDrawerMenuAdapter for local files, WebViewDrawerMenuAdapter for previews) from the
 * selected rows and the server flags given through setPermissionMap / setWritable. A tap is
 * reported to the OnDrawerMenuItemClickListener with the rows the menu was opened for.
 * <ul>
 * <li>file menu (showFileMenuPopup, open, toggle): actions for the given rows, centred over the
 * screen;</li>
 * <li>server menu (showServerMenuPopup): the general menu (settings, new folder, select, ...),
 * below the anchor; the listener gets a list holding one MenuResource.</li>
 * </ul>
 */
public class DrawerMenu {

    /**
     * ドロワーメニューの項目が選択されたことを通知するリスナー
     */
    public interface OnDrawerMenuItemClickListener {
        /**
         * @param selectedItems メニューを開いた対象の行(サーバーメニューの場合はMenuResource一件)
         * @param type          選択されたメニューの種類
         */
        void onDrawerMenuItemClick(ArrayList<IRowItem> selectedItems, DrawerMenuType type);
    }

    /** Header of the permission map: the folder accepts writes ("1"). */
    private static final String KEY_WRITABLE = "X-NG-CHECK-WRITABLE";
    /** Header of the permission map: web publication is allowed ("1"). */
    private static final String KEY_PUBLICWEB_ENABLE = "X-NG-Publicweb-Enable";
    /** Header of the permission map: the read-only function is available ("1"). */
    private static final String KEY_READONLY_ENABLE = "X-NG-Readonly-Enable";
    /**
     * Names listed in X-NG-Proself-Enable are put into the map with "1"; those starting with
     * these letters switch on web publication (w...) and delivery folders (u...) system-wide.
     */
    private static final String PREFIX_SYSTEM_PUBLICWEB = "w";
    private static final String PREFIX_SYSTEM_DELIVERY = "u";

    private View rootView;
    private Context context;
    private Activity activity;
    /** Whether the general menu offers SELECT (false for the thumbnail view). */
    private boolean selectable;

    private DrawerMenuAdapter drawerAdapter;
    private OnDrawerMenuItemClickListener listener;

    private PopupWindow popupWindow;
    private ArrayList<IRowItem> selectedItems;

    /** Server flags, kept so that a new adapter gets them too. */
    private boolean writable = false;
    private HashMap<String, String> permissionMap;

    public DrawerMenu(View rootView, Context context, Activity activity) {
        this(rootView, context, activity, true);
    }

    /**
     * @param rootView   root view of the screen; the file menu is centred over it
     * @param context    context for the popup and its views
     * @param activity   activity the default DrawerMenuAdapter is made with
     * @param selectable false hides the SELECT entry of the general menu
     */
    public DrawerMenu(View rootView, Context context, Activity activity, boolean selectable) {
        this.rootView = rootView;
        this.context = context;
        this.activity = activity;
        this.selectable = selectable;
        // The adapter prefers the activity as its context. Going through setDrawerAdapter applies
        // the SELECT setting at once; the server flags are still at their defaults here.
        setDrawerAdapter(new DrawerMenuAdapter(activity != null ? activity : context));
    }

    public void setListener(OnDrawerMenuItemClickListener listener) {
        this.listener = listener;
    }

    public DrawerMenuAdapter getDrawerAdapter() {
        return drawerAdapter;
    }

    /**
     * Replaces the adapter (the old one is released). The new one gets the SELECT setting and the
     * server flags known so far.
     */
    public void setDrawerAdapter(DrawerMenuAdapter adapter) {
        // Closing first keeps an open popup from showing an adapter that is about to be released.
        close();
        // Setting the same adapter again must not release the adapter that stays in use.
        if (drawerAdapter != null && drawerAdapter != adapter) {
            drawerAdapter.onDestroy();
        }
        drawerAdapter = adapter;
        if (drawerAdapter != null) {
            drawerAdapter.setSelect(selectable);
            applyFlags();
        }
    }

    /**
     * Takes the server flags from the permission map of a folder listing
     * (GetResourceListTask.getPermissionMap): writable, web publication, read-only function and
     * the system-wide publication / delivery switches.
     */
    public void setPermissionMap(HashMap<String, String> permissionMap) {
        this.permissionMap = permissionMap;
        // A null map leaves writable as it was, for example from setWritable. applyFlags then
        // skips the map-based flags, so the adapter keeps its earlier publication and read-only
        // values.
        if (permissionMap != null) {
            // A missing key, or any value other than "1", means not writable.
            writable = "1".equals(permissionMap.get(KEY_WRITABLE));
        }
        applyFlags();
    }

    /**
     * Write permission of the shown folder (local files).
     */
    public void setWritable(boolean writable) {
        this.writable = writable;
        applyFlags();
    }

    private void applyFlags() {
        if (drawerAdapter == null) {
            return;
        }
        // All flags are set before initMenuList, so the rebuilt list reflects them.
        drawerAdapter.setWritable(writable);
        if (permissionMap != null) {
            drawerAdapter.setPublicwebEnable("1".equals(permissionMap.get(KEY_PUBLICWEB_ENABLE)));
            drawerAdapter.setReadonlyEnable("1".equals(permissionMap.get(KEY_READONLY_ENABLE)));
            drawerAdapter.setSystemPublicwebEnable(hasEnabledName(PREFIX_SYSTEM_PUBLICWEB));
            drawerAdapter.setSystemDeliveryEnable(hasEnabledName(PREFIX_SYSTEM_DELIVERY));
        }
        // The list is rebuilt even without a map, so setWritable alone takes effect.
        drawerAdapter.initMenuList();
    }

    /**
     * True when the map holds a name from X-NG-Proself-Enable (lower case, unlike the X-NG-
     * header keys) that starts with prefix and is set to "1".
     */
    private boolean hasEnabledName(String prefix) {
        // Called only from applyFlags after its null check on permissionMap. The prefix test is
        // case-sensitive, so the upper-case X-NG- header keys never match "w" or "u".
        for (Map.Entry<String, String> entry : permissionMap.entrySet()) {
            String key = entry.getKey();
            if (key != null && key.trim().startsWith(prefix) && "1".equals(entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    public boolean isOpen() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /**
     * Opens the file menu for the given rows over the screen.
     */
    public void open(ArrayList<IRowItem> itemList) {
        showFileMenuPopup(rootView, itemList);
    }

    public void close() {
        if (popupWindow != null) {
            if (popupWindow.isShowing()) {
                try {
                    popupWindow.dismiss();
                }
                catch (RuntimeException e) {
                    // The window may already be gone together with its activity.
                }
            }
            // The reference is cleared even when the popup was not showing, so isOpen is false
            // afterwards.
            popupWindow = null;
        }
    }

    public void toggle(ArrayList<IRowItem> itemList) {
        if (isOpen()) {
            close();
        }
        else {
            open(itemList);
        }
    }

    /**
     * Shows the actions the adapter allows for itemList, centred over anchor. Nothing is shown
     * when no action applies.
     */
    public void showFileMenuPopup(View anchor, ArrayList<IRowItem> itemList) {
        // Only one popup exists at a time; popupWindow always refers to the latest one.
        close();
        if (drawerAdapter == null || anchor == null) {
            return;
        }
        // initMenu must come before createPopup, which uses getCount to decide whether anything is
        // shown.
        drawerAdapter.initMenu(itemList);
        PopupWindow popup = createPopup(itemList);
        if (popup != null) {
            popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
        }
    }

    /**
     * Shows the general menu below anchor (the menu button of the screen); without an anchor it is
     * centred over the screen.
     */
    public void showServerMenuPopup(View anchor) {
        close();
        if (drawerAdapter == null) {
            return;
        }
        ArrayList<IRowItem> itemList = new ArrayList<IRowItem>();
        // The general menu is built for one MenuResource, and that list is what the listener
        // receives.
        itemList.add(new MenuResource());
        drawerAdapter.initMenu(itemList);
        PopupWindow popup = createPopup(itemList);
        if (popup != null) {
            if (anchor != null) {
                // The 20 is a pixel offset below the anchor, not dp.
                popup.showAsDropDown(anchor, 0, 20);
            }
            else if (rootView != null) {
                popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
            }
            else {
                // With nowhere to show it, the built popup is dropped so isOpen stays false.
                popupWindow = null;
            }
        }
    }

    /**
     * Builds the popup list (layout view_sort_popup, list R.id.drawer_menu) on the current
     * adapter; returns null when the adapter has no entry.
     */
    private PopupWindow createPopup(final ArrayList<IRowItem> itemList) {
        // A null context, as after onDestroy, also shows nothing. Callers have already checked
        // drawerAdapter for null.
        if (context == null || drawerAdapter.getCount() == 0) {
            return null;
        }
        // selectedItems is set only when a popup is built, so a click reports the rows of the
        // popup it came from.
        selectedItems = itemList;

        LayoutInflater inflater = LayoutInflater.from(activity != null ? activity : context);
        View layout = inflater.inflate(R.layout.view_sort_popup, null);
        ListView listView = (ListView) layout.findViewById(R.id.drawer_menu);
        listView.setAdapter(drawerAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onMenuItemClick(position);
            }
        });

        PopupWindow popup = new PopupWindow(activity != null ? activity : context);
        popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setContentView(layout);
        popup.setOutsideTouchable(true);
        // Together with setOutsideTouchable, a touch outside the popup or the back key dismisses
        // it.
        popup.setFocusable(true);
        popup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popup_bg));
        popupWindow = popup;
        return popup;
    }

    /**
     * The popup is closed before the listener runs, so the listener may open another one.
     */
    private void onMenuItemClick(int position) {
        // The item and the rows are read before close and the listener. A listener that opens
        // another popup replaces selectedItems.
        Object item = drawerAdapter != null ? drawerAdapter.getItem(position) : null;
        ArrayList<IRowItem> items = selectedItems;
        close();
        // Any item other than a DrawerMenuItem is ignored.
        if (item instanceof DrawerMenuAdapter.DrawerMenuItem && listener != null) {
            listener.onDrawerMenuItemClick(items, ((DrawerMenuAdapter.DrawerMenuItem) item).getType());
        }
    }

    /**
     * Closes the popup and releases the adapter, the views and the listener.
     */
    public void onDestroy() {
        // Afterwards the show methods return without showing anything. Even with a new adapter,
        // createPopup returns null because context is null.
        close();
        if (drawerAdapter != null) {
            drawerAdapter.onDestroy();
        }
        drawerAdapter = null;
        listener = null;
        selectedItems = null;
        permissionMap = null;
        rootView = null;
        context = null;
        activity = null;
    }
}
