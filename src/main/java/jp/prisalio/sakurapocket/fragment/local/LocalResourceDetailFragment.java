/*
 * Shows the name, path, size and modification time of a local file or directory. onResume copies
 * this container's repository credentials from the application, blanks the view and posts a load.
 * getResourceDetail builds a LocalResource from the normalized path, and setResourceDetail fills
 * the rows and hides those with no local meaning. The auth-input callbacks store newly entered
 * credentials in the application before reloading.
 */
package jp.prisalio.sakurapocket.fragment.local;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.LocalResource;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.StringUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;
import jp.prisalio.sakurapocket.widget.view.PreferenceDetailTextView;

public class LocalResourceDetailFragment extends AbstTaskFragment {

	public static LocalResourceDetailFragment newInstance(String path) {
		LocalResourceDetailFragment fragment = new LocalResourceDetailFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);
		return fragment;
	}

	public LocalResourceDetailFragment(){
	}
	@Override
	public void onResume(){
		super.onResume();
		Activity activity = getActivity();
		if(activity != null){
			context = this.getActivity().getApplicationContext();
			ProselfApp application = (ProselfApp)activity.getApplication();
			setIndex(application.getRepositoryIndex(getParentContainerId()));
			setUser(application.getRepositoryUser(getParentContainerId()));
			setPassword(application.getRepositoryPassword(getParentContainerId()));
			setProxyUser(application.getRepositoryProxyUser(getParentContainerId()));
			setProxyPassword(application.getRepositoryProxyPassword(getParentContainerId()));
			// Resetting before the posted load keeps the contents hidden until setResourceDetail
			// makes them visible again.
			resetView();
			updateView();
		} else {
			// Without an attached activity there is no application to read credentials from, so
			// the fragment is finished without loading.
			finishFragment(false);
		}
	}

	@Override
	public void onAuthInfoInput(){
		ProselfApp application = (ProselfApp)this.getActivity().getApplication();
		// Credentials are stored per container id, so onResume reads the same values back on the
		// next resume.
		application.setRepositoryUser(getParentContainerId(), getUser());
		application.setRepositoryPassword(getParentContainerId(), getPassword());
		updateView();
	}
	@Override
	public void onProxyAuthInfoInput(){
		ProselfApp application = (ProselfApp)this.getActivity().getApplication();
		application.setRepositoryProxyUser(getParentContainerId(), getProxyUser());
		application.setRepositoryProxyPassword(getParentContainerId(), getProxyPassword());
		updateView();
	}

	public void getResourceDetail(){
		// Everything between showing and dismissing the progress dialog runs on the caller's
		// thread without a background task.
		showProgressDialog(null);

		String path = PathUtils.getNormalizedPath(getPath());
		LocalResource localResource = new LocalResource(path);

		setResourceDetail(localResource);
		dismissProgressDialog();		
	}

	private void updateView(){
		// Loading is posted instead of run directly, so it happens after the current callback
		// returns.
		getHandler().post(new Runnable(){
			@Override
			public void run() {
				// Reload is disabled with the grey icon while loading; initFragmentMenu is the
				// method here that enables it again with the normal icon.
				setMenuItemEnabled(R.id.action_reload, false);
				setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh_disable);
				getResourceDetail();
			}
		});
	}
	private void resetView(){
		findViewById(R.id.contents).setVisibility(View.INVISIBLE);
		// Rows are emptied with the same content background values that setResourceDetail later
		// gives them.
		setPreferenceDetail(R.id.name_row, 2, R.string.name, "");
		setPreferenceDetail(R.id.path_row, 4, R.string.path, "");
	}
	protected void setPreferenceDetailVisibility(int id, boolean visibility){
		PreferenceDetailTextView textView = (PreferenceDetailTextView)findViewById(id);
		if(textView != null){
			textView.setVisibility(visibility ? View.VISIBLE : View.GONE);
		}
	}
	/**
	 * Overloads without a background pass 3, and those taking a string id resolve it through
	 * getString; all end in the four-argument String overload.
	 */
	protected PreferenceDetailTextView setPreferenceDetail(int id, int keyId, String value){
		return setPreferenceDetail(id, 3, keyId, value);
	}
	protected PreferenceDetailTextView setPreferenceDetail(int id, int contentBg, int keyId, String value){
		return setPreferenceDetail(id, contentBg, getString(keyId), value);
	}
	protected PreferenceDetailTextView setPreferenceDetail(int id, String key, String value){
		return setPreferenceDetail(id, 3, key, value);
	}
	protected PreferenceDetailTextView setPreferenceDetail(int id, int contentBg, String key, String value){
		// A missing row view is skipped and null is returned, so a layout without that row still
		// works.
		PreferenceDetailTextView textView = (PreferenceDetailTextView)findViewById(id);
		if(textView != null){
			textView.setTitle(key);
			textView.setValue(value);
			textView.setContentBg(contentBg);
		}
		return textView;
	}

	/**
	 * Holds the last resource shown; package-private and set only by setResourceDetail.
	 */
	LocalResource resourceDetail;

	public void setResourceDetail(LocalResource resourceDetail) {
		this.resourceDetail = resourceDetail;
		int contentBg = 2;
		setPreferenceDetail(R.id.name_row, contentBg, R.string.name, resourceDetail.getName());
		contentBg = 4;
		setPreferenceDetail(R.id.path_row, contentBg, R.string.path, resourceDetail.getPath());
		setPreferenceDetailVisibility(R.id.creator_row, false);
		setPreferenceDetailVisibility(R.id.modification_user_row, false);
		contentBg = 2;
		// The size row shows sizeFormat's value followed by this text. The text is
		// file_size_format filled with numberFormat of the same byte count and the bytes label.
		final String file_size = getString(R.string.file_size_format,
				StringUtils.numberFormat(resourceDetail.getSize()), getString(R.string.bytes));
		setPreferenceDetail(R.id.file_size_row, contentBg, R.string.file_size,
				StringUtils.sizeFormat(resourceDetail.getSize())
				+ file_size);

		// For a directory the size row is filled but then hidden, and the modification time row
		// gets background 1 instead of the 4 used for files.
		if (resourceDetail.isDirectory()) {
			setPreferenceDetailVisibility(R.id.file_size_row, false);
			contentBg = 1;
			setPreferenceDetail(R.id.modification_time_row, contentBg,
					R.string.modified_date,
					StringUtils.dateFormat(resourceDetail.getModTime()));
		} else {
			contentBg = 4;
			setPreferenceDetail(R.id.modification_time_row, contentBg,
					R.string.modified_date,
					StringUtils.dateFormat(resourceDetail.getModTime()));
		}
		setPreferenceDetailVisibility(R.id.creation_time_row, false);
		setPreferenceDetailVisibility(R.id.expire_date_row, false);
		setPreferenceDetailVisibility(R.id.update_time_row, false);
		setPreferenceDetailVisibility(R.id.attribute_row, false);
		setPreferenceDetailVisibility(R.id.md5_row, false);
		setPreferenceDetailVisibility(R.id.comment_row, false);
		setPreferenceDetailVisibility(R.id.webpub_row, false);
		setPreferenceDetailVisibility(R.id.public_address_row, false);

		// Contents become visible only after every row is set, undoing resetView's INVISIBLE.
		findViewById(R.id.contents).setVisibility(View.VISIBLE);
		setActionBarTitle();
	}
	public void setActionBarTitle() {
		setFragmentMenuTitle(R.string.detail);
	}
	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_repository_resource_detail;
	}


	@Override
	public void initFragmentMenu() {
		super.initFragmentMenu();
		setMenuItemIcon(R.id.action_reload, R.drawable.ic_action_refresh);
		setMenuItemEnabled(R.id.action_reload, true);
		setMenuItemVisible(R.id.action_reload, true);
		setMenuItemVisible(R.id.action_go_parent, true);
		setMenuItemText(R.id.action_go_parent, R.string.back);
	}
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu,
			View menu) {
		requestFocus();
		boolean handled = true;
		int menuId = menu.getId();
		if(menuId==R.id.action_reload){
			updateView();
		} else if(menuId==R.id.action_go_parent){
			finishFragment(true);
		} else if(menuId==R.id.action_up_separator){
			// move one page up in the scroll layout
			if(getActivity() instanceof ScrollActivity){
				ScrollActivity activity = (ScrollActivity)this.getActivity();
				// Up moves to the previous page: page 1 goes to 0 and page 2 to 1, while page 0
				// stays where it is.
				if(activity.getLastPage() == 1){
					activity.getScrollLayout().setCurrentItem(0);
				} else if(activity.getLastPage() == 2){
					activity.getScrollLayout().setCurrentItem(1);
				}
			}
		} else if(menuId==R.id.action_down_separator){
			// move one page down in the scroll layout
			if(getActivity() instanceof ScrollActivity){
				ScrollActivity activity = (ScrollActivity)this.getActivity();
				// Down moves to the next page: page 1 goes to 2 and page 0 to 1, while page 2
				// stays where it is.
				if(activity.getLastPage() == 1){
					activity.getScrollLayout().setCurrentItem(2);
				} else if(activity.getLastPage() == 0){
					activity.getScrollLayout().setCurrentItem(1);
				}
			}
		} else {
			handled = false;
		}
		if(!handled){
			return super.onFragmentMenuItemSelected(fragmentMenu, menu);
		}
		return handled;
	}
}
