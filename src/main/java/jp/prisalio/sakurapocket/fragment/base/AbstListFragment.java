package jp.prisalio.sakurapocket.fragment.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import jp.prisalio.sakurapocket.adapter.base.AbstListAdapter;

/**
 * Base for screens built around a list with id android.R.id.list. It is an AbsListView, so the
 * layout may hold a ListView or a GridView; it is bound each time the view is created.
 */
public abstract class AbstListFragment extends AbstFragment
                                     implements AdapterView.OnItemClickListener,
                                                AdapterView.OnItemLongClickListener,
                                                AdapterView.OnItemSelectedListener {
    protected AbsListView listView;
    protected AbstListAdapter listAdapter;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public AbstListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        View list = view.findViewById(android.R.id.list);
        // If the layout has no AbsListView under android.R.id.list, listView stays null and no
        // listeners are set. An adapter given later is still stored, but it is never shown.
        if (list != null && list instanceof AbsListView) {
            listView = (AbsListView)list;
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setOnItemSelectedListener(this);
            // An adapter set before the view existed is attached now.
            if (listAdapter != null) {
                listView.setAdapter(listAdapter);
            }
        }

        return view;
    }

    @Override
    public void onDestroyView() {

        // The teardown is synchronized so the adapter and list are not released while another
        // synchronized caller is using them.
        synchronized (this) {
            if (listAdapter != null) {
                listAdapter.onDestroy();
                listAdapter.notifyDataSetChanged();
                // The adapter is destroyed before the list drops it, and both are nulled so the
                // detached views hold no references.
                listAdapter = null;
            }
            if (listView != null) {
                // The listeners are cleared as well, so no item event reaches this fragment after
                // its view is gone.
                listView.setAdapter(null);
                listView.setOnItemClickListener(null);
                listView.setOnItemLongClickListener(null);
                listView.setOnItemSelectedListener(null);
                listView = null;
            }

        }

        super.onDestroyView();

    }

    public AbsListView getListView() {
        return listView;
    }

    /**
     * The adapter is stored even when there is no list yet. It is then attached when the view is
     * created.
     */
    public void setListAdapter(AbstListAdapter adapter) {
        listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onListItemClick(toListView(adapterView), view, position, id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return onListItemLongClick(toListView(adapterView), view, position, id);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        onListItemSelected(toListView(adapterView), view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        onListNothingSelected(toListView(adapterView));
    }

    public void onListItemClick(AbsListView l, View v, int position, long id) {

    }

    /**
     * Returning false leaves the long click unconsumed. Subclasses return true to claim it.
     */
    public boolean onListItemLongClick(AbsListView l, View v, int position, long id) {

        return false;
    }

    public void onListItemSelected(AbsListView l, View v, int position, long id) {
    }

    /**
     * This method is private, so subclasses cannot override it. Nothing-selected events end here.
     */
    private void onListNothingSelected(AbsListView l) {
    }

    /**
     * Lists and grids are AbsListViews; any other AdapterView is reported as the bound list.
     */
    private AbsListView toListView(AdapterView<?> adapterView) {
        if (adapterView instanceof AbsListView) {
            return (AbsListView)adapterView;
        }
        // This may be null when the fragment has no bound list, for example after onDestroyView.
        return listView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        // The touch goes back to the view's own handling, so list scrolling and clicks still work
        // under the root touch listener.
        return v.onTouchEvent(ev);
    }

}
