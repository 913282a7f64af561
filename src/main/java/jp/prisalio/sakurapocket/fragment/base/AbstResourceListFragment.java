/*
 * Base for fragments that list folder contents: it builds the list screen, the drawer and sort
 * popups, and the edit-mode delete bar, and it leaves loading, adapter creation and file
 * operations to subclasses. onCreateView creates the drawer and the two lists, then calls
 * initParams and resetList so that createAdapter's adapter is bound to resourceList. onResume
 * stores the path in the application, re-runs initParams, and reloads through a runnable posted to
 * the handler that calls the abstract getResourceList; the subclass later calls
 * enableReloadButton. Copy and move start by packing the paths and credentials into an Intent and
 * opening a selection dialog after a 500 ms delay, with the chosen mode kept in the static mode
 * field.
 */
package jp.prisalio.sakurapocket.fragment.base;

import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_DATE_ASC;
import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_DATE_DESC;
import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_KIND_ASC;
import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_KIND_DESC;
import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_NAME_ASC;
import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_NAME_DESC;
import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_SIZE_ASC;
import static jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder.SORT_BY_SIZE_DESC;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.adapter.DestinationListAdapter;
import jp.prisalio.sakurapocket.adapter.DrawerMenuAdapter;
import jp.prisalio.sakurapocket.adapter.LocalDrawerMenuAdapter;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceFolderListAdapter;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.SortMenuAdapter;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.adapter.row.event.MenuIconClickListener;
import jp.prisalio.sakurapocket.adapter.row.event.SortItemClickListener;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.dialog.ResourceNameInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.DeleteConfirmDialogHandler;
import jp.prisalio.sakurapocket.fragment.dialog.event.NewResourceNameInputDialogHandler;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.local.LocalResourceListFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceThumbnailListFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.select.fragment.SelectLocalResourceListFragment;
import jp.prisalio.sakurapocket.select.fragment.SelectResourceListFragment;
import jp.prisalio.sakurapocket.util.sort.SortUtils.SortOrder;
import jp.prisalio.sakurapocket.widget.event.DrawerMenu;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * Serves as its own listener for sort rows, row menu icons, drawer menu items and the delete
 * button, so every callback lands back in this class.
 */
public abstract class AbstResourceListFragment extends AbstEditModeFragment implements SortItemClickListener, MenuIconClickListener, DrawerMenu.OnDrawerMenuItemClickListener, View.OnClickListener {
	/**
	 * Static, so one value is shared by every instance; startDestinationSelect and
	 * startRestoreCopyOrMove set it to the chosen mode (1 for copy, 2 for move).
	 */
	public static int mode = 0;

	/**
	 * Read from the "top" argument or saved state, written back in onSaveInstanceState, and passed
	 * to each new adapter in resetList.
	 */
	protected boolean top = false;
	/**
	 * Set in onResume when updateList has already been queued, so resumeUpdateList does not queue
	 * a second load; it is cleared again at the end of every onResume.
	 */
	protected boolean updateFlag = false;

	private boolean selectMode;
	/**
	 * Gates edit mode: isEditMode reports true only when this flag and the superclass flag are
	 * both true.
	 */
	private boolean writable;

	/**
	 * These three fields are filled only by saveSelectInfo and are replayed by
	 * startRestoreCopyOrMove.
	 */
	protected int selectIntMode;
	protected String selectPath;
	protected String selectSrcPath;

	/**
	 * Created in onCreateView before resetList hands it to the adapter; cleared and nulled in
	 * onDestroyView.
	 */
	protected ArrayList<IResource> resourceList;
	protected ArrayList<IRowItem> selectedItemList;

	protected AbstResourceListAdapter adapter;

	protected DrawerMenu drawerMenu;

	/**
	 * Stays null until setSortOrder or onSortItemClick runs; resetList passes it to
	 * adapter.setResourceList.
	 */
	private SortOrder sortOrder;

	/**
	 * Rebuilt each time the sort popup opens.
	 */
	public ListView sortMenuView;
	/**
	 * Kept so that onItemClick can dismiss the popup once a sort row is chosen.
	 */
	private PopupWindow sortPopupWindow;

