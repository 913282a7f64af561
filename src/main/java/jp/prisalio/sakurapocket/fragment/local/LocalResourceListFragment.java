/*
 * Shows the contents of a directory on the device's local storage and performs file operations on
 * it. The list is rebuilt by getResourceList from SDCardUtils, pushed to the adapter through
 * setResourceList, and refreshed on resume and after moves and copies. Moving to another directory
 * is not done here; it is requested from the hosting activity through fragment events. Copy, move,
 * rename, delete and folder creation run synchronously with java.io.File, and most pass their
 * boolean result to a task handler. Remote downloads are prepared on a worker thread for
 * DragDownloadService. Long-press starts a drag whose selection is later sent on as an upload or
 * copy event, and ProgressReceiver broadcasts update row progress and ask the media scanner to
 * index changed files.
 */
package jp.prisalio.sakurapocket.fragment.local;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileActivity;
import jp.prisalio.sakurapocket.adapter.LocalDrawerMenuAdapter;
import jp.prisalio.sakurapocket.adapter.LocalResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.LocalResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ResourceNameInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.NewFolderNameInputDialogHandler;
import jp.prisalio.sakurapocket.fragment.dialog.event.OverwriteConfirmDialogHandler;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.receiver.ProgressReceiver;
import jp.prisalio.sakurapocket.service.DragDownloadService;
import jp.prisalio.sakurapocket.service.TransferFile;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.synctool.webdav.exception.HttpClientException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.MethodException;
import jp.prisalio.sakurapocket.synctool.webdav.exception.PropfindException;
import jp.prisalio.sakurapocket.task.event.CopyTaskHandler;
import jp.prisalio.sakurapocket.task.event.DeleteTaskHandler;
import jp.prisalio.sakurapocket.task.event.MakeDirectoryTaskHandler;
import jp.prisalio.sakurapocket.task.event.MoveTaskHandler;
import jp.prisalio.sakurapocket.task.event.RenameTaskHandler;
import jp.prisalio.sakurapocket.util.FileUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.SDCardUtils;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;
import jp.prisalio.sakurapocket.util.sort.SortUtils;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

import org.apache.commons.codec.DecoderException;

public class LocalResourceListFragment extends AbstResourceListFragment {

    public LocalResourceListFragment() {
        super();
    }


    public static LocalResourceListFragment newInstance(String path){
        return newInstance(path, false);
    }

    /**
     * Stores the directory path and the top flag in the arguments Bundle under "path" and "top",
     * so the fragment can be recreated with the same state; the one-argument overload passes false
     * for the top flag.
     */
    public static LocalResourceListFragment newInstance(String path, boolean isTop) {
        LocalResourceListFragment fragment = new LocalResourceListFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putBoolean("top", isTop);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The drawer menu is created by the superclass in onCreateView, so the local drawer
        // adapter can only be attached after the super call.
        drawerMenu.setDrawerAdapter(new LocalDrawerMenuAdapter(getActivity()));
        View list = findViewById(android.R.id.list);
        Drawable background = getResources().getDrawable(R.drawable.resource_backgroung_local);
        // Drawable alpha runs from 0 to 255, so 77 draws the local background at roughly 30
        // percent opacity behind the list rows.
        background.setAlpha(77);
        list.setBackground(background);
        return rootView;
    }


    @Override
    public void initParams(Activity activity) {
        // Sort order is kept in the application object per parent container, so each of the two
        // panes restores its own order when it is set up.
        setSortOrder(((ProselfApp)getActivity().getApplication()).getUploadSortOrder(getParentContainerId()));
        // Remembers the current path as the startup path of whichever pane hosts this fragment:
        // the first pane if it sits in first_content, otherwise the second.
        if(getParentContainerId() == R.id.first_content){
            AppPreferences.setFirstBootLocalPath(activity, getPath());
        }else{
            AppPreferences.setSecondBootLocalPath(activity, getPath());
        }
    }

    @Override
    public AbstResourceListAdapter createAdapter() {
        return new LocalResourceListAdapter(context);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is reloaded on every resume so that files changed while the fragment was paused
        // appear. Progress listening is registered here and removed in onPause, which keeps the
        // registration paired with the visible lifetime.
        updateList();
        ProgressReceiver.addBroadcastListener(context, this);
    }

    @Override
    public void onPause(){
        // The listener is removed before super.onPause so no broadcast reaches this fragment while
        // it is being paused.
        ProgressReceiver.removeBroadcastListener(context, this);
        super.onPause();
    }

