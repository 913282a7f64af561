/*
 * Shows the folder listing of one remote repository and turns taps, drawer actions, menu buttons
 * and dialog results into background tasks or numbered fragment events. Every server operation
 * builds a string array that starts with a tag, user, password, proxy user and proxy password,
 * adds paths and names, and hands it with a result handler to startTask. Uploads from the file
 * picker, a drop or another pane build a TransferFile list on a new thread and end at an
 * overwrite-confirm dialog. Progress and end broadcasts, received only between onResume and
 * onPause, close the progress dialog and update rows. Navigation to other folders, views or the
 * server list goes out as events to the host activity, while the current path, credentials and
 * writable flag live in the base class.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.LoginActivity;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.activity.ViewfileServerActivity;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceFolderListAdapter;
import jp.prisalio.sakurapocket.adapter.RepositoryResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.adapter.row.ShowServerSettingsHeader;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.LargeThumbnailViewFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstResourceListFragment;
import jp.prisalio.sakurapocket.fragment.dialog.ResourceNameInputDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SelectBackPathDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.event.CancelDeliveryConfirmDialogHandler;
import jp.prisalio.sakurapocket.fragment.dialog.event.CancelWebpubConfirmDialogHandler;
import jp.prisalio.sakurapocket.fragment.dialog.event.NewFolderNameInputDialogHandler;
import jp.prisalio.sakurapocket.fragment.dialog.event.OverwriteConfirmDialogHandler;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.receiver.ProgressReceiver;
import jp.prisalio.sakurapocket.service.DragUploadService;
import jp.prisalio.sakurapocket.service.TransferFile;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.task.CancelWebpubTask;
import jp.prisalio.sakurapocket.task.CopyTask;
import jp.prisalio.sakurapocket.task.DeleteTask;
import jp.prisalio.sakurapocket.task.GetResourceListTask;
import jp.prisalio.sakurapocket.task.LockTask;
import jp.prisalio.sakurapocket.task.MakeDirectoryTask;
import jp.prisalio.sakurapocket.task.MoveTask;
import jp.prisalio.sakurapocket.task.ReadonlyTask;
import jp.prisalio.sakurapocket.task.RenameTask;
import jp.prisalio.sakurapocket.task.UnlockTask;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.task.event.CancelDeliveryTaskHandler;
import jp.prisalio.sakurapocket.task.event.CancelReadonlyTaskHandler;
import jp.prisalio.sakurapocket.task.event.CancelWebpubTaskHandler;
import jp.prisalio.sakurapocket.task.event.CopyTaskHandler;
import jp.prisalio.sakurapocket.task.event.DeleteTaskHandler;
import jp.prisalio.sakurapocket.task.event.GetResourceListTaskHandler;
import jp.prisalio.sakurapocket.task.event.LockTaskHandler;
import jp.prisalio.sakurapocket.task.event.MakeDirectoryTaskHandler;
import jp.prisalio.sakurapocket.task.event.MoveTaskHandler;
import jp.prisalio.sakurapocket.task.event.ReadonlyTaskHandler;
import jp.prisalio.sakurapocket.task.event.RenameTaskHandler;
import jp.prisalio.sakurapocket.task.event.UnlockTaskHandler;
import jp.prisalio.sakurapocket.util.FileUtils;
import jp.prisalio.sakurapocket.util.LocalFolderUtils;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.consts.PropResourceConstants;
import jp.prisalio.sakurapocket.util.login.RepositoryLogin;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;

/**
 * Repository list fragment on top of the shared resource-list base. Two places check whether the
 * runtime object is a RepositoryResourceThumbnailListFragment and then send the thumbnail variant
 * of a navigation event, so the same code drives both the list and the thumbnail layouts.
 */
public class RepositoryResourceListFragment extends AbstResourceListFragment implements PropResourceConstants {

    /**
     * Server domain set by the most recent upload thread in uploadData or uploadMultiData.
     * onBroadcast strips it from the current path before comparing that path with upload progress
     * paths. It starts null.
     */
    String domain;
    private int selectMode = 0;
    private String selectPath;
    private String selectSrcPath;
    SelectBackPathDialogFragment backPathDialog = null;
    /**
     * Set when the server-settings header opens the login screen. The next onResume consumes it
     * and sets LoginActivity.backFromFlag to true once; every other resume sets that static flag
     * to false.
     */
    private boolean backToLoginFlag = false;

    /**
     * Convenience factory that keeps folder creation enabled by delegating with true.
     */
    public static RepositoryResourceListFragment newInstance(String path, String
            displayName) {
        return newInstance(path, true, displayName);
    }