	public String getSelectPath() {
		return selectPath;
	}

	public String getSelectSrcPath() {
		return selectSrcPath;
	}

	public int getSelectIntMode() {
		return selectIntMode;
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_resource_list;
	}

    @Override
    protected int getEditMenuItemId() {
        return R.id.action_edit_right;
    }

    @Override
    public boolean isEditMenuVisible() {
        return true;
    }

    public boolean isSelectMode() {
		return selectMode;
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
	}

	public SortOrder getSortOrder() {
		return sortOrder;
	}

    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isTop() {
		return top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

    public boolean isWritable() {
        return writable;
    }

    public void setWritable(boolean writable) {
        this.writable = writable;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments take priority: if they exist but lack "top", getBoolean gives false and the
		// saved state is not consulted.
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			top = bundle.getBoolean("top");
		} else if (savedInstanceState != null) {
			top = savedInstanceState.getBoolean("top");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = super.onCreateView(inflater, container, savedInstanceState);

		// The thumbnail fragment builds its drawer with an extra false argument; all other
		// subclasses use the three-argument form.
		if (this instanceof RepositoryResourceThumbnailListFragment)
			drawerMenu = new DrawerMenu(root, getActivity(), getActivity(), false);
		else
			drawerMenu = new DrawerMenu(root, getActivity(), getActivity());
		drawerMenu.setListener(this);

		// Both lists must exist before resetList runs, because the adapter receives resourceList
		// directly.
		resourceList = new ArrayList<>();
		selectedItemList = new ArrayList<>();

		findViewById(android.R.id.list);

		FragmentActivity activity = getActivity();
		if (activity != null) {
			// リストを作成（セットアップ）する。
			initParams(activity);
			resetList();
			initDeleteButton();
            // authCount is compared with RepositoryManageFragment.lastAuthCout in onResume to
            // decide whether the repository-only checks run.
            if (this instanceof RepositoryResourceListFragment) {
                RepositoryManageFragment.authCount++;
            }
		}

		return root;
	}
	
	private void initDeleteButton() {
		TextView deleteButton = (TextView) rootView.findViewById(R.id.select_delete);
		if (deleteButton != null) {
			// Clicks come back to onClick, which treats them like a DELETE chosen from the drawer.
			deleteButton.setOnClickListener(this);
		}
	}
	
	private void toggleSelectDeleteView() {
		LinearLayout view = (LinearLayout) rootView.findViewById(R.id.select_delete_layout);
		if (view != null) {
			// The bar is shown only when isEditMode is true, which also requires writable.
			if (isEditMode()) {
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.select_delete) {
			ArrayList<IRowItem> itemList = adapter.getCheckedItemList();
			DrawerMenuType menuType = DrawerMenuType.DELETE;
			// An empty checked list does nothing, which keeps showDeleteConfirmDialog from
			// reaching itemList.get(0) with no items.
			if (itemList.size() > 0) {		
				onDrawerMenuItemClick(itemList, menuType);	
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Lists are cleared and nulled, and the adapter and drawer are released before
		// super.onDestroyView, so no view references outlive the view.
		if (resourceList != null)
			resourceList.clear();
		resourceList = null;

		if (selectedItemList != null)
			selectedItemList.clear();
		selectedItemList = null;

		releaseAdapter();

		if (drawerMenu != null)
			drawerMenu.onDestroy();
		drawerMenu = null;

		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("top", top);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		((ProselfApp) getActivity().getApplication()).setPath(getPath());

		String path = getPath();
			// Strips every leading slash and splits on "/"; when the second segment is
			// "sakura_pocket", the text before "/sakura_pocket" becomes the domain. Example:
			// "//box1/sakura_pocket/docs" gives names ["box1","sakura_pocket","docs"] and domain
			// "box1".
			while (path.startsWith("/"))
				path = path.substring(1, path.length());
			String[] names = path.split("/");
			if (names.length >= 2 && names[1].equals("sakura_pocket")) {
					if (path.indexOf("/sakura_pocket") != -1) {
						String domain = path.substring(0, path.indexOf("/sakura_pocket"));
						ProselfApp.setDomain(domain);
				}
			}
			FragmentActivity activity = getActivity();
		if (activity != null) {
			// リストを作成（セットアップ）する。
				initContext();
			// initParams runs again on every resume, not only in onCreateView, so subclass
			// parameters are refreshed before the list loads.
			initParams(activity);

			//初期画面タイトルを設定
			setFragmentMenuTitle();

		    // Runs only for repository list fragments, and only while lastAuthCout equals
		    // authCount.
		    if (this instanceof RepositoryResourceListFragment
    			&& RepositoryManageFragment.lastAuthCout == RepositoryManageFragment.authCount) {
			    // When the preference value is 0 and the path is not under a "sakura_pocket"
			    // folder, an event carrying the current path is sent to the host.
			    if (AppPreferences.getCanMoveUpperFolder(context) == 0 && !isContainDefaultFolder()) {
				    Intent intent = new Intent();
				    intent.putExtra("path", getPath());
				    sendFragmentEvent(536870934, intent);
			    }

			// When emptyFlag is false the load is queued now and updateFlag is set; otherwise a
			// fixed event code is sent 500 ms later and the load falls through to resumeUpdateList
			// below.
			if (!AbstRepositoryListFragment.emptyFlag) {
				updateList();
				updateFlag = true;
			} else {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
							sendFragmentEvent(268435490);
					}
				}, 500);
			}
		}
		// Non-repository fragments, and repository fragments that skipped updateList above, load
		// their data through this call.
		if (!updateFlag)
			resumeUpdateList();
		updateFlag = false;

		// Hands the current list to the subclass right away; the queued getResourceList runs later
		// on the handler.
		setResourceList(resourceList);
		} else {
			// With no activity, the fragment finishes itself with false instead of setting up the
			// screen.
			finishFragment(false);
		}
	}

	@Override
	public void onDestroy() {
		// The list is detached from the view before the adapter is destroyed, and context is
		// nulled so resetList no longer builds a new adapter.
		setListAdapter(null);

		releaseAdapter();

		context = null;
		super.onDestroy();
	}

	@Override
	public void onAuthInfoInput() {
		ProselfApp app = (ProselfApp) getActivity().getApplication();
		// Credentials are stored per parent container id, so each pane keeps its own login, and
		// the list is then reloaded with them.
		app.setRepositoryUser(getParentContainerId(), getUser());
		app.setRepositoryPassword(getParentContainerId(), getPassword());
		updateList();
	}

	@Override
	public void onProxyAuthInfoInput() {
		ProselfApp app = (ProselfApp) getActivity().getApplication();
		// Proxy credentials are stored the same way, keyed by parent container id, before
		// reloading.
		app.setRepositoryProxyUser(getParentContainerId(), getProxyUser());
		app.setRepositoryProxyPassword(getParentContainerId(), getProxyPassword());
		updateList();
	}
	
	/**
	 * Posts to the handler so the load runs after the current work; if getHandler returns null,
	 * nothing is loaded. The reload button stays disabled until enableReloadButton is called.
	 */
	public void updateList() {
		Handler handler = getHandler();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (drawerMenu != null) {
						drawerMenu.close();
					}
					setMenuItemEnabled(R.id.action_reload, false);
					setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh_disable);
					getResourceList();
				}
			});
		}
	}
	
	/**
	 * Counterpart to the disabling in updateList and resumeUpdateList; it is expected to be called
	 * once getResourceList finishes.
	 */
	public void enableReloadButton() {
		setMenuItemEnabled(R.id.action_reload, true);
		setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
	}

	/**
	 * Performs the same steps as updateList and is the path onResume takes when updateFlag is
	 * false.
	 */
	public void resumeUpdateList() {
		Handler handler = getHandler();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (drawerMenu != null) {
						drawerMenu.close();
					}
					setMenuItemEnabled(R.id.action_reload, false);
					setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh_disable);
					getResourceList();
				}
			});
		}
	}

	public void releaseAdapter() {
		if (adapter != null)
			adapter.onDestroy();
		adapter = null;
	}

	protected void resetList() {
		// A new adapter is built only while context is set; otherwise the current adapter,
		// possibly null, is passed to setListAdapter again.
		if (context != null) {
			releaseAdapter();

			adapter = createAdapter();
			adapter.setTop(top);
			adapter.setPath(getPath());
			adapter.setEditMode(isEditMode());
			adapter.setSelectMode(isSelectMode());
			adapter.setSortListener(this);
			adapter.setMenuListener(this);
			// The adapter receives mode flags, listeners and the list with the current sort order;
			// folder flags are then set only for adapter types that have setInDefaultFolder.
			adapter.setResourceList(resourceList, sortOrder);

			if (adapter instanceof RepositoryResourceListAdapter) {
				((RepositoryResourceListAdapter) adapter).setInDefaultFolder(getInDefaultFolder());
			}

			if (this instanceof AbstDestinationSelectFragment) {
				if (adapter instanceof DestinationListAdapter) {
					((DestinationListAdapter) adapter).setInDefaultFolder(getInDefaultFolder());
				}				
			}
			
			// 画像フォルダ
			if (adapter instanceof RepositoryResourceFolderListAdapter) {
				((RepositoryResourceFolderListAdapter) adapter).setInDefaultFolder(getInDefaultFolder());
			}
		}

		setListAdapter(adapter);
	}

	// 共有データルートフォルダ配下か否か判断
	protected boolean isContainDefaultFolder() {
		// Collapses repeated slashes and drops one leading slash, then returns true whenever the
		// second segment is "sakura_pocket" at any depth; "/box1/sakura_pocket/a" gives true.
		String path = getPath();
		while (path.indexOf("//") != -1) {
			path = path.replace("//", "/");
		}
		if (path.startsWith("/"))
			path = path.substring(1, path.length());
		String[] names = path.split("/");
		if (names.length >= 2 && names[1].equals("sakura_pocket"))
			return true;
		return false;
	}

	// 共有データルートフォルダか否か判断
	public boolean getInDefaultFolder() {
		// Same normalisation, but requires exactly two segments: "/box1/sakura_pocket" gives true
		// and "/box1/sakura_pocket/a" gives false. A trailing slash still counts as two, because
		// split drops trailing empty strings.
		String path = getPath();
		while (path.indexOf("//") != -1) {
			path = path.replace("//", "/");
		}
		if (path.startsWith("/"))
			path = path.substring(1, path.length());
		String[] names = path.split("/");
		if (names.length == 2 && names[1].equals("sakura_pocket"))
			return true;
		return false;
	}

	// BOXルートフォルダか否か判断
	public boolean getInTopFolder() {
		// After trimming one leading and one trailing slash, a single segment means the top
		// folder: "/box1/" becomes "box1" and gives true. An empty path splits to one empty
		// element and also gives true.
		String path = getPath();
		while (path.indexOf("//") != -1) {
			path = path.replace("//", "/");
		}
		if (path.startsWith("/"))
			path = path.substring(1, path.length());
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		String[] names = path.split("/");
		if (names.length == 1)
			return true;
		return false;
	}
	
	public ArrayList<String> getResourceNameList() {
		// Returns null, not an empty list, when no adapter exists.
		if (adapter != null)
			return adapter.getResourceNameList();
		return null;
	}

	/**
	 * Called from onResume, from the cancel action and from onMenuIconClick with the current
	 * resourceList.
	 */
	public abstract void setResourceList(ArrayList<IResource> resourceList);

	/**
	 * Runs inside the runnables posted by updateList and resumeUpdateList.
	 */
	public abstract void getResourceList();

	public void clearSelectedResourceList() {
		if (selectedItemList != null)
			selectedItemList.clear();
	}

	public abstract AbstResourceListAdapter createAdapter();

	public void setFragmentMenuTitle() {
		String path = getPath();
		String title = getDisplayName();
		// The display name wins; otherwise the last path segment is used. "/box1/docs" gives
		// "docs". A path of "/" splits to an empty array, so the title stays empty and "(TOP)" is
		// shown.
		if (path != null && !"".equals(path) && (title == null || title.length() == 0)) {
				String[] names = path.split("/");
				if (names.length > 0)
					title = names[names.length - 1];
		}
		setFragmentMenuTitle((title == null || title.length() == 0 || title == "/") ? "(TOP)" : title);
	}


	@Override
	public void onSortItemClick(SortOrder sortOrder) {
		// Ignored when no adapter exists; otherwise the order is stored per container in the
		// application, kept in the field, and applied by re-sorting the adapter.
		if (adapter != null) {
			ProselfApp app = (ProselfApp) getActivity().getApplication();
			app.setRepositorySortOrder(getParentContainerId(), sortOrder);
			this.sortOrder = sortOrder;
			adapter.sort(sortOrder);
		}
	}

    @Override
    public void onMenuIconClick(ArrayList<IRowItem> itemList) {
    	// フォーカスをセット
		requestFocus();
        if (drawerMenu != null) {
            if (this instanceof RepositoryResourceListFragment) {
	            // The drawer adapter is replaced on each menu-icon tap, chosen by fragment type;
	            // other subclasses keep the drawer adapter they already have.
	            drawerMenu.setDrawerAdapter(new DrawerMenuAdapter(getActivity()));
				setResourceList(resourceList);
            } else if (this instanceof LocalResourceListFragment) {
				drawerMenu.setDrawerAdapter(new LocalDrawerMenuAdapter(getActivity()));
				setResourceList(resourceList);
			}
            // The popup is anchored on the fragment's root view and receives the tapped rows.
            drawerMenu.showFileMenuPopup(rootView, itemList);
        }
    }

    public void closeDrawer() {
        if (drawerMenu != null) {
            drawerMenu.close();
        }
    }

    public void openDrawer(ArrayList<IRowItem> itemList) {
        if (drawerMenu != null) {
            drawerMenu.open(itemList);
        }
    }

    public boolean isOpenDrawer() {
        if (drawerMenu != null) {
            return drawerMenu.isOpen();
        }
        return false;
    }

    public void toggleDrawer(ArrayList<IRowItem> itemList) {
        if (drawerMenu != null) {
            drawerMenu.toggle(itemList);
        }
    }

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		// Both branches below hide the go-parent item.
		setMenuItemEnabled(R.id.action_edit_right, true);

		if (isTop()) {
			setMenuItemVisible(R.id.action_go_parent, false);
		} else {
			setMenuItemVisible(R.id.action_go_parent, false);
		}
        
		// The overflow item is enabled only while at least one row is checked.
		if (adapter != null && adapter.getCheckedItemList().size() > 0) {
			setMenuItemIcon(R.id.action_menu, R.drawable.ic_action_expand);
			setMenuItemEnabled(R.id.action_menu, true);
		} else {
			setMenuItemIcon(R.id.action_menu, R.drawable.ic_action_expand_disable);
			setMenuItemEnabled(R.id.action_menu, false);
		}

		// Edit mode hides the view switch, sort and overflow items and shows cancel; the normal
		// state re-enables reload and shows sort.
		if (isEditMode()) {
			setMenuItemVisible(R.id.action_reload, true);
			setMenuItemVisible(R.id.action_menu, false);
			setMenuItemVisible(R.id.action_tile, false);
			setMenuItemVisible(R.id.action_list, false);
			setMenuItemVisible(R.id.action_sort, false);
			setMenuItemVisible(R.id.action_cancel, true);
			setMenuItemVisible(R.id.action_complete_select, false);
		} else {
			setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
			setMenuItemEnabled(R.id.action_reload, true);
			setMenuItemVisible(R.id.action_reload, true);
			// With thumbnails on, the thumbnail fragment offers the list view and other fragments
			// offer the tile view; with thumbnails off, neither is shown.
			if (AppPreferences.isUseThumbnail(context)) {
				if (this instanceof RepositoryResourceThumbnailListFragment) {
					setMenuItemVisible(R.id.action_tile, false);
					setMenuItemVisible(R.id.action_list, true);
				} else {
					setMenuItemVisible(R.id.action_tile, true);
					setMenuItemVisible(R.id.action_list, false);
				}
			} else {
				setMenuItemVisible(R.id.action_tile, false);
				setMenuItemVisible(R.id.action_list, false);
			}
			setMenuItemVisible(R.id.action_sort, true);
			setMenuItemVisible(R.id.action_menu, false);
		}
	}

	@Override
	public boolean isEditMode() {
		// Edit mode on a non-writable fragment always reports false, which also keeps the delete
		// bar hidden.
		return super.isEditMode() && writable;
	}

	@Override
	public void setEditMode(boolean isEditMode) {
		super.setEditMode(isEditMode);
		// Entering edit mode leaves select mode; the adapter then gets the combined flag, so a
		// read-only fragment stays out of edit mode in its rows.
		if (isEditMode) {
			setSelectMode(false);
		}
		if (adapter != null) {
			adapter.setEditMode(isEditMode());
			adapter.notifyDataSetChanged();
		}
		toggleSelectDeleteView();
		initFragmentMenu();
	}

	@Override
	public void toggleEditMode() {
		super.toggleEditMode();
		// Keeps the delete bar in step with the new mode.
		toggleSelectDeleteView();
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, then leaves select mode by rebuilding the list, then
		// pops the back stack; if none of these apply, nothing happens.
		if (isOpenDrawer()) {
			closeDrawer();
		} else if (isSelectMode()) {
			setSelectMode(false);
			resetList();
		} else if (hasBackStack()) {
			getManager().popBackStack();
		}
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View item) {
		// フォーカスをセット
		requestFocus();

		// true means the item was handled here; the sort item and unknown ids set false so the
		// superclass also sees them.
		boolean result = true;
		int itemId = item.getId();

		if (itemId == R.id.action_menu) {
			toggleDrawer(adapter.getCheckedItemList());
		} else if (itemId == R.id.action_cancel) {
			// Cancel resets both modes, drops the selection, refreshes the menu and rebinds the
			// current list.
			setSelectMode(false);
			setEditMode(false);
			clearSelectedResourceList();
			initFragmentMenu();
			setResourceList(resourceList);
		} else if (itemId == R.id.action_edit_right) {
			// In edit mode the button leaves edit mode; outside it, the button opens the server
			// menu popup anchored on itself.
			if (isEditMode()) {
				drawerMenu.close();
				toggleEditMode();
			} else {
                View anchor = rootView.findViewById(R.id.action_edit_right);
                drawerMenu.showServerMenuPopup(anchor);
			}
		}  else if (itemId == R.id.action_sort) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			//PopUpウィンドウを開く
			LinearLayout Layout = (LinearLayout) inflater.inflate(
						R.layout.view_sort_popup, null);
			sortMenuView = (ListView) Layout.findViewById(R.id.drawer_menu);

			// This local adapter shadows the field only inside this branch; the field still holds
			// the list adapter.
			SortMenuAdapter adapter = new SortMenuAdapter(context);
			sortMenuView.setAdapter(adapter);
			// Rows of the sort popup come back through onItemClick on this fragment.
			sortMenuView.setOnItemClickListener(this);

			sortPopupWindow = new PopupWindow(getActivity());
			sortPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			sortPopupWindow.setContentView(Layout);
			sortPopupWindow.setOutsideTouchable(true);
			sortPopupWindow.setFocusable(true);
			sortPopupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.popup_bg));
			// The sort list drops 20 px below the tapped item, and a separate balloon popup is
			// shown at offset (-15, -5) over the same item.
			sortPopupWindow.showAsDropDown(item, 0, 20);

			//吹き出しを表示させる
			LinearLayout balloon = (LinearLayout) inflater.inflate(
					R.layout.view_balloon_popup, null);
			PopupWindow bPopupWindow = new PopupWindow(getActivity());
			bPopupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			bPopupWindow.setContentView(balloon);
			bPopupWindow.setOutsideTouchable(true);
			bPopupWindow.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.touch_button_image));
			bPopupWindow.showAsDropDown(item, -15, -5);
			result = false;
		} else {
			result = false;
		}

		return result ? result : super.onFragmentMenuItemSelected(menu, item);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only sort popup rows have popup_menu_title, which is how a sort choice is told apart
		// from an ordinary list row.
		TextView tv = (TextView)view.findViewById(R.id.popup_menu_title);
		if (tv != null) {
			onSortItemClick(getSortOrderFromStr((String) tv.getText()));
			sortPopupWindow.dismiss();
		} else {
			super.onItemClick(parent, view, position, id);
		}
	}
	
	protected SortOrder getSortOrderFromStr(String str) {
		
		// Unmatched labels fall back to SORT_BY_NAME_ASC.
		SortOrder result = SORT_BY_NAME_ASC;
		
		// The plain label and the "_desc" label give the ascending order, and the "_asc" label
		// gives the descending order, for each of name, size, date and kind.
		if (str.equals(context.getString(R.string.sort_name)) ||
				str.equals(context.getString(R.string.sort_name_desc))) {
			result = SORT_BY_NAME_ASC;
		} else if (str.equals(context.getString(R.string.sort_name_asc))) {
			result = SORT_BY_NAME_DESC;
		} else if (str.equals(context.getString(R.string.sort_size)) ||
				str.equals(context.getString(R.string.sort_size_desc))) {
			result = SORT_BY_SIZE_ASC;
		} else if (str.equals(context.getString(R.string.sort_size_asc))) {
			result = SORT_BY_SIZE_DESC;
		} else if (str.equals(context.getString(R.string.sort_date)) ||
				str.equals(context.getString(R.string.sort_date_desc))) {
			result = SORT_BY_DATE_ASC;
		} else if (str.equals(context.getString(R.string.sort_date_asc))) {
			result = SORT_BY_DATE_DESC;
		} else if (str.equals(context.getString(R.string.sort_kind)) ||
				str.equals(context.getString(R.string.sort_kind_desc))) {
			result = SORT_BY_KIND_ASC;
		} else if (str.equals(context.getString(R.string.sort_kind_asc))) {
			result = SORT_BY_KIND_DESC;
		}
		return result;
	}

	@Override
	public boolean canDestroy() {
		// A fragment in select mode always refuses to be destroyed.
		if (isSelectMode()) {
			return false;
		}
		return super.canDestroy();
	}

	public void showDeleteConfirmDialog(ArrayList<IRowItem> itemList) {
		SimpleDialogFragment dialog;
		// More than one item shows a count message; exactly one item is cast to IResource and
		// worded as a folder or file by isDirectory. The list must not be empty.
		if (itemList.size() > 1) {
			dialog = SimpleDialogFragment.newInstance(R.string.confirm, getString(R.string.do_you_really_want_to_delete_items, itemList.size()));
		} else {
			IResource resource = (IResource) itemList.get(0);
			if (resource.isDirectory()) {
				dialog = SimpleDialogFragment.newInstance(R.string.confirm, getString(R.string.do_you_really_want_to_delete_folder, resource.getName()));
			} else {
				dialog = SimpleDialogFragment.newInstance(R.string.confirm, getString(R.string.do_you_really_want_to_delete_file, resource.getName()));
			}

		}
		// The handler keeps the item list and this fragment, so confirming can reach delete.
		dialog.setDialogListener(new DeleteConfirmDialogHandler(this, itemList));
		showDialog(dialog, "delete_confirm_dialog");
	}

	public abstract void showNewFolderNameInputDialog();

	public void showNewResourceNameInputDialog(IResource resource) {
		String name = resource.getName();
		ResourceNameInputDialogFragment dialog;
		// The rename dialog is chosen by isDirectory and prefilled with the current name.
		if (resource.isDirectory()) {
			dialog = ResourceNameInputDialogFragment.newRenameFolderInstance(name);
		} else {
			dialog = ResourceNameInputDialogFragment.newRenameFileInstance(name);
		}
		dialog.setDialogListener(new NewResourceNameInputDialogHandler(this, resource));
		showDialog(dialog, "new_resource_name_input_dialog");
	}

	/**
	 * Subclasses may override it; the default suggests an empty name.
	 */
	protected String getNewFolderName() {
		return "";
	}

	public abstract void initParams(Activity activity);

	public abstract void makeDirectory(String newResourcePath);

	public abstract void rename(IResource newResource, String destPath);

	public abstract void delete(ArrayList<IRowItem> itemList);

	public boolean checkDroppable() {
		FragmentActivity activity = getActivity();
		if (activity instanceof ScrollActivity) {
			// The event code depends on the pane: first_content gets one code and any other
			// container gets the other. Activities that are not ScrollActivity always get false.
			int eventType = 268435465;
			if (getParentContainerId() == R.id.first_content) {
				eventType = 268435464;
			}
			FragmentEvent event = new FragmentEvent(this, eventType);
			return ((ScrollActivity)activity).checkDroppableOtherSide(event);
		}
		return false;
	}

	public void startCopyDestinationSelect(IResource srcResource) {
		// Mode 1 is copy and mode 2 is move, the values stored in the static mode field.
		startDestinationSelect(srcResource, 1);
	}

	public void startMoveDestinationSelect(IResource srcResource) {
		startDestinationSelect(srcResource, 2);
	}

	public void startDestinationSelect(IResource resource, int mode) {
		Intent intent = new Intent();
		// The current path is sent as both "path" and "back_path", beside the source path, mode,
		// credentials and index.
		String path = getPath();
		intent.putExtra("path", path);
		intent.putExtra("src_path", resource.getPath());
		intent.putExtra("mode", mode);
		intent.putExtra("user", getUser());
		intent.putExtra("password", getPassword());
		intent.putExtra("proxy_user", getProxyUser());
		intent.putExtra("proxy_password", getProxyPassword());
		intent.putExtra("index", getIndex());

		intent.putExtra("back_path", path);
		AbstResourceListFragment.mode = mode;		//選択したモードを保存

		// The dialog opens 500 ms later and only if the fragment is still RESUMED; otherwise the
		// request is dropped. Other subclasses set mode but show nothing.
		if (this instanceof RepositoryResourceListFragment) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (AbstResourceListFragment.this.getLifecycle().getCurrentState()==Lifecycle.State.RESUMED)
						SelectResourceListFragment.newInstance(intent.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		} else if (this instanceof LocalResourceListFragment) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (AbstResourceListFragment.this.getLifecycle().getCurrentState()==Lifecycle.State.RESUMED)
						SelectLocalResourceListFragment.newInstance(intent.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		}
	}

	public void startRestoreCopyOrMove() {
		// Replays the values from saveSelectInfo; without an earlier call the paths are null and
		// the mode is 0.
		Intent intent = new Intent();
		intent.putExtra("path", selectPath);
		intent.putExtra("src_path", selectSrcPath);
		intent.putExtra("mode", selectIntMode);
		intent.putExtra("user", getUser());
		intent.putExtra("password", getPassword());
		intent.putExtra("proxy_user", getProxyUser());
		intent.putExtra("proxy_password", getProxyPassword());
		intent.putExtra("index", getIndex());

		intent.putExtra("back_path", selectPath);
		mode = selectIntMode;		//選択したモードを保存

		if (this instanceof RepositoryResourceListFragment) {
			// Uses the same delayed, RESUMED-only display as startDestinationSelect.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (AbstResourceListFragment.this.getLifecycle().getCurrentState()==Lifecycle.State.RESUMED)
						SelectResourceListFragment.newInstance(intent.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		} else if (this instanceof LocalResourceListFragment) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (AbstResourceListFragment.this.getLifecycle().getCurrentState()==Lifecycle.State.RESUMED)
						SelectLocalResourceListFragment.newInstance(intent.getExtras()).show(getManager(), "select_container_tag");
				}
			}, 500);
		}
	}

	/**
	 * Stores what startRestoreCopyOrMove later needs to reopen the selection.
	 */
	public void saveSelectInfo(String selectPath, String selectSrcPath, int mode) {
		this.selectPath = selectPath;
		this.selectSrcPath = selectSrcPath;
		this.selectIntMode = mode;
	}

	public void uploadStartDestinationSelect(Intent resultIntent, int mode) {
		Intent intent = new Intent();
		// resultIntent must carry extras: its "path" becomes the source, and this fragment's path
		// becomes the destination of the event sent.
		Bundle bundle = resultIntent.getExtras();
		
		intent.putExtra("path", getPath());
		intent.putExtra("src_path", bundle.getString("path"));
		intent.putExtra("mode", mode);
		intent.putExtra("resource_names", bundle.getStringArray("resource_names"));
		sendFragmentEvent(268435457, intent);
	}
}