    @Override
    public void onSortItemClick(SortUtils.SortOrder order){
        if(adapter != null){
            ProselfApp app = (ProselfApp)getActivity().getApplication();
            // The new order is saved per container first and then read back, so the fragment's
            // field holds the same value the application object returns later.
            app.setUploadSortOrder(getParentContainerId(), order);
            setSortOrder(app.getUploadSortOrder(getParentContainerId()));
            adapter.sort(order);
        }
    }

    @Override
    public void onListItemClick(AbsListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Rows are not all resources: the make-directory header is also an IRowItem, so isContent
        // is checked before casting to IResource.
        IRowItem rowItem = (IRowItem)listAdapter.getItem(position);
        // Taps are handled by mode: select mode toggles the selection of content rows, normal mode
        // opens a directory, a file or the header, and edit mode toggles the checkbox and
        // refreshes the menu to fit the new checked set.
        if(isSelectMode()){
            if(rowItem.isContent()){
                adapter.toggleItemSelected(position);
            }
        }else if(!isEditMode()){
            if(rowItem.isContent()){
                IResource resource = (IResource)rowItem;
                if(resource.isDirectory()){
                    // Navigation is not done directly; startGetLocalResourceList raises a fragment
                    // event carrying the path for the activity to act on.
                    startGetLocalResourceList(resource.getPath());
                }else{
                    // The preference decides between the app's own viewer, started with request
                    // code 288 and the repository credentials, and an ACTION_VIEW intent sent to
                    // another application.
                    if(AppPreferences.isOnLocalFileTapBrowse(context)){
                        Intent intent = new Intent(context, ViewfileActivity.class);
                        intent.setAction("jp.prisalio.sakurapocket.action.NO_LOCK");
                        intent.putExtra("index", getIndex());
                        intent.putExtra("user", getUser());
                        intent.putExtra("password", getPassword());
                        intent.putExtra("proxy_user", getProxyUser());
                        intent.putExtra("proxy_password", getProxyPassword());
                        intent.putExtra("path", resource.getPath());
                        startActivityForResult(intent, 288);
                    }else{
                        //他アプリのファイル表示へ投げる
                        String url = resource.getPath();
                        String mimeType = FileUtils.getMimeType(url);

                        // An absolute path gets a file scheme so Uri.parse treats it as a file
                        // URI; getPath on that URI gives back the absolute path for the File built
                        // below.
                        if(url.startsWith("/")){
                            url = "file://" + url;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // From Android 7.0 (API 24) sharing a file URI with another app throws
                        // FileUriExposedException, so a content URI from the app's FileProvider is
                        // used, with read and write permission granted to the receiving app.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setDataAndType(FileProvider.getUriForFile(context, "jp.prisalio.sakurapocket.fileprovider", new File(Uri.parse(url).getPath())), mimeType);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }else{
                            intent.setDataAndType(Uri.parse(url), mimeType);
                        }
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.can_not_open_file, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }else if(rowItem instanceof MakeDirHeader){
                // The static flag is true only during the synchronous moveParentDir call, so code
                // reading it in that call can tell the move came from tapping the header row.
                LocalManageFragment.localManageOneBackFlag = true;
                moveParentDir();
                LocalManageFragment.localManageOneBackFlag = false;
            }
        }else{
            if(rowItem.isContent()){
                adapter.toggleItemChecked(position);
                initFragmentMenu();
            }
        }
    }

    /**
     * Asks the media scanner to rescan the given path, descending into directories.
     */
    private boolean updateStorageRecurcive(String css, String child_path){
        String path = css;
        if(!child_path.equals("")){
            path = path + "/" + child_path;
        }
        File file = new File(path);

        boolean isSuccess = false;
        if(file.isDirectory()){
            // listFiles returns null for an unreadable directory, which is then treated as empty.
            File[] children = file.listFiles();
            if(children == null){
                children = new File[0];
            }
            for(File child: children){
                String file_name = child.getName();
                if(child.isDirectory()){
                    // A nested directory is scanned by recursion with the current path as the new
                    // base, so the path grows one segment per level.
                    isSuccess = updateStorageRecurcive(path, file_name);
                }else{
                    File file_ex = new File(file.getAbsolutePath() + "/" + file_name);
                    String file_path = file_ex.getAbsolutePath();
                    isSuccess = updateStorage(file_path);
                }
                if(!isSuccess){
                    return false;
                }
            }
        }else{
            isSuccess = updateStorage(file.getAbsolutePath());
        }
        return isSuccess;
    }

    /**
     * Hands a single path to the media scanner with no MIME type and no completion callback; the
     * scan runs asynchronously, so the result is true whatever the scan later reports.
     */
    private boolean updateStorage(String file_path) {
        String[] uri = {file_path};
        MediaScannerConnection.scanFile(
                this.getActivity(),
                uri,
                null,
                null);

        return true;
    }

    /**
     * Walks the displayed rows, skips any row that is not a LocalResource, and queues a media scan
     * for each file and for every file below each directory.
     */
    public void updateStorageList() {
        for (int i = 0; i < listAdapter.getCount() + 1; i++) {
            if (listAdapter.getItem(i) instanceof LocalResource) {
                LocalResource data = (LocalResource) listAdapter.getItem(i);
                if (data.isDirectory()) {
                    updateStorageRecurcive(data.getPath(), "");
                } else {
                    updateStorage(data.getPath());
                }
            }
        }
    }


    /**
     * Fills path_list with the path of each displayed file and, for directories, the paths
     * gathered by moveScanStorageRecurcive. Rows that are not LocalResource are skipped.
     */
    private void moveScanList(ArrayList<String> path_list) {
        for (int i = 0; i < listAdapter.getCount() + 1; i++) {
            if (listAdapter.getItem(i) instanceof LocalResource) {
                LocalResource data = (LocalResource) listAdapter.getItem(i);
                if (data.isDirectory()) {
                    moveScanStorageRecurcive(data.getPath(), "", path_list);
                } else {
                    path_list.add(data.getPath());
                }
            }
        }
    }

    /**
     * Collects the paths of all files below the given path, followed by the directory itself.
     */
    private boolean moveScanStorageRecurcive(String css, String child_path, ArrayList<String> path_list){
        String path = css;
        if(!child_path.equals("")){
            path = path + "/" + child_path;
        }
        File file = new File(path);

        boolean isSuccess = false;
        if(file.isDirectory()){
            // listFiles returns null for an unreadable directory, which is then treated as empty.
            File[] children = file.listFiles();
            if(children == null){
                children = new File[0];
            }
            for(File child: children){
                String file_name = child.getName();
                if(child.isDirectory()){
                    isSuccess = moveScanStorageRecurcive(path, file_name, path_list);
                }else{
                    File file_ex = new File(file.getAbsolutePath() + "/" + file_name);
                    String file_path = file_ex.getAbsolutePath();
                    path_list.add(file_path);
                    isSuccess = true;
                }
                if(!isSuccess){
                    break;
                }
            }
            // The directory's own path is added only after its children, so in the list each
            // directory comes after everything it contains.
            if(isSuccess){
                path_list.add(path);
            }
        }else{
            path_list.add(file.getAbsolutePath());
            isSuccess = true;
        }
        return isSuccess;
    }


    /**
     * Scanning a path that no longer exists lets the media scanner remove its entry, which is why
     * this runs after a file has been deleted.
     */
    private void deleteScan(final File file) {
        final String[] paths = {file.getPath()};
        MediaScannerConnection.scanFile(
                this.getActivity(),
                paths,
                null,
                null);
    }

    /**
     * Deletes depth-first: files are removed and scanned first, then subdirectories by recursion,
     * so each directory is empty by the time its own delete runs. For a plain file listFiles
     * returns null and only the file itself is deleted and scanned. A null argument does nothing.
     */
    public void deleteScanRecursive(File file){
        if(file != null) {
            File[] children = file.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    File child = children[i];
                    if (child.isDirectory()) {
                        deleteScanRecursive(child);
                    } else {
                        child.delete();
                        deleteScan(child);
                    }
                }
            }
            file.delete();
            deleteScan(file);
        }
    }