    /**
     * The makeDirectoryEnabled flag is stored under the key top, next to path and displayname. The
     * same key is written as false when a subfolder or another view is opened from this class.
     */
    public static RepositoryResourceListFragment newInstance(
            String path, boolean makeDirectoryEnabled, String displayName) {
        RepositoryResourceListFragment instance = new RepositoryResourceListFragment();
        Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("displayname", displayName);
        args.putBoolean("top", makeDirectoryEnabled);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Copies only path, displayname and top from an existing bundle into fresh arguments and drops
     * every other extra. By Bundle defaults, a missing top reads as false and a missing string
     * reads as null.
     */
    public static RepositoryResourceListFragment uploadNewInstance(Bundle bundle) {
        RepositoryResourceListFragment instance = new RepositoryResourceListFragment();
        Bundle args = new Bundle();
        args.putString("path", bundle.getString("path"));
        args.putString("displayname", bundle.getString("displayname"));
        args.putBoolean("top", bundle.getBoolean("top"));
        instance.setArguments(args);
        return instance;
    }

    @Override
    public String getSelectPath() {
        return selectPath;
    }

    @Override
    public String getSelectSrcPath() {
        return selectSrcPath;
    }

    public int getSelectMode() {
        return selectMode;
    }

    /**
     * Loads per-pane state from the application object, keyed by the parent container id. If that
     * container has no repository index (a negative value), the fragment finishes and returns
     * before any credentials are read. The argument path is applied only when no path is set yet,
     * so a path the user has already navigated to survives a second call.
     */
    @Override
    public void initParams(Activity activity) {
        ProselfApp app = (ProselfApp) activity.getApplication();
        if (app.getRepositoryIndex(getParentContainerId()) < 0) {
            finishFragment(false);
            return;
        }

        if (getPath() == null) {
            setPath(getArguments().getString("path"));
        }
        setUser(app.getRepositoryUser(getParentContainerId()));
        setPassword(app.getRepositoryPassword(getParentContainerId()));
        setProxyUser(app.getRepositoryProxyUser(getParentContainerId()));
        setProxyPassword(app.getRepositoryProxyPassword(getParentContainerId()));
        setSortOrder(app.getRepositorySortOrder(getParentContainerId()));
        // Only the pane in first_content saves its path as the first-boot local path, so the other
        // pane never changes that preference.
        if (getParentContainerId() == R.id.first_content) {
            AppPreferences.setFirstBootLocalPath(activity, getPath());
        }
    }

    /**
     * Each list gets a repository adapter, with this fragment passed as its callback target.
     */
    @Override
    public AbstResourceListAdapter createAdapter() {
        return new RepositoryResourceListAdapter(context, getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Toolbar背景を戻す
        findViewById(R.id.menu).setBackgroundColor(Color.argb(255, 0, 0, 0));
        // Consumes the flag set by the server-settings tap. The first resume after coming back
        // from LoginActivity reports backFromFlag as true, and any other resume resets it to
        // false.
        if (backToLoginFlag) {
            backToLoginFlag = false;
            LoginActivity.backFromFlag = true;
        } else {
            LoginActivity.backFromFlag = false;
        }

        // Registers for transfer broadcasts, which reach onBroadcast only while the fragment is
        // resumed, because onPause removes the same listener. Gallery mode is switched off on
        // every resume.
        ProgressReceiver.addBroadcastListener(context, this);
        AppPreferences.setGalleryMode(context, false);
    }

    private void checkAndBackForDeleteAllInfo() {
        if (AppPreferences.getRepositoryCount(context) == 0) {
            findViewById(android.R.id.list).setBackground(null);
            sendFragmentEvent(268435493);
        }
    }

    @Override
    public void onPause() {
        // Mirrors the registration made in onResume, before the base class pauses.
        ProgressReceiver.removeBroadcastListener(context, this);

        super.onPause();
    }

    /**
     * Tap handling depends on the mode. Select mode toggles a selection and edit mode toggles a
     * checkmark and rebuilds the menu. Only when neither mode is on does a tap open, download or
     * navigate. Header rows do nothing in either selection mode because only content rows pass
     * isContent.
     */
    @Override
    public void onListItemClick(AbsListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final IRowItem item = (IRowItem) listAdapter.getItem(position);

        if (isSelectMode()) {
            // 選択モードの場合 ファイルのみ選択可能
            if (item.isContent()) {
                adapter.toggleItemSelected(position);
            }
        } else if (isEditMode()) {
            // 編集モードの場合
            if (item.isContent()) {
                adapter.toggleItemChecked(position);
                initFragmentMenu();
            }
        } else {

            // Resets the two static counters in RepositoryManageFragment before any normal-tap
            // handling.
            RepositoryManageFragment.lastAuthCout = 1;
            RepositoryManageFragment.authCount = 0;
            // 選択モードでない場合
            if (item == null) {
                return;
            } else if (item instanceof RepositoryResource && (((RepositoryResource) item).getIconId() == 0)) {
                return;
            }

            if (item.isContent()) {
                IResource resInfo = (IResource) item;
                // A folder opens through an event that carries index, path, display name and
                // top=false. The event number is 536870944 when the adapter lists folders only and
                // 536870915 otherwise.
                if (resInfo.isDirectory()) {
                    Intent intent = new Intent();
                    intent.putExtra("index", position);
                    intent.putExtra("path", resInfo.getPath());
                    intent.putExtra("displayname", resInfo.getName());
                    intent.putExtra("top", false);

                    if (adapter instanceof RepositoryResourceFolderListAdapter) {
                        // フォルダのみリストの場合
                        sendFragmentEvent(536870944, intent);
                    } else {
                        sendFragmentEvent(536870915, intent);
                    }
                } else {
                    // For files the browse preference is checked first, so when browse and
                    // download are both enabled the viewer wins; if neither is enabled the tap
                    // does nothing. The viewer receives the credentials and the file path and is
                    // started with request code 288.
                    if (AppPreferences.isOnServerFileTapBrowse(context)) {
                        Intent intent = new Intent(context, ViewfileServerActivity.class);
                        intent.setAction("jp.prisalio.sakurapocket.action.NO_LOCK");
                        intent.putExtra("index", getIndex());
                        intent.putExtra("user", getUser());
                        intent.putExtra("password", getPassword());
                        intent.putExtra("proxy_user", getProxyUser());
                        intent.putExtra("proxy_password", getProxyPassword());
                        intent.putExtra("path", resInfo.getPath());
                        startActivityForResult(intent, 288);
                    } else if (AppPreferences.isOnServerFileTapDownload(context)) {
                        // Download reuses the multi-item path with a one-element list.
                        ArrayList<IRowItem> list = new ArrayList<>();
                        list.add(resInfo);
                        startDownload(list);
                    }
                }
            } else {
                // This header row moves to the parent folder. Example: /a/b/c/ loses its leading
                // and trailing slash to give a/b/c, the last slash at index 3 leaves a/b, and the
                // event carries /a/b with display name b. A path with no inner slash, such as a,
                // stays /a.
                if (item instanceof MakeDirHeader) {
                    // ディレクトリ作成ヘッダ
                    String path = getPath();
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    if (path.endsWith("/")) {
                        path = path.substring(0, path.length() - 1);
                    }
                    String parent = (path.lastIndexOf("/") > 0)
                            ? path.substring(0, path.lastIndexOf("/")) : path;
                    parent = "/" + parent;

                    Intent intent = new Intent();
                    intent.putExtra("path", parent);
                    intent.putExtra("displayname", parent.split("/")[parent.split("/").length - 1]);
                    // Thumbnail instances send 536870937 and plain lists send 536870931.
                    // showSelectBackPathDialog chooses between the same pair.
                    if (this instanceof RepositoryResourceThumbnailListFragment) {
                        sendFragmentEvent(536870937, intent);
                    } else {
                        sendFragmentEvent(536870931, intent);
                    }
                } else if (item instanceof ShowServerSettingsHeader) {
                    // サーバ設定画面へ
                    LoginActivity.passcodeFlag = false;
                    // Before the server settings open, backFromFlag and backToLoginFlag are raised
                    // so that onResume reports the return from LoginActivity. The login screen is
                    // started with the same request code 288 as the file viewer.
                    LoginActivity.backFromFlag = true;
                    backToLoginFlag = true;
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setAction("jp.prisalio.sakurapocket.action.NO_LOCK");
                    startActivityForResult(intent, 288);
                }
            }
        }
    }

    /**
     * Returns false, which reports every long press as not handled here.
     */
    @Override
    public boolean onListItemLongClick(AbsListView l, View v, int position, long id) {
        return false;
    }

    /**
     * Lists the current path. Unlike the other tasks, the tag slot is the fixed string 0 rather
     * than the repository index. The result comes back through GetResourceListTaskHandler, and
     * setResourceList later reads this task's permission map through getTask.
     */
    @Override
    public void getResourceList() {
        // リポジトリ接続
        String tag = Integer.toString(0);
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path};

        GetResourceListTaskHandler getResourceListTaskHandler
                = new GetResourceListTaskHandler(this);
        startTask(new GetResourceListTask(), getResourceListTaskHandler, params);
    }

    /**
     * Creates name inside the current folder. The params are the five connection values, then the
     * folder and then the new name.
     */
    @Override
    public void makeDirectory(String name) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, name};

