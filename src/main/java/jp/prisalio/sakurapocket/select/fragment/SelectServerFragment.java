/*
 * Shows a cancelable dialog that lists the repositories saved in AppPreferences so the user can
 * choose a server as the copy or move destination. onCreateDialog inflates the list layout,
 * attaches this fragment as the item listener, builds the adapter through resetList and then shows
 * the empty-state text when the list has no rows. Tapping a repository row sends a fragment event
 * whose Intent carries the name, url and row position, and then closes the dialog. onDestroy
 * releases the adapter.
 */
package jp.prisalio.sakurapocket.select.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.data.RepositoryListItemContent;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.select.adapter.SelectRepositoryListAdapter;
import jp.prisalio.sakurapocket.select.fragment.base.AbstSelectListFragment;
import jp.prisalio.sakurapocket.select.fragment.event.SelectFragmentEvent;

/**
 * 移動・コピー先を選択させるための擬似ファイラ
 * （SAKURA ProselfのURLを選択させる）
 */
public class SelectServerFragment extends AbstSelectListFragment {
	
	/**
	 * Rebuilt by resetList and released in onDestroy.
	 */
	protected SelectRepositoryListAdapter adapter;
	
	public static SelectServerFragment newInstance() {
		SelectServerFragment f = new SelectServerFragment();
		
		Bundle args = new Bundle();
		f.setArguments(args);
		
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets up the context before onCreateDialog, which resetList needs to read the repository
		// list.
		initContext();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.view_fragment_simple_list, null); 
		View view = rootView.findViewById(android.R.id.list);
		if (view != null && (view instanceof ListView)) {
			listView = (ListView)view;
			listView.setOnItemClickListener(this);
			listView.setOnItemLongClickListener(this);
			listView.setOnItemSelectedListener(this);
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}
			});
		}
		// Has to run before initView, which reads the adapter's row count.
		resetList();
		setFragmentEventListener(this);
		setCancelable(true);
		
		initView();
		builder.setView(rootView);
		return builder.create();
	}
	
	private void initView() {
		
		TextView view = (TextView)rootView.findViewById(R.id.no_server_settings);
		// The empty-state message appears only when there are no repositories.
		if (adapter.getCount() == 0) {
			view.setVisibility(TextView.VISIBLE);
		} else {
			view.setVisibility(TextView.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		// The adapter is released and the field nulled, so a later resetList creates a fresh one.
		if (adapter != null) {
			adapter.onDestroy();
		}
		adapter = null;
		super.onDestroy();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		IRowItem item = (IRowItem) adapter.getItem(position);
		// Only repository rows send the event; other row kinds are ignored and the dialog stays
		// open.
		if (item instanceof RepositoryListItemContent) {
			RepositoryListItemContent f = (RepositoryListItemContent)item;
			String name = f.getName();
			String url = f.getUrl();
			Intent intent = new Intent();
			intent.putExtra("name", name);
			intent.putExtra("url", url);
			intent.putExtra("position", position);
			// Listeners receive the repository name and URL, and the row index, as Intent extras.
			sendFragmentEvent(268435457, intent);
			dismiss();
		}
	}
	
	protected void resetList() {
		ListView view = getListView();
		// The first visible row is kept across the rebuild; it is 0 when there is no list view
		// yet.
		int index = view != null ? view.getFirstVisiblePosition() : 0;
		
		// Without a context the existing adapter is kept and reattached unchanged.
		if (context != null) {
			ArrayList<IRowItem> repositoryList = AppPreferences.getRepositoryList(context);
			
			if (adapter != null) {
				// The list is detached before the old adapter is destroyed, so the list never
				// holds a destroyed adapter.
				setListAdapter(null);
				adapter.onDestroy();
				adapter = null;
			}
			adapter = new SelectRepositoryListAdapter(context, repositoryList);
		}
		setListAdapter(adapter);
		if (view != null) {
			view.setSelection(index);
		}
	}
	
	@Override
	public boolean onFragmentEvent(SelectFragmentEvent event) {
		event.getSource();
		event.getEventType();
		event.getEventData();
		return super.onFragmentEvent(event);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_simple_list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// No content view is built here; the visible UI is the dialog built in onCreateDialog.
		return null;
	}
}