    @Override
    public void showNewFolderNameInputDialog() {
        // The dialog is prefilled with a suggested name from getNewFolderName, and the listener
        // calls back into makeDirectory with the name the user confirms.
        final ResourceNameInputDialogFragment dialog = ResourceNameInputDialogFragment.newCreateFolderInstance(getNewFolderName());
        dialog.setDialogListener(new NewFolderNameInputDialogHandler(this));
        showDialog(dialog, "new_folder_name_input_dialog");
    }

    @Override
    public void makeDirectory(String folderName) {
        // removeLastSlash keeps the current path from ending in a double slash before the new
        // name. File ignores the trailing slash added after the folder name.
        File file = new File(PathUtils.removeLastSlash(getPath()) + "/" + folderName +"/");
        MakeDirectoryTaskHandler handler = new MakeDirectoryTaskHandler(this);
        // Runs synchronously and passes the mkdir result straight to the handler with no task
        // object, as the copy, move, rename and delete methods do.
        handler.onTaskExecuted(null, makeDir(file));
    }

    /**
     * Returns true only when this call created the folder. A name that already exists, a missing
     * parent (mkdir does not create parents) or an exception all give false.
     */
    protected boolean makeDir(File file) {
        boolean isSuccess = false;
        try {
            if (!file.exists()) {
                isSuccess = file.mkdir();
            }
        } catch (Exception e) {
        }
        return isSuccess;

    }