        MakeDirectoryTaskHandler makeDirectoryTaskHandler = new MakeDirectoryTaskHandler(this);
        startTask(new MakeDirectoryTask(), makeDirectoryTaskHandler, params);
    }

    /**
     * Renames inside the current folder. The server receives the folder path and the old and new
     * names as separate slots, not a full source path.
     */
    @Override
    public void rename(IResource resourceInfo, String newName) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath();
        String srcName = resourceInfo.getName();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, srcName, newName};

        RenameTaskHandler renameTaskHandler = new RenameTaskHandler(this);
        startTask(new RenameTask(), renameTaskHandler, params);
    }

    /**
     * The items to delete travel in the task's constructor. The params array carries only the
     * connection values and the current folder.
     */
    @Override
    public void delete(ArrayList<IRowItem> itemList) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path};

        DeleteTaskHandler deleteTaskHandler = new DeleteTaskHandler(this);
        DeleteTask task = new DeleteTask(itemList);
        startTask(task, deleteTaskHandler, params);
    }

    /**
     * Unlike the folder-scoped tasks, the path slot comes from the caller instead of getPath, and
     * the name takes the last slot.
     */
    public void cancelWebpub(String path, String name) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, name};

        CancelWebpubTaskHandler cancelWebpubTaskHandler
                = new CancelWebpubTaskHandler(this);
        startTask(new CancelWebpubTask(), cancelWebpubTaskHandler, params);
    }

    /**
     * Uses the same param layout as cancelWebpub and runs CancelWebpubTask, with the result
     * reported to CancelDeliveryTaskHandler.
     */
    public void cancelDelivery(String path, String name) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, name};

        CancelDeliveryTaskHandler cancelDeliveryTaskHandler
                = new CancelDeliveryTaskHandler(this);
        startTask(new CancelWebpubTask(), cancelDeliveryTaskHandler, params);
    }

    /**
     * The target is the folder plus the name: /docs and a.txt give /docs/a.txt. The last slot is
     * the string true; cancelReadonly runs the same ReadonlyTask with false.
     */
    public void setReadonly(IResource resourceInfo) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath() + "/" + resourceInfo.getName();
        String lock = Boolean.TRUE.toString();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, lock};

        ReadonlyTaskHandler readonlyTaskHandler
                = new ReadonlyTaskHandler(this);
        startTask(new ReadonlyTask(), readonlyTaskHandler, params);
    }

    /**
     * Uses the same path rule as setReadonly; only the flag string false and the handler differ.
     */
    public void cancelReadonly(IResource resourceInfo) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath() + "/" + resourceInfo.getName();
        String lock = Boolean.FALSE.toString();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, lock};

        CancelReadonlyTaskHandler cancelReadonlyTaskHandler
                = new CancelReadonlyTaskHandler(this);
        startTask(new ReadonlyTask(), cancelReadonlyTaskHandler, params);
    }

    /**
     * Locks folder/name. The param array ends with the full path and has no flag slot, and unlock
     * uses the same layout.
     */
    public void lock(IResource resourceInfo) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath() + "/" + resourceInfo.getName();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path};

        LockTaskHandler lockTaskHandler
                = new LockTaskHandler(this);
        startTask(new LockTask(), lockTaskHandler, params);
    }

    public void unlock(IResource resourceInfo) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath() + "/" + resourceInfo.getName();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path};

        UnlockTaskHandler unlockTaskHandler
                = new UnlockTaskHandler(this);
        startTask(new UnlockTask(), unlockTaskHandler, params);
    }

    /**
     * Hands the download to the host activity as a FragmentEvent instead of starting it here.
     * Three parallel arrays, one slot per item, carry the name, a share flag string and a share
     * name. The event type depends on whether this fragment sits in first_content.
     */
    public void startDownload(ArrayList<IRowItem> itemList) {
        Intent intent = new Intent();
        intent.putExtra("index", getIndex());
        intent.putExtra("user", getUser());
        intent.putExtra("password", getPassword());
        intent.putExtra("proxy_user", getProxyUser());
        intent.putExtra("proxy_password", getProxyPassword());
        intent.putExtra("path", getPath());
        intent.putExtra("displayname", getDisplayName());

        RepositoryPreferences.getDomain(context, getIndex());

        String[] resourceNameArray = new String[itemList.size()];
        String[] shareFlgArray = new String[itemList.size()];
        String[] shareNameArray = new String[itemList.size()];
        for (int i = 0; i < resourceNameArray.length; i++) {
            IResource item = (IResource) itemList.get(i);
            // For a share folder, the name is the last path segment and the flag is 1. Example:
            // /x/y splits into three parts, so the share name is the item's name; /x/y/z splits
            // into four, so the share name is null. Other items use getName, flag 0 and a null
            // share name.
            if (item instanceof RepositoryResource && ((RepositoryResource) item).isShareFolder()) {
                String[] pathArray = item.getPath().split("/");
                resourceNameArray[i] = pathArray[pathArray.length - 1];
                shareFlgArray[i] = "1";
                if (pathArray.length > 3) {
                    shareNameArray[i] = null;
                } else {
                    shareNameArray[i] = ((RepositoryResource) item).getName();
                }
            } else {
                resourceNameArray[i] = item.getName();
                shareFlgArray[i] = "0";
                shareNameArray[i] = null;
            }
        }
        intent.putExtra("resource_names", resourceNameArray);
        intent.putExtra("share_flgs", shareFlgArray);
        intent.putExtra("share_names", shareNameArray);

        int eventType = (getParentContainerId() == R.id.first_content)
                ? 268435474
                : 268435475;
        notifyActivity(new FragmentEvent(this, eventType, intent));
    }

    public void startDetail(IResource resourceInfo) {
        sendStrFragmentEvent(536870916, "path", resourceInfo.getPath());
    }

    /**
     * Only mode 4 with a non-empty path starts an upload; other modes and an empty destination are
     * ignored. The whole intent is passed on, so uploadData reads src_path and resource_names from
     * it.
     */
    public void onUploadDestinationSelected(Intent intent) {
        Bundle bundle = intent.getExtras();
        switch (bundle.getInt("mode")) {
            case 4:
                if (bundle.getString("path") != null && !bundle.getString("path").equals("")) {
                    uploadData(intent);
                }
                break;
        }
    }

    /**
     * Mode 1 copies and mode 2 moves; a null or empty destination does nothing. The work is posted
     * to the handler with zero delay, so it runs in a later turn of the main loop, after the
     * caller has returned.
     */
    public void onDestinationSelected(String srcPath, String dstPath, int mode) {
        final String sPath = srcPath;
        final String dPath = dstPath;
        final int modeId = mode;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                switch (modeId) {
                    case 1:
                        if (dPath != null && !"".equals(dPath)) {
                            copy(sPath, dPath);
                        }
                        break;
                    case 2:
                        if (dPath != null && !"".equals(dPath)) {
                            move(sPath, dPath);
                        }
                        break;
                }
            }
        }, 0);
    }

    /**
     * The param order puts the destination folder before the source: tag, credentials, current
     * path, dstDirPath, srcPath. move uses the same order, so any task reading these slots depends
     * on it.
     */
    private void copy(String srcPath, String dstDirPath) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, dstDirPath, srcPath};

        CopyTaskHandler copyTaskHandler
                = new CopyTaskHandler(this);
        startTask(new CopyTask(), copyTaskHandler, params);
    }

    private void move(String srcPath, String dstDirPath) {
        // リポジトリ接続
        String tag = Integer.toString(getIndex());
        String user = getUser();
        String pass = getPassword();
        String proxyUser = getProxyUser();
        String proxyPass = getProxyPassword();
        String path = getPath();
        String[] params = new String[]{tag, user, pass, proxyUser, proxyPass, path, dstDirPath, srcPath};

        MoveTaskHandler moveTaskHandler
                = new MoveTaskHandler(this);
        startTask(new MoveTask(), moveTaskHandler, params);
    }

    public void startWebpubPreference(IResource resourceInfo) {
        sendStrFragmentEvent(536870917, "path", resourceInfo.getPath());
    }

    public void startDeliveryPreference(IResource resourceInfo) {
        sendStrFragmentEvent(536870918, "path", resourceInfo.getPath());
    }

    /**
     * Reads the permission map only when the current task is a GetResourceListTask, so results
     * from other tasks leave writability unchanged. Writable becomes true only when the
     * X-NG-CHECK-WRITABLE entry is exactly 1; a missing entry makes it false. The drawer receives
     * the same map, and the application's public-web flag is copied from the drawer adapter.
     */
    @Override
    public void setResourceList(ArrayList<IResource> resourceList) {
        AbstProselfTask task = getTask();
        if (task != null && task instanceof GetResourceListTask) {
            HashMap<String, String> permissionMap = ((GetResourceListTask) task).getPermissionMap();
            if (permissionMap != null) {
                setWritable("1".equals(permissionMap.get("X-NG-CHECK-WRITABLE")));
            }

            if (drawerMenu != null && permissionMap != null) {
                drawerMenu.setPermissionMap(permissionMap);
                ((ProselfApp)getActivity().getApplication()).setPublicwebEnable(drawerMenu.getDrawerAdapter().isPublicwebEnable());
            }
        }

        // Write permission decides whether the make-directory row is offered. The list is sorted
        // with the current sort order on every call, and it is stored in resourceList only when an
        // adapter exists.
        if (adapter != null) {
            adapter.setMakeDirEnabled(isWritable());
            adapter.setSelectMode(isSelectMode());
            adapter.setResourceList(resourceList, getSortOrder());
            this.resourceList = resourceList;
        }
    }

    /**
     * The dialog is prefilled with getNewFolderName, and its result goes to
     * NewFolderNameInputDialogHandler.
     */
    @Override
    public void showNewFolderNameInputDialog() {
        ResourceNameInputDialogFragment dialog
                = ResourceNameInputDialogFragment.newCreateFolderInstance(getNewFolderName());
        dialog.setDialogListener(new NewFolderNameInputDialogHandler(this));
        showDialog(dialog, "new_folder_name_input_dialog");
    }

    /**
     * Both cancel dialogs reuse the may_i_suspend_item string, filled with the feature's name. The
     * resource is kept in the dialog handler for the confirmed action.
     */
    public void showCancelWebpubConfirmDialog(IResource resourceInfo) {
        SimpleDialogFragment dialog
                = SimpleDialogFragment.newInstance(R.string.confirm,
                getString(R.string.may_i_suspend_item, getString(R.string.web_publication)));
        dialog.setDialogListener(new CancelWebpubConfirmDialogHandler(this, resourceInfo));
        showDialog(dialog, "cancel_webpub_confirm_dialog");
    }

    public void showCancelDeliveryConfirmDialog(IResource resourceInfo) {
        SimpleDialogFragment dialog
                = SimpleDialogFragment.newInstance(R.string.confirm,
                getString(R.string.may_i_suspend_item, getString(R.string.delivery_folder)));
        dialog.setDialogListener(new CancelDeliveryConfirmDialogHandler(this, resourceInfo));
        showDialog(dialog, "cancel_webpub_confirm_dialog");
    }

    /**
     * resourceInfo is the first list entry, or null for an empty list, so single-item actions act
     * on the first selection and ignore the rest. COPY and MOVE leave select mode before choosing
     * a destination. DOWNLOAD and DELETE take the whole list.
     */
    @Override
    public void onDrawerMenuItemClick(final ArrayList<IRowItem> itemList, DrawerMenuType menuType) {
        IResource resourceInfo = (itemList.size() > 0) ? (IResource) itemList.get(0) : null;

        switch (menuType) {
            case DOWNLOAD:
                // ダウンロード
                startDownload(itemList);
                break;
            case DETAIL:
                // 詳細
                startDetail(resourceInfo);
                break;
            case COPY:
                // コピー
                if (isSelectMode()) setSelectMode(false);
                startCopyDestinationSelect(resourceInfo);
                break;
            case MOVE:
                // 移動
                if (isSelectMode()) setSelectMode(false);
                startMoveDestinationSelect(resourceInfo);
                break;
            case RENAME:
                // 名称変更
                showNewResourceNameInputDialog(resourceInfo);
                break;
            case WEBPUB:
                // Web公開
                startWebpubPreference(resourceInfo);
                break;
            case DELIVERY:
                // 一方向配信
                startDeliveryPreference(resourceInfo);
                break;
            case CANCEL_WEBPUB:
                // Web公開取りやめ
                showCancelWebpubConfirmDialog(resourceInfo);
                break;
            case CANCEL_DELIVERY:
                // 一方向配信取りやめ
                showCancelDeliveryConfirmDialog(resourceInfo);
                break;
            case READONLY:
                // 読み取り専用
                setReadonly(resourceInfo);
                break;
            case CANCEL_READONLY:
                // 読み取り専用取りやめ
                cancelReadonly(resourceInfo);
                break;
            case LOCK:
                // ロック
                lock(resourceInfo);
                break;
            case UNLOCK:
                // ロック取りやめ
                unlock(resourceInfo);
                break;
            case DELETE:
                // 削除
                showDeleteConfirmDialog(itemList);
                break;
            case CREATE_NEW_FOLDER:
                // 新規作成
                showNewFolderNameInputDialog();
                break;
            case SETTINGS:
                startAppConfigActivity();
                break;
            case SELECT:
                toggleEditMode();
                break;
            case GALLERY_UPLOAD:
                // The static upload flag is raised before the picker opens.
                ScrollActivity.menuUploadFlag = true;
                galleryUpload();
                break;
            case LOGOUT:
                execLogout();
                break;
        }
    }

    /**
     * Logout happens only on OK and only when the host is a ScrollActivity. Cancel goes through
     * onCancel, so both cancel paths only dismiss the dialog.
     */
    private void execLogout() {
        final SimpleDialogFragment confirmDialog = SimpleDialogFragment.newInstance("確認", "ログアウトしますか？");
        confirmDialog.setButtonOkCancel();
        confirmDialog.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {
            @Override
            public void onPositiveClick(Void result) {
                if (getActivity() instanceof ScrollActivity) {
                    ((ScrollActivity) getActivity()).logout();
                }
            }

            @Override
            public void onNegativeClick(Void result) {
                onCancel();
            }

            @Override
            public void onCancel() {
                confirmDialog.dismiss();
            }
        });
        showDialog(confirmDialog, "");
    }

    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Returns the _data column of the first row for the given uri and selection, or null when the
     * query gives no cursor or no rows. The finally block closes the cursor, including on the
     * early return. getColumnIndexOrThrow throws IllegalArgumentException if the provider has no
     * _data column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = { column };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Opens a chooser for ACTION_GET_CONTENT over any MIME type, with multiple selection allowed.
     * The request is started through the activity, so the result with code 320 arrives in the
     * activity's onActivityResult rather than this fragment's.
     */
    private void galleryUpload() {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        getActivity().startActivityForResult(
                Intent.createChooser(intent,"ファイルを選択"), 320);
    }

    /**
     * Turns a picker result into local folders and names for startMultiUpload. A null ClipData
     * means a single item in getData; otherwise each ClipData item is handled in turn. File-scheme
     * URIs and bare paths are split by PathUtils into folder and name and used in place. Content
     * URIs are first copied into a cache file, so the upload always reads a file on disk.
     */
    public void galleryMultiSelect(final Intent data) {
        ClipData clipData = data.getClipData();
        if (clipData == null) {
            // 単一ファイル選択時
            File file;
            Uri uri = data.getData();
            String path = null;
            String resourcePath = null;

            if ("file".equals(uri.getScheme()) || uri.toString().startsWith("/")) {
                // ファイルの場合
                path = uri.getPath();
                resourcePath = PathUtils.getResourcePath(path);
                path = PathUtils.getResourceName(path);
            } else {
                if (uri.getScheme().equals("content")) {
                    // Contentの場合
                    path = FileUtils.getPath(context, uri);
                    // FileUtils.getPath supplies the name of the cache file, and that file's
                    // parent folder becomes the upload source folder.
                    file = LocalFolderUtils.getCacheFile(context, path);
                    resourcePath = file.getParent();

                    // cacheOut receives the number of files about to be cached: 1 here and the
                    // ClipData count in the multi-file branch.
                    LocalFolderUtils.cacheOut(context, 1);
                    OutputStream out = null;
                    InputStream in = null;
                    try {
                        byte[] buf = new byte[8192];
                        int len = 0;
                        in = this.getContext().getContentResolver().openInputStream(uri);
                        out = new FileOutputStream(file);
                        // Copies in 8192-byte chunks until read returns 0 or -1. On success the
                        // streams are closed and set to null so finally skips them; on failure
                        // finally closes whatever is still open.
                        while ((len = in.read(buf, 0, buf.length)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.close();
                        out = null;
                        in.close();
                        in = null;
                    } catch (IOException e) {
                        // A failed copy shows an error and returns, so nothing is uploaded from a
                        // single pick.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                        dialog.setTitle(R.string.error);
                        dialog.setMessage(R.string.upload_failure_dialog);
                        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                        return;
                    } finally {
                        try {
                            if (out != null) out.close();
                        } catch (IOException e) { }
                        try {
                            if (in != null) in.close();
                        } catch (IOException e) { }
                    }
                } else {
                    // それ以外の場合
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                    // Any other scheme ends with an error dialog before an upload can start.
                    dialog.setTitle("エラー");
                    dialog.setMessage("この方法ではアップロードできませんでした。");
                    dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    return;
                }
            }
            // One-element arrays let the single pick share startMultiUpload with the multi-pick
            // branch.
            startMultiUpload(new String[] {resourcePath}, new String[] {path});

        } else {
            // 複数ファイル選択
            File file;
            // The arrays are indexed by ClipData position. An item whose scheme is neither
            // file-like nor content leaves its two slots null.
            String[] resourcePaths = new String[clipData.getItemCount()];
            String[] resourceNames = new String[clipData.getItemCount()];
            LocalFolderUtils.cacheOut(context, clipData.getItemCount());
            String path = null;
            String resourcePath = null;
            int failCount = 0;
            int index = 0;
            for (index = 0; index < clipData.getItemCount(); index++) {
                ClipData.Item item = clipData.getItemAt(index);
                Uri uri = item.getUri();
                OutputStream out = null;
                InputStream in = null;

                if ("file".equals(uri.getScheme()) || uri.toString().startsWith("/")) {
                    // ファイルの場合
                    path = uri.getPath();
                    resourcePath = PathUtils.getResourcePath(path);
                    path = PathUtils.getResourceName(path);
                    resourceNames[index] = path;
                    resourcePaths[index] = resourcePath;
                } else {
                    if (uri.getScheme().equals("content")) {
                        // Contentの場合
                        path = FileUtils.getPath(context, uri);
                        file = LocalFolderUtils.getCacheFile(context, path);
                        resourceNames[index] = path;
                        resourcePaths[index] = file.getParent();
                        try {
                            byte[] buf = new byte[8192];
                            int len = 0;
                            in = this.getContext().getContentResolver().openInputStream(uri);
                            out = new FileOutputStream(file);
                            while ((len = in.read(buf, 0, buf.length)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.close();
                            out = null;
                            in.close();
                            in = null;
                        } catch (IOException e) {
                            // A failed copy is counted and the loop goes on. The slot keeps the
                            // name and folder that were stored before the copy began.
                            failCount++;
                        } finally {
                            try {
                                if (out != null) out.close();
                            } catch (IOException e) {
                            }
                            try {
                                if (in != null) in.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
            // Partial failures produce a single dialog, but the upload still starts with every
            // slot, failed ones included.
            if (failCount > 0) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.error);
                dialog.setMessage(R.string.gallery_multi_upload_part_failed);
                dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
            startMultiUpload(resourcePaths, resourceNames);
        }
    }

    /**
     * Does nothing for an empty array. Otherwise the current folder becomes the destination and
     * the per-file folders go in src_path. The progress dialog is posted for 500 ms later, after
     * uploadMultiData has already started its thread.
     */
    private void startMultiUpload(String[] paths, String[] names) {
        Intent intent = new Intent();
        if (paths.length > 0) {
            intent.putExtra("path", getPath());
            intent.putExtra("src_path", paths);
            intent.putExtra("resource_names", names);

            uploadMultiData(intent);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    withoutFailShowProgressDialog();
                }
            }, 500);
        }
    }
    /**
     * Reloads through the base class only when user and password are both set.
     */
    @Override
    public void updateList() {
        if (getUser() == null || getPassword() == null) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            super.updateList();
        }
    }

    /**
     * Applies the same credential guard as updateList before reloading.
     */
    public void updateListResume() {
        if (getUser() != null && getPassword() != null) {
            super.updateList();
        }
    }

    /**
     * Every menu action first clears the static position in LargeThumbnailViewFragment and
     * requests focus. Reload, go-parent and the two separators are handled here and return true.
     * Title, tile, list and unknown buttons also go to the base class; for the title, the dialog
     * method returns false, so the base sees that tap too.
     */
    @Override
    public boolean onFragmentMenuItemSelected(FragmentMenu menu, View menuItem) {
        // 非選択ポジションを初期化
        LargeThumbnailViewFragment.position = -1;
        requestFocus();

        boolean isFinish = true;
        int itemId = menuItem.getId();
        if (itemId == R.id.action_reload) {
            // リロード
            updateList();
        } else if (itemId == R.id.action_go_parent) {
            // サーバー一覧へ戻る
            retrunServerList();
        } else if (itemId == R.id.action_up_separator) {
            // 上部セパレータ
            if (getActivity() instanceof ScrollActivity) {
                ScrollActivity scrollActivity = (ScrollActivity) getActivity();
                // The upper separator scrolls to page 1 only when ScrollActivity's last page is 2;
                // otherwise it does nothing.
                if (scrollActivity.getLastPage() == 2) {
                    scrollActivity.getScrollLayout().setCurrentItem(1);
                }
            }
        } else if (itemId == R.id.action_down_separator) {
            // 下部セパレータ

        } else if (itemId == R.id.menu_title) {
            // 戻れるフォルダ選択ダイアログ
            isFinish = showSelectBackPathDialog(menu, menuItem);

        } else if (itemId == R.id.action_tile) {
            // タイル表示
            Intent intent = new Intent();
            // Tile and list view re-open the same path with top=false, under events 536870935 and
            // 536870936.
            intent.putExtra("path", getPath());
            intent.putExtra("displayname", getDisplayName());
            intent.putExtra("top", false);

            sendFragmentEvent(536870935, intent);
            isFinish = false;

        } else if (itemId == R.id.action_list) {
            // リスト表示
            Intent intent = new Intent();
            intent.putExtra("path", getPath());
            intent.putExtra("displayname", getDisplayName());
            intent.putExtra("top", false);

            sendFragmentEvent(536870936, intent);
            isFinish = false;
        } else {
            isFinish = false;
        }

        if (isFinish) {
            return true;
        }
        return super.onFragmentMenuItemSelected(menu, menuItem);
    }

    /**
     * Back first closes an open drawer. If the drawer is closed it leaves select mode and redraws
     * the stored list, and only otherwise does it return to the server list.
     */
    @Override
    public void onBackPressed() {
        if (isOpenDrawer()) {
            closeDrawer();
        } else if (isSelectMode()) {
            // 選択モード時
            setSelectMode(false);
            // The menu is rebuilt before the list is redrawn, and setResourceList passes the new
            // select mode on to the adapter.
            initFragmentMenu();
            // リストの再描画
            setResourceList(resourceList);
        } else {
            retrunServerList();
        }
    }

    public void retrunServerList() {
        retrunServerList(true);
    }

    @Override
    public void showCanNotConnectToServerToast() {
        super.showCanNotConnectToServerToast();
    }


    /**
     * Always clears the last selected repository index to -1. With removeIndex true the fragment
     * finishes; with false only the running task is stopped and the fragment stays.
     */
    public void retrunServerList(boolean removeIndex) {
        AppPreferences.setLastSelectedRepositoryIndex(context, -1);
        if (removeIndex) {
            finishFragment(true);
        } else {
            stopTask();
        }
    }

    /**
     * Handles the drop, cross-repository copy, upload and deferred-upload events and returns true
     * for them. Any other type goes to the base class. The numbers in each pair are treated alike.
     */
    @Override
    public boolean onFragmentEvent(FragmentEvent event) {
        event.getSource();
        int eventType = event.getEventType();
        boolean isFinish = true;
        switch (eventType) {
            case 268435472:
            case 268435473:
                // アイテムドロップ
                onItemDropped(event);
                break;
            case 268435474:
            case 268435475:
                // リポジトリ間コピー
                copyData(event.getEventData());
                break;
            case 268435476:
            case 268435477:
                // ファイルアップロード
                uploadData(event.getEventData());
                break;
            // Deferred upload: the progress dialog is shown, then the handler checks after 500 ms
            // and again every 200 ms until the current task's finishTaskFlag is set.
            case 268435481:
                // タスク完了を待ってからアップロード
                withoutFailShowProgressDialog();
                // When the task is done, the event's path moves to src_path, the current folder
                // becomes path and mode becomes 4, which is the layout uploadData expects. When
                // isWritable is false, the rebuilt intent is sent on as event 536870929 instead of
                // being uploaded.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getTask().finishTaskFlag) {
                            withoutFailDismissProgressDialog();
                            if (isWritable() == false) {
                                Intent intent1 = event.getEventData();
                                intent1.putExtra("src_path", intent1.getStringExtra("path"));
                                intent1.putExtra("path", getPath());
                                intent1.putExtra("mode", 4);
                                sendFragmentEvent(536870929, intent1);
                            } else {
                                Intent intent1 = event.getEventData();
                                intent1.putExtra("src_path", intent1.getStringExtra("path"));
                                intent1.putExtra("path", getPath());
                                intent1.putExtra("mode", 4);
                                uploadData(intent1);
                            }
                        } else {
                            handler.postDelayed(this, 200);
                        }
                    }
                }, 500);
                break;
            default:
                isFinish = false;
                break;
        }

        if (isFinish) {
            return true;
        }
        return super.onFragmentEvent(event);
    }



        /**
         * Runs on a new thread, so the caller returns at once. Each source is a folder plus / plus
         * a name, for example /cache and a.jpg give /cache/a.jpg.
         * DragUploadService.createUploadList adds it to uploadList against the current folder with
         * the domain removed. An exception for one file is printed and the other files still run.
         * With no FileManager the list stays empty, but the overwrite check is reached either way.
         */
        private void uploadMultiData(final Intent data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = data.getExtras();
                Intent intent = new Intent(context, DragUploadService.class);
                intent.putExtra("index", getIndex());
                intent.putExtra("user", getUser());
                intent.putExtra("password", getPassword());
                intent.putExtra("proxy_user", getProxyUser());
                intent.putExtra("proxy_password", getProxyPassword());
                intent.putExtra("path", bundle.getString("path"));
                intent.putExtra("displayname", getDisplayName());
                intent.putExtra("local_path", bundle.getString("src_path"));
                intent.putExtra("resource_names", bundle.getStringArray("resource_names"));

                FileManager fileManager = RepositoryLogin.getFileManager(intent, context);

                ArrayList<TransferFile> uploadList = new ArrayList<TransferFile>();

                // The domain is stored in this fragment and in DragUploadService before the path
                // is stripped, so onBroadcast can compare progress paths the same way later.
                String tmpDomain = RepositoryLogin.getDomain(intent.getExtras(), context);
                domain = tmpDomain;
                DragUploadService.setDomain(tmpDomain);
                String path = PathUtils.getNormalizedPath(getPath());
                path = PathUtils.removeDomain(tmpDomain, path);

                String[] names = data.getStringArrayExtra("resource_names");
                String[] paths = data.getStringArrayExtra("src_path");
                // names and paths are parallel arrays, read by the same index.
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    if (fileManager != null) {
                        String srcPath = paths[i]
                                + "/" + names[i];
                        if (!"/".equals(srcPath)) {
                            try {
                                DragUploadService.createUploadList(
                                        fileManager, uploadList, srcPath, path);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // 既に同じファイルが存在しないかチェック
                showOverwriteConfirmDialog(uploadList, intent, getPath());
            }
        };
        new Thread(runnable).start();
    }
    /**
     * Follows the same flow as uploadMultiData but with one source folder for all names. In mode 4
     * the intent gives the destination in path and the source folder in src_path. In any other
     * mode it uploads from the folder in path into the current folder. The progress dialog is
     * requested from this worker thread before the list is built.
     */
    private void uploadData(final Intent data) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Bundle bundle = data.getExtras();
                withoutFailShowProgressDialog();
                Intent intent = new Intent(context, DragUploadService.class);
                intent.putExtra("index", getIndex());
                intent.putExtra("user", getUser());
                intent.putExtra("password", getPassword());
                intent.putExtra("proxy_user", getProxyUser());
                intent.putExtra("proxy_password", getProxyPassword());
                intent.putExtra("path", bundle.getString("path"));
                intent.putExtra("displayname", getDisplayName());
                intent.putExtra("local_path", bundle.getString("src_path"));
                intent.putExtra("resource_names", bundle.getStringArray("resource_names"));

                FileManager fileManager = RepositoryLogin.getFileManager(intent, context);

                ArrayList<TransferFile> uploadList = new ArrayList<TransferFile>();

                String tmpDomain = RepositoryLogin.getDomain(intent.getExtras(), context);
                domain = tmpDomain;
                DragUploadService.setDomain(tmpDomain);
                String path;
                // Mode 4 example: path /dest, src_path /tmp and name a.txt give the source
                // /tmp/a.txt, uploaded into the normalized /dest with the domain removed.
                if (bundle.getInt("mode") == 4) {
                    path = PathUtils.getNormalizedPath(bundle.getString("path"));
                } else {
                    path = PathUtils.getNormalizedPath(getPath());
                }
                path = PathUtils.removeDomain(tmpDomain, path);

                String[] names = data.getStringArrayExtra("resource_names");
                for (int i = 0; i < names.length; i++) {
                    String name = names[i];
                    if (fileManager != null) {
                        String srcPath;
                        if (bundle.getInt("mode") == 4) {
                            srcPath = bundle.getString("src_path") + "/" + names[i];
                        } else {
                            srcPath = bundle.getString("path") + "/" + names[i];
                        }
                        if (!"/".equals(srcPath)) {
                            try {
                                DragUploadService.createUploadList(
                                        fileManager, uploadList, srcPath, path);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // 既に同じファイルが存在しないかチェック
                showOverwriteConfirmDialog(uploadList, intent, getPath());
            }
        };
        new Thread(runnable).start();
    }
    private void copyData(Intent data) {
    }

    /**
     * Passes the upload list, the service intent and the current path to
     * OverwriteConfirmDialogHandler with false as its last flag. Building and showing the dialog
     * is left to that handler.
     */
    public void showOverwriteConfirmDialog(ArrayList<TransferFile> uploadList,
                                           Intent intent, String currentPath) {
        OverwriteConfirmDialogHandler handler
                = new OverwriteConfirmDialogHandler(this, uploadList, intent, currentPath, false);
        handler.showDialog();
    }

    /**
     * Builds the same three arrays as startDownload, but from selectedItemList, and sends them to
     * the host activity with the pane-dependent event type. It then leaves select mode, redraws
     * the stored list and rebuilds the menu.
     */
    protected void onItemDropped(FragmentEvent event) {
        Intent intent = new Intent();
        intent.putExtra("index", getIndex());
        intent.putExtra("user", getUser());
        intent.putExtra("password", getPassword());
        intent.putExtra("proxy_user", getProxyUser());
        intent.putExtra("proxy_password", getProxyPassword());
        intent.putExtra("path", getPath());

        String[] resourceNameArray = new String[selectedItemList.size()];
        String[] shareFlgArray = new String[selectedItemList.size()];
        String[] shareNameArray = new String[selectedItemList.size()];
        for (int i = 0; i < resourceNameArray.length; i++) {
            IResource item = (IResource) selectedItemList.get(i);
            // Only RepositoryResource items with an empty folder type get a name, flag 0 and a
            // null share name. Other items are skipped by continue and keep null in all three
            // slots.
            if (!(item instanceof RepositoryResource && ((RepositoryResource) item).getFolderType().equals(""))) {
                continue;
            } else {
                resourceNameArray[i] = item.getName();
            }
            shareFlgArray[i] = "0";
            shareNameArray[i] = null;
        }
        intent.putExtra("resource_names", resourceNameArray);
        intent.putExtra("share_flgs", shareFlgArray);
        intent.putExtra("share_names", shareNameArray);

        int eventType = (getParentContainerId() == R.id.first_content)
                ? 268435474 : 268435475;
        notifyActivity(new FragmentEvent(this, eventType, intent));
        setSelectMode(false);
        setResourceList(resourceList);
        initFragmentMenu();
    }

    /**
     * Download end closes the progress dialog. Upload end reloads the list and closes it. Upload
     * progress closes it and updates the matching row. Download progress causes no change. Every
     * broadcast is then passed to the base class as well.
     */
    @Override
    public void onBroadcast(Intent intent, String action) {
        String path = intent.getStringExtra("path");
        if (getActivity() instanceof ScrollActivity) {
            getActivity().getResources();
        }
        if (action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_END")) {
            // ダウンロードの終了
            dismissProgressDialog();
        } else if (action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS")) {
            // ダウンロード中
        } else if (action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_END")) {
            // アップロード終了
            updateList();
            dismissProgressDialog();
        } else if (action.equals("jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS")) {
            // アップロード中
            dismissProgressDialog();
                // Rows are updated only when the broadcast file's folder, taken by
                // PathUtils.getResourcePath from its normalized path, equals the current
                // normalized path with the stored domain removed, so progress for other folders
                // leaves this list alone. The adapter change is posted to the handler, and
                // resourceList is then read back from the adapter so a later redraw keeps the
                // progress.
                if (PathUtils.getResourcePath(PathUtils.getNormalizedPath(path)).equals(
                        PathUtils.removeDomain(domain, (PathUtils.getNormalizedPath(getPath()))))) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                adapter.setUploadResourceProgress(intent);
                                resourceList = adapter.getResourceList();
                            }
                        }
                    });
                }
        }
        super.onBroadcast(intent, action);
    }

    /**
     * Builds a dialog of path segments the user can jump back to. skipPath is true when the first
     * non-empty segment equals the last segment of the stored url preference, and that choice
     * decides both the labels and how a tap maps back to a path. The method always returns false,
     * so onFragmentMenuItemSelected also passes the title tap to the base class.
     */
    public synchronized boolean showSelectBackPathDialog(FragmentMenu menu, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.back_path));
        String tmpPath = getPath();
        String rootPath = RepositoryPreferences.getPrefs(getActivity(), getIndex()).getString("url", "");
        // Example: //root/a/b collapses to /root/a/b, loses one leading slash to become root/a/b,
        // and splits into root, a, b.
        while (tmpPath.indexOf("//") != -1) {
            tmpPath = tmpPath.replace("//", "/");
        }
        tmpPath = tmpPath.startsWith("/") ? tmpPath.substring(1, tmpPath.length()) : tmpPath;
        String[] splitPath = tmpPath.split("/");

        boolean skipPath = false;
        if (splitPath.length > 0) {
            // An empty first segment makes the comparison use the second segment, when there is
            // one.
            if (!splitPath[0].equals("")) {
                skipPath = rootPath.substring(
                        rootPath.lastIndexOf("/") + 1, rootPath.length()).equals(splitPath[0]);
            } else {
                if (splitPath.length > 1) {
                    skipPath = rootPath.substring(
                            rootPath.lastIndexOf("/") + 1, rootPath.length()).equals(splitPath[1]);
                }
            }
        }
        // 現在のフォルダ表示を加える
        if (splitPath.length == 0) {
            splitPath = new String[1];
        }
        // segments is cloned before (TOP) overwrites the first entry, so a tap in the non-rooted
        // list still uses the real folder name.
        final String[] segments = splitPath.clone();
        // Non-rooted labels are a server-list row, (TOP) in place of the first segment, and then
        // the rest: root, a, b shows as server list, (TOP), a, b.
        if (!skipPath) {
            String[] tmp = new String[splitPath.length + 1];
            splitPath[0] = "(TOP)";
            tmp[0] = "サーバー一覧";
            for (int i = 0; i < splitPath.length; i++) {
                tmp[i + 1] = splitPath[i];
            }
            splitPath = tmp;
        } else {
            // Rooted labels drop the first segment when getCanMoveUpperFolder returns 0 and keep
            // all segments otherwise, so root, a, b shows as a, b or as root, a, b.
            int canMove = AppPreferences.getCanMoveUpperFolder(context);
            if (canMove == 0) {
                String[] tmp = new String[splitPath.length - 1];
                for (int i = 1; i < splitPath.length; i++) {
                    tmp[i - 1] = splitPath[i];
                }
                splitPath = tmp;
            } else {
                String[] tmp = new String[splitPath.length];
                for (int i = 0; i < splitPath.length; i++) {
                    tmp[i] = splitPath[i];
                }
                splitPath = tmp;
            }
        }

        final boolean rooted = skipPath;
        // A rooted tap reads the label array itself. A non-rooted tap reads the cloned segments,
        // shifted down by one because row 0 is the server list.
        String[] list = rooted ? splitPath : segments;
        builder.setItems(splitPath, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                // Row 0 of a non-rooted list returns to the server list instead of navigating.
                if (!rooted && which == 0) {
                    retrunServerList();
                    return;
                }
                int last = rooted ? which : which - 1;
                Log.d("TEST", list[last]);
                StringBuilder path = new StringBuilder();
                // The default folder path loses one leading and one trailing slash. It is added as
                // /default in front of the path unless it equals the first list entry.
                String defaultFolderPath = AppPreferences.getDefaultFolderPath();
                defaultFolderPath = defaultFolderPath.startsWith("/")
                        ? defaultFolderPath.substring(1, defaultFolderPath.length())
                        : defaultFolderPath;
                defaultFolderPath = defaultFolderPath.endsWith("/")
                        ? defaultFolderPath.substring(0, defaultFolderPath.length() - 1)
                        : defaultFolderPath;
                if (!list[0].equals(defaultFolderPath)) {
                    path.append("/" + defaultFolderPath);
                }
                // Joins the segments up to the chosen one. Example: non-rooted root, a, b with
                // default folder root: row 2 gives last 1, no prefix, and the path root/a with
                // display name a. With default folder other, the same row gives /other/root/a.
                for (int i = 0; i <= last; i++) {
                    if (path.length() != 0) {
                        path.append("/");
                    }
                    path.append(list[i]);
                }
                String dirPath = path.toString();
                Intent intent = new Intent();
                intent.putExtra("path", dirPath);
                intent.putExtra("displayname", dirPath.split("/")[dirPath.split("/").length - 1]);
                // Uses the same thumbnail-or-list event choice as the make-directory header.
                if (RepositoryResourceListFragment.this instanceof RepositoryResourceThumbnailListFragment) {
                    sendFragmentEvent(536870937, intent);
                } else {
                    sendFragmentEvent(536870931, intent);
                }
            }
        });
        builder.setNegativeButton(getActivity().getResources().getString(R.string.cancel), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        return false;
    }
}
