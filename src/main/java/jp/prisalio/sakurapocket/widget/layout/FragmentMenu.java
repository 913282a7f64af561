/*
 * Drives a menu bar whose items are TextView children looked up by the ids in menuItemIds.
 * initMenu wires every item it finds to this click listener and hides it. Callers then show,
 * enable, relabel or restyle single items through the setMenuItem overloads, each of which reaches
 * the five-argument form. Clicks on items and on the title are passed to the OptionsItemListener
 * together with this menu.
 */
package jp.prisalio.sakurapocket.widget.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.event.OptionsItemListener;
import jp.prisalio.sakurapocket.widget.layout.base.AbstMenu;

public class FragmentMenu extends AbstMenu implements View.OnClickListener {

    /**
     * Ids this menu manages. initMenu and hideAllMenuItem act only on these, while setMenuItem
     * accepts any id found in the view tree.
     */
    static protected int[] menuItemIds = {
        R.id.action_go_parent,
        R.id.action_up_separator,
        R.id.action_down_separator,
        R.id.action_left_separator,
        R.id.action_right_separator,
        R.id.action_menu,
        R.id.action_reload,
        R.id.action_exec,
        R.id.action_back,
        R.id.action_clear,
        R.id.action_cancel,
        R.id.action_edit_left,
        R.id.action_edit_right,
        R.id.action_complete_select,
        R.id.action_publish,
        R.id.action_open, 
        R.id.action_settings, 
        R.id.action_before, 
        R.id.action_next, 
        R.id.action_sort,
        R.id.action_tile,
        R.id.action_list,
        R.id.newfolder,
    };

    /**
     * May be null, in which case onClick does nothing; onDestroy clears it.
     */
    OptionsItemListener listener;

    public FragmentMenu(Context context) {
        super(context);
        initMenu();
    }

    public FragmentMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMenu();
    }

    public FragmentMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMenu();
    }

    public OptionsItemListener getListener() {
        return listener;
    }

    public void setListener(OptionsItemListener listener) {
        this.listener = listener;
    }

    public void init() {
        initMenu();
    }
    
    public void onDestroy() {
        listener = null;
    }
    
    /**
     * Ids with no matching view are skipped; init() repeats the pass and picks up items that exist
     * by then.
     */
    protected void initMenu() {
        for (int i = 0; i < menuItemIds.length; i++) {
            TextView menuItem = (TextView)findViewById(menuItemIds[i]);
            if (menuItem != null) {
                menuItem.setOnClickListener(this);
                menuItem.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Requires a TextView with id menu_title; its clicks go to the listener the same way as item
     * clicks.
     */
    public void setTitle(int resId) {
        TextView menuTitle = (TextView)findViewById(R.id.menu_title);
        menuTitle.setOnClickListener(this);
        menuTitle.setText(resId);
    }

    public void setTitle(String title) {
        TextView menuTitle = (TextView)findViewById(R.id.menu_title);
        menuTitle.setOnClickListener(this);
        menuTitle.setText(title);
    }

    /**
     * Goes through setMenuItemVisible, so ids without a TextView are ignored.
     */
    public void hideAllMenuItem() {
        for (int i = 0; i < menuItemIds.length; i++) {
            setMenuItemVisible(menuItemIds[i], false);
        }
    }

    /**
     * The -1 leaves the background untouched; see the five-argument setMenuItem.
     */
    public void setMenuItemTitle(int id, int resId) {
        setMenuItem(id, resId, -1);
    }

    public void setMenuItemIcon(int id, int resId) {
        setMenuItem(id, -1, resId);
    }

    public void setMenuItem(int id, int resId1, int resId2) {
        setMenuItem(id, null, null, resId1, resId2);
    }

    public void setMenuItemVisible(int id, boolean visible) {
        setMenuItem(id, visible, null);
    }

    public void setMenuItemEnabled(int id, boolean enabled) {
        setMenuItem(id, null, enabled);
    }

    /**
     * A null for visible or enabled leaves that state as it is.
     */
    public void setMenuItem(int id, Boolean visible, Boolean enabled) {
        setMenuItem(id, visible, enabled, -1, -1);
    }

    /**
     * resId1 sets the text and resId2 the background. A positive id applies that resource, 0
     * clears it (empty text or no background), and a negative value such as -1 leaves it
     * unchanged. Unknown ids and views that are not TextViews are ignored.
     */
    public void setMenuItem(int id, Boolean visible, Boolean enabled, int resId1, int resId2) {
        TextView menuItem = findMenuItem(id);
        if (menuItem != null) {
            if (visible != null) {
                if (visible == true) {
                    menuItem.setVisibility(View.VISIBLE);
                } else {
                    menuItem.setVisibility(View.GONE);
                }
            }
            if (enabled != null) {
                menuItem.setEnabled(enabled);
            }
            if (resId1 > 0) {
                menuItem.setText(resId1);
            } else if (resId1 == 0) {
                menuItem.setText("");    
            }
            if (resId2 > 0) {
                menuItem.setBackgroundResource(resId2);
            } else if (resId2 == 0) {
                menuItem.setBackgroundResource(0);
            }
        }
    }
    
    /**
     * Returns null when the id is absent or the view is not a TextView.
     */
    public TextView findMenuItem(int id) {
        View menuItemView = findViewById(id);
        TextView menuItem = (menuItemView instanceof TextView) ? (TextView)menuItemView: null;
        return menuItem;
    }
    
    /**
     * target is the clicked item or title, so the listener can tell them apart by view id.
     */
    @Override
    public void onClick(View target) {
        if (listener != null) {
            listener.onFragmentMenuItemSelected(this, target);
        }
    }
}