    @Override
    public boolean onListItemLongClick(AbsListView listView, View view, int position, long id) {
        boolean isExecuted = false;
        // The first long-press on a content row in a droppable pane only enters select mode,
        // clears edit mode and reloads the list. Any later long-press, or one in a pane where
        // checkDroppable fails, starts a drag of the selected rows.
        if(!isSelectMode() && checkDroppable()){
            IRowItem rowItem = (IRowItem)listAdapter.getItem(position);
            if(rowItem.isContent()){
                setSelectMode(true);
                setEditMode(false);
                initFragmentMenu();

                getResourceList();
                setResourceList(resourceList);
            }
        }else{
            IRowItem rowItem = (IRowItem)listAdapter.getItem(position);
            // The pressed row is marked selected before the selection is read, so it is always
            // part of the dragged set even if it was not tapped before.
            rowItem.setSelected(true);
            selectedItemList = adapter.getSelectedItemList();
            if(rowItem.isContent() && !isExecuted){
                int width = view.getWidth();
                int height = view.getHeight();

                int[] params = new int[2];
                view.getLocationOnScreen(params);
                // getLocationOnScreen measures from the top of the screen, so the status bar
                // height is subtracted to give the row's top in the coordinates the activity
                // expects for the drag image.
                int statusBarHeight = (int) context.getResources().getDimension(R.dimen.status_bar_height);
                int left = params[0];
                int top = params[1] - statusBarHeight;

                view.clearFocus();
                listView.clearFocus();
                Intent intent = new Intent();
                intent.putExtra("left", left);
                intent.putExtra("top", top);
                intent.putExtra("width", width);
                intent.putExtra("height", height);

                // The event id depends on which content container holds this fragment, so the
                // activity can tell which pane the drag started from.
                int event_id = getParentContainerId() == R.id.first_content ? 268435464 : 268435465;

                FragmentEvent event = new FragmentEvent(this, event_id, intent);
                ArrayList<View> viewList = new ArrayList();
                for(IRowItem item: selectedItemList){
                    // A fresh row view is built per selected item (null convertView) so the drag
                    // image does not share views still in use by the list.
                    View itemView = adapter.getView(item.getPosition(), null, listView);
                    viewList.add(itemView);
                }
                event.setExtra(viewList);
                notifyActivity(event);
                isExecuted = true;
            }
        }
        if(!isExecuted) {
            return super.onListItemLongClick(listView, view, position, id);
        }else{
            return isExecuted;
        }
    }


    public void moveParentDir(){
        // Navigates to the parent folder the same way a tap on a directory does, by raising the
        // path event.
        String parent_path = PathUtils.getResourcePath(getPath());
        startGetLocalResourceList(parent_path);
    }

    public void startGetLocalResourceList(String path){
        sendStrFragmentEvent(805306369, "path", path);
    }

    @Override
    public void getResourceList() {
        // Builds a LocalResource from each name SDCardUtils lists for the normalized current path,
        // skipping the "." and ".." entries.
        ArrayList<IResource> resourceData = new ArrayList();
        String path = PathUtils.getNormalizedPath(getPath());
        setFragmentMenuTitle();
        String[] list = SDCardUtils.getLocalResourceList(path);

        for(int i=0; i< list.length; i++){
            String name = list[i];
            //フォルダとファイルをリスト取得する
            if(!".".equals(name) && !"..".equals(name)) {
                resourceData.add(new LocalResource(name));
            }
        }

        // Only an empty path or "/" counts as the top; the top flag later disables the go-parent
        // menu item and makes the back key close the fragment.
        if(path.equals("") || path.equals("/")){
            setTop(true);
        }else{
            setTop(false);
        }
        // The menu title is set before and after the list update, so the title shows the new
        // directory both while loading and once the top flag is known.
        setResourceList(resourceData);
        setFragmentMenuTitle();

        initFragmentMenu();
    }

    @Override
    public void setResourceList(ArrayList<IResource> resourceData){
        if(adapter != null){
            // Writability is re-read from the current directory on each update, so creating
            // folders is offered only where the process may write, both in the list header and in
            // the drawer menu.
            setWritable((new File(getPath())).canWrite());
            adapter.setMakeDirEnabled(isWritable());
            adapter.setTop(isTop());
            adapter.setEditMode(isEditMode());
            adapter.setSelectMode(isSelectMode());
            adapter.setResourceList(resourceData, getSortOrder());
            // The list is cached only when an adapter exists; other methods reuse this cached list
            // to redraw after a mode change without rereading the directory.
            this.resourceList = resourceData;
        }
        if(drawerMenu != null){
            drawerMenu.setWritable(isWritable());
        }
    }

