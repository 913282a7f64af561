/*
 * Shows a titled list of PreferenceContent items. The title id and items come from the arguments,
 * or from saved state when there are no arguments. The adapter is rebuilt on every resume and
 * released in onDestroyView. Tapping a row sends that item's title as an event under "data".
 */
package jp.prisalio.sakurapocket.fragment.base;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.SelectPreferenceListAdapter;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

public class AbstSelectPreferenceFragment extends AbstListFragment {

    protected SelectPreferenceListAdapter adapter;
    /**
     * Empty by default, so initAdapter adds nothing when neither arguments nor saved state supply
     * items.
     */
    protected PreferenceContent[] contents = new PreferenceContent[0];
    /**
     * Zero or below means no title, because initView sets the title only when it is positive.
     */
    protected int titleId;

    /**
     * Package-private factory that stores both values as arguments.
     */
    AbstSelectPreferenceFragment newInstance(int titleId, PreferenceContent[] contents) {
        AbstSelectPreferenceFragment fragment = new AbstSelectPreferenceFragment();
        fragment.setArguments(titleId, contents);
        return fragment;
    }

    public void setArguments(int titleId, PreferenceContent[] contents) {
        Bundle args = new Bundle();
        args.putInt("title_id", titleId);
        args.putParcelableArray("data", contents);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Arguments take precedence, and saved state is read only when there are none.
        // onSaveInstanceState writes the same keys.
        if(args != null) {
            titleId = args.getInt("title_id");
            contents = (PreferenceContent[])args.getParcelableArray("data");
        }
        else if(savedInstanceState != null) {
            titleId = savedInstanceState.getInt("title_id");
            contents = (PreferenceContent[])savedInstanceState.getParcelableArray("data");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("title_id", titleId);
        outState.putParcelableArray("data", contents);
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    @Override
    public void onDestroyView() {
        releaseAdapter();
        super.onDestroyView();
    }

    protected void releaseAdapter() {
        if(adapter != null) {
            adapter.onDestroy();
        }
        adapter = null;
    }

    protected void initAdapter() {
        // The previous adapter is released first, so each resume replaces it rather than keeping
        // two.
        releaseAdapter();
        adapter = new SelectPreferenceListAdapter(context);
        for(int i=0; i<contents.length; i++) {
            PreferenceContent content = contents[i];
            adapter.addItem(content);
        }
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(AbsListView parent, View view, int position, long id) {
        super.onListItemClick(parent, view, position, id);
        Object item = adapter.getItem(position);
        // Rows that are not PreferenceContent are ignored.
        if(item instanceof PreferenceContent) {
            sendFragmentEvent((PreferenceContent)item);
        }

    }
    public void sendFragmentEvent(PreferenceContent content) {
        // Only the content's title is sent, not the whole object.
        sendStrFragmentEvent(268435462, "data", content.getTitle());
    }

    public void initView() {
        if(titleId > 0) {
            setFragmentMenuTitle(titleId);
        }
        setFragmentMenuVisible(true);
        initAdapter();
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu fragmentMenu, View target) {
        // Focus is requested before the selection is handled by super.
        requestFocus();
        return super.onFragmentMenuItemSelected(fragmentMenu, target);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_preference_list;
    }


}
