/*
 * A management container for the switch screen. It starts with a switch list and routes fragment
 * events to child screens: destination selection, the upload repository list and the local
 * resource list. The application object keeps upload path and index per parent container, and a
 * saved back stack depth (check count) lets one event pop back to where repository selection
 * began. Edit mode is switched off.
 */
package jp.prisalio.sakurapocket.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.local.LocalResourceListFragment;
import jp.prisalio.sakurapocket.fragment.local.UploadRepositoryListFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryDestinationSelectFragment;

public class SwitchManageFragment extends AbstManageFragment {

    @Override
    public AbstFragment createFirstFragment() {
        AbstFragment fragment = SwitchListFragment.newInstance();
        fragment.setParentContainerId(getParentContainerId());
        return fragment;
    }
    @Override
    public void toggleEditMode() {

    }

    @Override
    public boolean isEditMenuVisible() {
        return false;
    }

    /**
     * The container id is set on the instance; the arguments bundle stays empty.
     */
    public static SwitchManageFragment newInstance(int parentContainerId) {
        SwitchManageFragment fragment = new SwitchManageFragment();
        fragment.setParentContainerId(parentContainerId);
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    /**
     * 268435457 and 536870915 open destination selection, 268435458 opens the repository list, and
     * 805306369 opens the local resource list. 268435459 stores the chosen upload path and pops
     * back to the saved depth. Unhandled events go to the base class.
     */
    @Override
    public boolean onFragmentEvent(FragmentEvent event) {
        boolean result = false;
        int eventType = event.getEventType();
        Intent data = event.getEventData();
        switch (eventType) {
        case 268435457: {
            startDestinationSelectFragment(data.getStringExtra("path"), data.getStringExtra("src_path"), 4);
            result = true;
            break;
        }

        case 268435458: {
            // A negative count means no depth is saved, so only the first request saves the depth
            // and repeated requests keep it.
            if (getCheckCount() < 0) {
                setCheckCount(getBackStackCount());
            }
            startRepositoryListFragment();
            result = true;
            break;
        }
        case 805306369: {
            startUploadResourceListFragment(data.getStringExtra("path"));

            result = true;
            break;
        }
        case 268435459: {
            String path = data.getStringExtra("path");
            // A null path stores nothing but still pops the back stack.
            if (path != null) {
                ((ProselfApp) getActivity().getApplication()).setUploadPath(getParentContainerId(), path);

            }
            // Pops back to the saved depth, then -1 marks no depth as pending.
            popBackStackForCheckCount();
            setCheckCount(-1);
            result = true;
            break;
        }
        case 536870915: {
            startDestinationSelectFragment(data.getStringExtra("path"), data.getIntExtra("index", -1));
            result = true;
            break;
        }
        }
        if (!result) {
            result = super.onFragmentEvent(event);
        }
        return result;
    }

    private void startRepositoryListFragment() {
        startFragment(UploadRepositoryListFragment.newInstance());
    }

    // ディレクトリ選択
    private void startDestinationSelectFragment(String path, int index) {
        // Only when there is no path and the index is valid does it clear this container's upload
        // info and record the index. In every case it then opens selection with an empty source
        // path and mode 4.
        if (path == null && index >= 0) {
            // アップロードの引数を設定する
            ProselfApp app = (ProselfApp)getActivity().getApplication();
            app.clearUploadInfo(getParentContainerId());
            app.setUploadIndex(getParentContainerId(), index);
        }
        startDestinationSelectFragment(path, "",
                4);

    }

    protected void startDestinationSelectFragment(String path, String srcPath,
                                                  int mode) {
        // ディレクトリ選択
        startFragment(RepositoryDestinationSelectFragment.newInstance(path,
                srcPath, mode));
    }

    private void startUploadResourceListFragment(String path) {
        startFragment(LocalResourceListFragment.newInstance(path));
    }

    /**
     * True only when the current child is a LocalResourceListFragment that reports itself
     * writable; any other child, or none, gives false.
     */
    @Override
    public boolean isDroppable() {
        boolean result = true;
        Fragment fragment = findFragmentById(R.id.fragment_container);
        if (fragment instanceof LocalResourceListFragment) {
            result = ((LocalResourceListFragment) fragment).isWritable();
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_manage;
    }
}