    /**
     * Sends the current directory and the names of the selected items to the activity; only names
     * are passed, so the receiver rebuilds full paths from "path". The event id depends on the
     * hosting container.
     */
    public void startUpload(ArrayList<IRowItem> selectedItemList){
        ProselfApp app = (ProselfApp)getActivity().getApplication();
        Intent intent = new Intent();
        intent.putExtra("path", getPath());

        int size = selectedItemList.size();
        String[] names = new String[size];
        for(int i=0;i<size;i++){
            IResource resource = (IResource)selectedItemList.get(i);
            names[i] = resource.getName();
        }
        intent.putExtra("resource_names", names);

        int event_id = getParentContainerId() == R.id.first_content ? 268435476 : 268435477;
        FragmentEvent event = new FragmentEvent(this, event_id, intent);
        notifyActivity(event);
    }

    @Override
    public void delete(ArrayList<IRowItem> rowItemList){
        DeleteTaskHandler handler = new DeleteTaskHandler(this);
        try{
            // The first exception stops the loop, so items after a failing one are left in place,
            // and the handler is told the whole delete failed.
            for(IRowItem item: rowItemList){
                IResource resource = (IResource)item;
                FileUtils.deleteRecursive(new File(resource.getPath()));
            }
            handler.onTaskExecuted(null, true);
        }catch(Exception e){
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
            handler.onTaskExecuted(null, false);
        }
    }

    @Override
    public void onDrawerMenuItemClick(ArrayList<IRowItem> rowItemList, DrawerMenuType menuType){
        // get(0) is read before the switch, so rowItemList must not be empty. Single-item actions
        // use only the first row, while delete and upload receive the whole list.
        IResource resource = (IResource)rowItemList.get(0);
        switch(menuType){
            case DETAIL:
                startDetail(resource);
                break;
            case COPY:
                startCopyDestinationSelect(resource);
                break;
            case MOVE:
                startMoveDestinationSelect(resource);
                break;
            case RENAME:
                showNewResourceNameInputDialog(resource);
                break;
            case DELETE:
                showDeleteConfirmDialog(rowItemList);
                break;
            case UPLOAD:
                startUpload(rowItemList);
                break;
            case CREATE_NEW_FOLDER:
                showNewFolderNameInputDialog();
                break;
            case SETTINGS:
                startAppConfigActivity();
                break;
            case SELECT:
                toggleEditMode();
                break;

        }
    }

    private void startDetail(IResource resource) {
        sendStrFragmentEvent(805306370, "path", resource.getPath());
    }

