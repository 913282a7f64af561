/*
 * Resource-browser base for selection dialogs. onCreateDialog creates an empty resource list, lets
 * the subclass read its parameters, and builds the adapter over that list through createAdapter.
 * Loading goes through updateList, which posts getResourceList to the handler; it runs on every
 * resume and after auth or proxy credentials are entered. The abstract hooks define where
 * resources come from, while this class manages the adapter's lifetime and the menu title.
 */
package jp.prisalio.sakurapocket.select.fragment.base;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.select.adapter.SelectLocalResourceListAdapter;
import jp.prisalio.sakurapocket.select.adapter.SelectRepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.select.adapter.base.AbstSelectResourceListAdapter;

public abstract class AbstSelectResourceListFragment extends AbstSelectTaskFragment {
    /**
     * Replaced by resetList, which first gives the previous adapter onDestroy through
     * releaseAdapter.
     */
    protected AbstSelectResourceListAdapter adapter;
    protected ArrayList<IResource> resourceList;
    protected String srcPath;
    private boolean top = false;
    private boolean writable;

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
    public int getLayoutId() {
        return R.layout.view_fragment_select_resource_list;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    /**
     * Order matters: super builds the dialog view and list view, initContext supplies the context
     * that resetList checks, and initParams runs before the adapter is created.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        resourceList = new ArrayList<>();

        initContext();
        initParams();

        resetList();

        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (resourceList != null) {
            resourceList.clear();
        }
        resourceList = null;

        super.onDestroyView();
    }

    /**
     * updateList only posts the load, so srcPath reaches the adapter before getResourceList
     * actually runs. Only the two known adapter types receive it.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateList();

        if (adapter != null)
        {
            if (adapter instanceof SelectRepositoryResourceListAdapter) {
                SelectRepositoryResourceListAdapter localAdapter;
                localAdapter = (SelectRepositoryResourceListAdapter)adapter;
                localAdapter.setSrcPath(srcPath);
            }
            else if (adapter instanceof SelectLocalResourceListAdapter) {
                SelectLocalResourceListAdapter localAdapter;
                localAdapter = (SelectLocalResourceListAdapter)adapter;
                localAdapter.setSrcPath(srcPath);
            }
        }
    }

    public abstract void initParams();
    public abstract void initViewSize();
    public abstract void initFooterMenu();
    public abstract void getResourceList();
    public abstract AbstSelectResourceListAdapter createAdapter();
    public abstract void setResourceList(final ArrayList<IResource> retList);
    public abstract void showNewFolderNameInputDialog();
    public abstract void makeDirectory(String name);

    @Override
    public void onAuthInfoInput() {
        updateList();
    }

    @Override
    public void onProxyAuthInfoInput() {
        updateList();
    }

    /**
     * Posting defers the load until the current callback has returned, instead of running it
     * inline.
     */
    public void updateList() {
        handler.post(new Runnable() {
            public void run() {
                getResourceList();
            }
        });
    }

    /**
     * Safe to call repeatedly; with no adapter it just leaves the field null.
     */
    public void releaseAdapter() {
        if (adapter != null) {
            adapter.onDestroy();
        }
        adapter = null;
    }

    /**
     * Without a context, the old adapter is neither released nor replaced, yet setListAdapter
     * still runs with it, even when it is null.
     */
    protected void resetList() {
        if (context != null) {
            releaseAdapter();
            adapter = createAdapter();
            adapter.setResourceList(resourceList);
        }
        setListAdapter(adapter);
    }

    /**
     * Returns null when no adapter exists yet.
     */
    public ArrayList<String> getResourceNameList() {
        if (adapter != null)
            return adapter.getResourceNameList();
        else
            return null;
    }

    /**
     * An empty display name falls back to the last path segment. For example, path "/docs/photos"
     * splits into "", "docs", "photos" and gives "photos". Path "/" splits into an empty array, so
     * the title becomes "" and then "(TOP)". A display name of "/" also becomes "(TOP)".
     */
    public void setFragmentMenuTitle() {
        String path = getPath();
        String menuTitle = getDisplayName();
        if (path != null && !"".equals(path) && (menuTitle == null || menuTitle.length() == 0) ) {
            String[] sp = path.split("/");
            if (sp.length > 0) {
                menuTitle = sp[sp.length-1];
            }
            else {
                menuTitle = "";
            }
        }
        if (menuTitle == null || menuTitle.length() == 0 || "/".equals(menuTitle)) {
            menuTitle = "(TOP)";
        }
        setFragmentMenuTitle(menuTitle);
    }
}
