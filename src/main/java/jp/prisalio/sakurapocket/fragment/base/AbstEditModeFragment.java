/*
 * Adds an edit-mode flag to the task fragment, keeps it across recreation under "edit_mode", and
 * shows the edit menu item that matches the flag. Each change of the flag rebuilds the fragment
 * menu, and a tap on either edit item flips it. Subclasses pick the menu item through
 * getEditMenuItemId and may replace the icon and labels.
 */
package jp.prisalio.sakurapocket.fragment.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public abstract class AbstEditModeFragment extends AbstTaskFragment {

	private static final String KEY_EDIT_MODE = "edit_mode";

	private boolean editMode = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		if(savedInstanceState != null) {
			// The flag is restored after the view exists, and setEditMode also rebuilds the menu.
			this.setEditMode(savedInstanceState.getBoolean(KEY_EDIT_MODE, false));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();

		int menuItemId = getEditMenuItemId();

		// A non-positive id or a hidden edit menu hides every menu item. The right item shows only
		// the overflow icon and is set only outside edit mode; the left item shows "complete"
		// while editing and "edit" otherwise.
		if(isEditMenuVisible() && menuItemId > 0) {
			if(menuItemId == R.id.action_edit_right) {
				if(! isEditMode()) {
					setMenuItem(menuItemId, Boolean.valueOf(true), 0, getOverflowIconId());
				}
			}
			else if(menuItemId == R.id.action_edit_left) {
				if(isEditMode()) {
					setMenuItem(menuItemId, Boolean.valueOf(true), getInEditModeTextId(), 0);
				} else {
					setMenuItem(menuItemId, true, getNotInEditModeTextId());
				}
			}
		}
		else {
			hideAllMenuItem();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_EDIT_MODE, editMode);
		super.onSaveInstanceState(outState);
	}

	/**
	 * オーバーフローアイコンID
	 */
	protected int getOverflowIconId() {
		return R.drawable.menu_on;
	}

	/**
	 * 編集モード終了メニュー:完了
	 */
	protected int getInEditModeTextId() {
		return R.string.complete;
	}

	/**
	 * 編集モード開始メニュー:編集
	 */
	protected int getNotInEditModeTextId() {
		return R.string.edit;
	}

	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View v) {
		boolean done = false;

		requestFocus();
		int id = v.getId();
		if(id == R.id.action_edit_left
				|| id == R.id.action_edit_right) {

			//編集モード切り替え
			toggleEditMode();
			done = true;
		}

		if(! done) {
			return super.onFragmentMenuItemSelected(fragmentMenu, v);
		}
		return done;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		// Every call rebuilds the menu, even when the value does not change.
		initFragmentMenu();
	}

	public void toggleEditMode() {
		this.setEditMode(! editMode);
	}

	public boolean isEditMode() {
		return this.editMode;
	}

	public boolean isEditMenuVisible() {
		// By default the edit item counts as visible only while edit mode is on.
		return isEditMode();
	}

	protected abstract int getEditMenuItemId();

	protected void startAppConfigActivity() {
		// The launch is delayed by 250 ms on the fragment's handler, and the result comes back
		// under request code 288.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Intent i = new Intent(context, AppConfigActivity.class);
				i.setAction("jp.prisalio.sakurapocket.action.NO_LOCK");
				startActivityForResult(i, 288);
			}
		}, 250);
	}
}