    @Override
    public void onBackPressed() {
        // Back is handled in priority order: close an open drawer, then leave select mode and
        // redraw the cached list, then go up one directory, and only at the top finish the
        // fragment.
        if(isOpenDrawer()){
            closeDrawer();
        }else if(isSelectMode()){
            setSelectMode(false);
            initFragmentMenu();
            setResourceList(resourceList);
        }else if(!isTop()){
            moveParentDir();
        }else{
            finishFragment(true);
        }
    }

    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu view, View v) {
        boolean processed = false;
        if(v.getId() == R.id.action_reload){
            updateList();
            processed = true;
        }else if(v.getId() == R.id.action_go_parent){
            moveParentDir();
            processed = true;
        }else if(v.getId() == R.id.action_up_separator){
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity)getActivity();
                if(activity.getLastPage() == 1){
                    activity.getScrollLayout().setCurrentItem(0);
                }
            }
            processed = true;
        }else if(v.getId() == R.id.action_down_separator){
            if(getActivity() instanceof ScrollActivity){
                ScrollActivity activity = (ScrollActivity)getActivity();
                if(activity.getLastPage() == 1){
                    activity.getScrollLayout().setCurrentItem(2);
                }else if(activity.getLastPage() == 0){
                    activity.getScrollLayout().setCurrentItem(1);
                }
            }
            processed = true;
        }else if(v.getId() == R.id.menu_title){ //戻るボタン
            // showSelectBackPathDialog always returns false, so the superclass handler also runs
            // for the title tap after the dialog is shown.
            processed = showSelectBackPathDialog(view, v);
        }
        if(!processed){
            return super.onFragmentMenuItemSelected(view, v);
        }
        return processed;
    }

    @Override
    public void initFragmentMenu(){
        super.initFragmentMenu();
        setMenuItemText(R.id.action_go_parent, R.string.go_parent);
        // The go-parent item is hidden, but its enabled state still follows the top flag: disabled
        // at the top, enabled below it.
        setMenuItemVisible(R.id.action_go_parent, false);
        if(isTop()){
            setMenuItemEnabled(R.id.action_go_parent, false);
        }else{
            setMenuItemEnabled(R.id.action_go_parent, true);
        }
    }

    @Override
    public boolean onFragmentEvent(FragmentEvent event){
        boolean processed = false;
        // Event ids come in pairs, one per container. Drops, downloads and copies are handled
        // here; any other type goes to the superclass and false is returned.
        switch(event.getEventType()){
            case 268435472:
            case 268435473:
                onItemDropped(event);
                processed = true;
                break;
            case 268435474:
            case 268435475:
                downloadData(event.getEventData());
                processed = true;
                break;
            case 268435476:
            case 268435477: {
                copyData(event.getEventData());
                processed = true;
                break;
            }
        }
        if(!processed){
            super.onFragmentEvent(event);
        }
        return processed;
    }

    /**
     * Uses selectedItemList captured at long-press, so the dropped names are those selected when
     * the drag began. It then sends the same payload as startUpload and leaves select mode.
     */
    protected void onItemDropped(FragmentEvent event){
        //編集内容を設定しなおし
        Intent intent = new Intent();
        intent.putExtra("path", getPath());
        int size = selectedItemList.size();
        String[] names = new String[size];
        for(int i=0;i<size;i++){
            IResource resource = (IResource)selectedItemList.get(i);
            names[i] = resource.getName();
        }
        intent.putExtra("resource_names", names);
        int event_id = getParentContainerId() == R.id.first_content ? 268435476 : 268435477;
        FragmentEvent fe = new FragmentEvent(this, event_id, intent);
        notifyActivity(fe);

        setSelectMode(false);
        setResourceList(resourceList);
        initFragmentMenu();
    }

    /**
     * The sender's directory is in "path" and the item names in "resource_names"; each item is
     * copied into this fragment's current path, and the boolean results are not collected.
     */
    private void copyData(Intent data) {
        String path = getPath();
        String css = data.getStringExtra("path");
        String[] names = data.getStringArrayExtra("resource_names");
        for (int i = 0; i < names.length; i++) {
            copyRecurcive(css, path, names[i]);
        }
    }

    /**
     * Copies css/child_path to des_css/child_path; fails if the destination directory already exists.
     */
    private boolean copyRecurcive(String css, String des_css, String child_path) {
        String path = css + "/" + child_path;
        String des_path = des_css + "/" + child_path;
        File file = new File(path);
        File file_des = new File(des_path);

        boolean isSuccess = false;
        if (file.isDirectory()) {
            // children is read before mkdirs; if the destination lies inside the source, the new
            // directory is not part of the listing being copied. An unreadable directory lists
            // as null and is copied as empty.
            File[] children = file.listFiles();
            if (children == null) {
                children = new File[0];
            }
            if (!file_des.exists()) {
                isSuccess = file_des.mkdirs();
            } else {
                isSuccess = false;
            }

            // Children are copied only when this call created the destination directory; a failure
            // in any child stops the copy at once and returns false.
            if (isSuccess) {
                for (File child : children) {
                    String file_name = child.getName();
                    if (child.isDirectory()) {
                        isSuccess = copyRecurcive(path, des_path, file_name);
                    } else {
                        // The source child path is built from the directory's absolute path, and
                        // the destination from the created directory, so both files end with the
                        // same name.
                        File file_ex = new File(file.getAbsolutePath() + "/" + file_name);
                        File file_ex_des = new File(file_des.getAbsolutePath() + "/" + file_name);
                        isSuccess = copyFile(file_ex, file_ex_des);
                    }
                    if (!isSuccess) {
                        return false;
                    }
                }
            }
        } else {
            isSuccess = copyFile(file, file_des);
        }
        return isSuccess;
    }

    private void copy(String css, String des_css) {
        // Splits the source into its parent directory and its last path segment, after removing
        // any trailing slash, so copyRecurcive recreates that last segment inside des_css.
        String child_path = PathUtils.getResourceName(PathUtils.removeLastSlash(css));
        String src_css = PathUtils.getResourcePath(PathUtils.removeLastSlash(css));
        CopyTaskHandler handler = new CopyTaskHandler(this);
        handler.onTaskExecuted(null, copyRecurcive(src_css, des_css, child_path));
    }

    private boolean copyFile(File src_file, File des_file) {
        boolean isSuccess = false;
        FileInputStream src = null;
        FileOutputStream des = null;
        try {
            src = new FileInputStream(src_file);
            // FileOutputStream creates the destination or truncates an existing file, so a copy
            // onto an existing file overwrites it.
            des = new FileOutputStream(des_file);
            FileChannel src_fc = src.getChannel();
            FileChannel des_fc = des.getChannel();
            long pos = 0;
            long size = src_file.length();

            // Copies from position 0 up to the source length read before the transfer; isSuccess
            // is set only when no exception was thrown.
            des_fc.transferFrom(src_fc, pos, size);
            isSuccess = true;
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        } finally {
            // Each stream is closed in its own try so a failure closing the source does not leave
            // the destination open.
            if (src != null) {
                try {
                    src.close();
                } catch (Exception f) {
                    Log.w(getClass().getCanonicalName(), f.getClass().getSimpleName() + ":" + f.getMessage());
                }
            }
            if (des != null) {
                try {
                    des.close();
                } catch (Exception f) {
                    Log.w(getClass().getCanonicalName(), f.getClass().getSimpleName() + ":" + f.getMessage());
                }
            }
        }
        return isSuccess;
    }

    private void move(String css, String des_css) {

        String end_path = PathUtils.getResourceName(PathUtils.removeLastSlash(css));
        String src_path = css;
        // The destination keeps the source's last path segment, for example moving css "/x/y" into
        // "/z" renames it to "/z/y".
        String des_path = des_css + "/" + end_path;
        MoveTaskHandler handler = new MoveTaskHandler(this);
        handler.onTaskExecuted(null, moveFile(new File(src_path), new File(des_path)));
    }

    private boolean moveFile(File src_file, File des_file) {
        boolean isSuccess = false;
        try {
            // renameTo reports failure by returning false rather than throwing, and that result is
            // returned here. It also does not move across filesystems.
            isSuccess = src_file.renameTo(des_file);
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return isSuccess;
    }


    @Override
    public void rename(IResource resource, String destPath){
        String srcPath = resource.getPath();
        // The new name is joined to the source's parent directory, so rename keeps the item in the
        // same folder and uses moveFile for the change.
        String destResource = PathUtils.getResourcePath(srcPath) + "/" + destPath;
        RenameTaskHandler handler = new RenameTaskHandler(this);
        handler.onTaskExecuted(null, moveFile(new File(srcPath), new File(destResource)));
    }


    private void downloadData(final Intent data){
        // The download list is built off the calling thread because createDownloadList talks to
        // the remote repository through the FileManager.
        Runnable r = new Runnable(){
            @Override
            public void run(){
                withoutFailShowProgressDialog();
                String path = getPath();
                Intent intent = new Intent(context, DragDownloadService.class);
                intent.putExtras(data.getExtras());
                intent.putExtra("local_path", path);

                FileManager fm = RepositoryLogin.getFileManager(data, context);
                ArrayList<TransferFile> transferFileList = new ArrayList<TransferFile>();
                // Builds the remote parent path from the "path" extra, normalized and with the
                // domain for the repository index removed; index defaults to -1 when the extra is
                // absent.
                String path_parent = PathUtils.removeDomain(RepositoryPreferences.getDomain(context, data.getIntExtra("index", -1)), PathUtils.getNormalizedPath(intent.getStringExtra("path")));
                String[] names = data.getStringArrayExtra("resource_names");
                String[] share_flgs= data.getStringArrayExtra("share_flgs");
                String[] share_names= data.getStringArrayExtra("share_names");
                DragDownloadService.setDomain(RepositoryLogin.getDomain(intent.getExtras(), context));
                // Each name is expanded into transfer entries on its own; an exception is logged
                // and only that name is skipped. When no FileManager is returned, no name adds
                // entries and the list stays empty.
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    if (fm != null) {
                        try {
                            // share_flgs holds strings per name, where only "1" marks the item as
                            // shared, and share_names supplies the matching name at the same
                            // index.
                            DragDownloadService.createDownloadList(fm, transferFileList, path_parent + "/" + name, path_parent + "/", getPath(), true, "1".equals(share_flgs[i]), share_names[i]);
                        } catch (PropfindException e) {
                            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                        } catch (MethodException e) {
                            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                        } catch (HttpClientException e) {
                            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                        } catch (DecoderException e) {
                            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                        } catch (SocketTimeoutException e) {
                            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
                        }
                    }
                }
                //上書き確認ダイアログ表示
                showOverwriteConfirmDialog(transferFileList, intent, getPath());
            }
        };
        new Thread(r).start();
    }

    public void showOverwriteConfirmDialog(ArrayList<TransferFile> transferFileList, Intent intent, String privilegePath) {
        new OverwriteConfirmDialogHandler(this, transferFileList, intent, privilegePath, true).showDialog();
    }

    public void onDestinationSelected(final String srcPath, final String dstPath, final int mode){
        // Null or empty destinations are ignored. Mode 2 moves the source into the destination,
        // mode 1 copies it and then queues media scans under the destination, and any other mode
        // does nothing; both reload the list.
        if(dstPath != null && !"".equals(dstPath)){
            Runnable r = new Runnable(){
                @Override
                public void run(){
                    switch (mode) {
                        case 2: {
                            ArrayList<String> path_list = new ArrayList<String>();
                            moveScanList(path_list);
                            move(srcPath, dstPath);
                            updateList();
                            break;
                        }
                        case 1: {
                            copy(srcPath, dstPath);
                            updateStorageRecurcive(dstPath, "");
                            updateList();
                            break;
                        }
                    }
                }
            };
            // Posting with zero delay runs the work on the fragment's handler after the current
            // call returns, rather than inside the caller.
            handler.postDelayed(r, 0);
        }
    }

    @Override
    public void onBroadcast(final Intent intent, String action){
        final String path = intent.getStringExtra("path");
        // Each action is matched by its full broadcast string. A finished file fetch is handed to
        // the media scanner so it appears to other apps.
        if(action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_GET_FILE_END")){
            updateStorage(path);
        }else if (action.equals("jp.co.northgrid.hiqzen.client.android.action.NOTIFY_DOWNLOAD_FAILURE")) {
            updateList();
            showErrorDialog(R.string.error, R.string.download_failure, "error_dialog");
        }else if (action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_END")) {
            dismissProgressDialog();
            updateList();
        }else if (action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_END")) {
            updateList();
            dismissProgressDialog();
        }else if (action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS")) {
            dismissProgressDialog();
            // Download progress is applied only when the file's parent directory is the one shown,
            // and the adapter is updated on the handler after checking that adapter and list
            // exist.
            if (PathUtils.getResourcePath(PathUtils.getNormalizedPath(path)).equals(getPath())) {
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        if (adapter != null && resourceList != null) {
                            adapter.setDownloadResourceProgress(intent);
                            // The cached list is replaced by the adapter's copy so the progress
                            // state survives the next redraw from resourceList.
                            resourceList = adapter.getResourceList();
                        }
                    }
                });
            }
        }else if(action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS")){
            // Unlike the download case, both paths are normalized before comparing, so a
            // trailing-slash difference in the current path does not block upload progress.
            if(PathUtils.getResourcePath(PathUtils.getNormalizedPath(path)).equals(PathUtils.getNormalizedPath(getPath()))){
                handler.post(new Runnable(){
                    @Override
                    public void run(){
                        adapter.setUploadResourceProgress(intent);
                        resourceList = adapter.getResourceList();
                    }
                });
            }
        }
        // The superclass also sees every broadcast, including those handled here.
        super.onBroadcast(intent, action);
    }


    /**
     * 戻り先を階層別に選択画面を表示する
     *
     * @return
     */
    synchronized public boolean showSelectBackPathDialog(FragmentMenu view, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.back_path));
        String path = getPath();
        final String domain = ProselfApp.getDomain();
        final String path_tmp = PathUtils.removeDomain(domain, path);
        // Splitting "/a/b/c" gives ["", "a", "b", "c"], and the leading empty entry is shown as
        // "(TOP)". For "/" split returns an empty array, so a one-element array holding only
        // "(TOP)" is used.
        String[] back_list = path_tmp.split("/");
        final String[] back_list_f = back_list.length == 0 ? new String[1] : back_list;
        back_list_f[0] = "(TOP)";
        back_list = back_list_f;
        builder.setItems(back_list, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Log.d("TEST", back_list_f[which]);

                // Choosing entry which rebuilds the path from the first which segments: for
                // ["(TOP)", "a", "b", "c"] and which 2 this gives "/a/b/", and which 0 gives "/".
                String[] css = new String[which];
                for (int i = which; i > 0; i--) {
                    css[i - 1] = back_list_f[i];
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < which; i++) {
                    String tmp = css[i];
                    sb.append("/");
                    sb.append(tmp);
                }
                sb.append("/");

                // The chosen path is requested through the same fragment event as normal
                // navigation, with a trailing slash added.
                startGetLocalResourceList(sb.toString());
            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
        final AlertDialog dialog = builder.create();
        // ダイアログの表示!!
        dialog.show();
        // Always returns false, leaving the menu selection to be treated as not handled by this
        // method.
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_fragment_resource_list;
    }
}
