/*
 * List variant of the selection base. When shown as a dialog, it finds the ListView with id list
 * in the inflated root and routes its click, long-click and selection callbacks to overridable
 * onList hooks. setListAdapter keeps the adapter and attaches it when the list exists, and
 * onDestroyView tears both down before the base class runs. A timer task and a worker thread
 * re-sort a resource adapter on myHandler's thread while flg2158 is set.
 */
package jp.prisalio.sakurapocket.select.fragment.base;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstListAdapter;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;

public abstract class AbstSelectListFragment extends AbstSelectFragment
                                           implements AdapterView.OnItemClickListener,
                                                      AdapterView.OnItemLongClickListener,
                                                      AdapterView.OnItemSelectedListener {
    protected ListView listView;
    protected AbstListAdapter listAdapter;

    /**
     * Pending re-sort flag; cleared on every item click and after a re-sort has run.
     */
    private boolean flg2158 = false;
    Timer ReSortTimer = new Timer();
    /**
     * Created when the fragment object is constructed, so work posted here runs on that thread's
     * looper.
     */
    private Handler myHandler = new Handler();


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Runs under the instance lock. The adapter is released first, then the list view is detached
     * from the root and every one of its listeners is cleared, so the view no longer refers to
     * this fragment.
     */
    @Override
    public void onDestroyView() {

        synchronized (this) {
            if (listAdapter != null) {
                listAdapter.onDestroy();
                listAdapter.notifyDataSetChanged();
                listAdapter = null;
            }
            if (listView != null) {
                if (rootView != null)
                    ((ViewGroup)rootView).removeView(listView);
                listView.requestLayout();
                listView.setAdapter(null);
                listView.setOnScrollListener(null);
                listView.setOnItemClickListener(null);
                listView.setOnItemLongClickListener(null);
                listView.setOnItemSelectedListener(null);
                listView = null;
            }

        }

        super.onDestroyView();

    }

    /**
     * listView is assigned only on this dialog path; when the fragment is used as an embedded
     * view, listView stays null and the list helpers do nothing.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;
        dialog = super.onCreateDialog(savedInstanceState);

        // rootView was set by super.onCreateDialog just above, which is why this lookup must come
        // after that call.
        View view = rootView.findViewById(R.id.list);
        if (view != null && view instanceof ListView) {
            listView = (ListView)view;
            listView.setOnItemClickListener(this);
            listView.setOnItemLongClickListener(this);
            listView.setOnItemSelectedListener(this);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState)
                {
                }

                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount)
                {
                }
            });

        }

        return dialog;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * True only once onCreateDialog has found a ListView, until onDestroyView clears it.
     */
    public boolean isListViewEnabled() {
        if (listView != null) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * The adapter is stored even without a list view, but it is only shown when the list view
     * already exists.
     */
    public void setListAdapter(AbstListAdapter adapter) {
        listAdapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
         }
    }

    /**
     * The cast holds because this listener is only registered on the ListView; a click also
     * cancels any pending re-sort.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        flg2158 = false;
        onListItemClick((ListView) adapterView, view, position, id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        return onListItemLongClick((ListView)adapterView, view, position, id);
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        onListItemSelected((ListView)adapterView, view, position, id);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        onListNothingSelected((ListView)adapterView);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {

    }

    public boolean onListItemLongClick(ListView l, View v, int position, long id) {

        return false;
    }

    public void onListItemSelected(ListView l, View v, int position, long id) {
    }

    private void onListNothingSelected(ListView l) {
    }

    public void setListChoiceMode(int choiceMode) {
        if (listView != null)
            listView.setChoiceMode(choiceMode);
    }

    public void setMultipleChoiceMode() {
        setListChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
    }

    public void setNoneChoiceMode() {
        setListChoiceMode(AbsListView.CHOICE_MODE_NONE);
    }

    /**
     * Unlike the base, the view's own touch handling decides the result, so touches it handles are
     * consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        return v.onTouchEvent(ev);
    }


    /**
     * Starts a worker thread only while a re-sort is pending.
     */
    private class ReSortTimerTask extends TimerTask {
        @Override
        public void run() {
            if (flg2158 == true) {
                new ReSortThread().start();
            }
        }
    }

    // Re-sorts the list adapter on the UI thread via myHandler
    private class ReSortThread extends Thread {
        @Override
        public void run() {
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler's thread because an item click may clear the
                    // flag after the timer task saw it set. Clearing it afterwards means one
                    // re-sort per request, and only an AbstResourceListAdapter is re-sorted.
                    if (flg2158 == true) {
                        ListAdapter text = listView.getAdapter();
                        if (text instanceof AbstResourceListAdapter) {
                            ((AbstResourceListAdapter) text).ReSort();
                        }
                        flg2158 = false;
                    }
                }
            });
        }
    }

}
