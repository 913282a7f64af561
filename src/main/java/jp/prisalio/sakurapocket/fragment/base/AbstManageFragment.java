/*
 * Hosts a stack of child fragments inside R.id.fragment_container. When the view is created, it
 * builds the first child with createFirstFragment and starts it. After that, edit mode, menu
 * selection, back handling and canDestroy are each answered by whichever fragment is currently in
 * the container. The listed event types are forwarded to list-type children, and all other events
 * go to the superclass. checkCount is a back stack depth that the two pop methods trim down to.
 */
package jp.prisalio.sakurapocket.fragment.base;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.util.consts.AppConstants;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * fragment_container 内の子フラグメントを管理する基底クラス
 */
public abstract class AbstManageFragment extends AbstEditModeFragment implements AppConstants {

	/**
	 * True from the start of the first child in onCreateView until onDestroyView. initFragmentMenu
	 * only reaches the child while it is set.
	 */
	private boolean viewCreated = false;
	private int checkCount;

	public int getCheckCount(){
		return checkCount;
	}

	public void setCheckCount(int checkCount){
		this.checkCount = checkCount;
	}

	{
		// Starts at -1. With -1, popBackStackForCheckCount pops until its local count passes below
		// zero, for example four pops for a back stack of 3.
		checkCount = -1;
	}

	public abstract AbstFragment createFirstFragment();
	public abstract boolean isDroppable();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// startFragment also makes this manager the child's listener. The child's menu is
		// initialised only after it has been started.
		AbstFragment fragment = createFirstFragment();
		startFragment(fragment);
		viewCreated = true;
		fragment.initFragmentMenu();
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
	};

	@Override
	public void onDestroyView(){
		// Cleared before super so that menu initialisation during teardown no longer reaches the
		// child.
		viewCreated = false;
		super.onDestroyView();
	}

	@Override
	public boolean isEditMode(){
		// Edit mode is read from the current child. It is false when the container is empty or
		// holds a fragment without edit mode.
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if(fragment instanceof AbstEditModeFragment){
			return ((AbstEditModeFragment)fragment).isEditMode();
		}else{
			return false;
		}
	}

	@Override
	public void toggleEditMode(){
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if(fragment instanceof AbstEditModeFragment){
			((AbstEditModeFragment)fragment).toggleEditMode();
		}
	}

	@Override
	public boolean isEditMenuVisible(){
		Fragment fragment = findFragmentById(R.id.fragment_container);
		// The edit menu shows only when the current child supports edit mode.
		if(fragment instanceof AbstEditModeFragment){
			return true;
		}else{
			return false;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_manage;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		boolean result = false;
		Object source = event.getSource();
		int eventType = event.getEventType();
		Object data = event.getEventData();
		switch(eventType){
		// Both case groups behave the same: the event goes to the current child and counts as
		// handled, so super is skipped.
		case 268435472:
		case 268435473:
		case 268435474:
		case 268435475:
		case 268435476:
		case 268435477:
			notifyChild(event);
			result = true;
			break;
		case 268435481:
			notifyChild(event);
			result = true;
			break;
		}

		return !result ? super.onFragmentEvent(event) : result;
	}

	@Override
	public void startFragment(AbstFragment fragment, boolean addToBackStack) {
		// Every child started here reports events to this manager and shares its parent container
		// id.
		fragment.setFragmentEventListener(this);
		fragment.setParentContainerId(getParentContainerId());
		super.startFragment(fragment, addToBackStack);
	}

	@Override
	public void startFragment(AbstFragment fragment) {
		// Children are added to the back stack by default.
		startFragment(fragment, true);
	}

	private void notifyChild(FragmentEvent event){
		Fragment fragment = findFragmentById(R.id.fragment_container);
		// Only resource-list and repository-list children receive forwarded events. Other children
		// ignore them.
		if(fragment instanceof AbstResourceListFragment){
			((AbstResourceListFragment)fragment).onFragmentEvent(event);
		}else if(fragment instanceof AbstRepositoryListFragment){
			((AbstRepositoryListFragment)fragment).onFragmentEvent(event);
		}
	}

	@Override
	public boolean canDestroy() {
		// The manager can never be destroyed while back stack entries remain. Otherwise the
		// current child decides, and an empty or non-AbstFragment container gives false.
		if(hasBackStack()){
			return false;
		}else{
			Fragment fragment = findFragmentById(R.id.fragment_container);
			if(fragment instanceof AbstFragment){
				return ((AbstFragment)fragment).canDestroy();
			}else{
				return false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if(fragment instanceof AbstFragment){
			if (fragment instanceof RepositoryResourceListFragment) {
				// At the top of a repository resource list, the last selected repository index is
				// reset to -1 before popping. Otherwise a destroyable child is popped, and any
				// other child handles back itself.
				if (((RepositoryResourceListFragment) fragment).isTop()) {
					AppPreferences.setLastSelectedRepositoryIndex(context, (-1));
					popBackStack();
				} else if (((AbstFragment) fragment).canDestroy()) {
					popBackStack();
				} else {
					((AbstFragment) fragment).onBackPressed();
				}
			} else if (((AbstFragment) fragment).canDestroy()) {
				popBackStack();
			} else {
				((AbstFragment) fragment).onBackPressed();
			}
		}else{
			// An empty or non-AbstFragment container is popped directly.
			popBackStack();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event){
		// No key event is ever consumed here.
		return false;
	}

	@Override
	protected int getEditMenuItemId() {
		return 0;
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu,
			View target) 
	{
		boolean result = false;
		Fragment fragment = findFragmentById(R.id.fragment_container);
		if(fragment instanceof AbstFragment){
			// The child gets the menu selection first. Super runs only when the child returns
			// false.
			result = ((AbstFragment)fragment).onFragmentMenuItemSelected(menu, target);
		}
		return !result ? super.onFragmentMenuItemSelected(menu, target) : result;
	}

	public void popBackStackForCheckCount(){
		// The count is decremented locally rather than re-read. For example, with checkCount 1 and
		// 3 entries, it pops twice.
		int count = getBackStackCount();
		while(checkCount < count){
			popBackStack();
			count--;
		}
	}
	
	public void sakuraPopBackStackForCheckCount(){
		// Keeps one more entry than popBackStackForCheckCount. For example, with checkCount 1 and
		// 3 entries, it pops once.
		int count = getBackStackCount() - 1;
		while(checkCount < count){
			popBackStack();
			count--;
		}
	}

	@Override
	public void initFragmentMenu(){
		if(viewCreated){
			Fragment fragment = findFragmentById(R.id.fragment_container);
			if(fragment instanceof AbstFragment){
				((AbstFragment)fragment).initFragmentMenu();
			}
		}
	}

}
