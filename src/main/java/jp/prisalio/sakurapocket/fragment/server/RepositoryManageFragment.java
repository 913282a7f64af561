/*
 * Routes numbered fragment events for the repository screens, handling the known types itself and
 * forwarding the rest, plus some handled ones, to the base class. Handlers start repository lists,
 * resource lists, thumbnail lists, destination-select and web-view fragments, or send the incoming
 * Intent to a detail activity. Several handlers rebuild a stack of lists, one per folder level, by
 * trimming slashes from a path, splitting it on "/" and starting a fragment for each longer
 * prefix. Static fields hold the repository index, the credentials and lastAuthCout, the number of
 * lists the latest rebuild started. A later event uses lastAuthCout to close that many screens
 * again. Upload flows carry one Intent's extras through destination-select fragments and end
 * either by storing the Intent on the application object or by starting an upload list that is
 * told about the destination after a delay.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.DeliveryFolderActivity;
import jp.prisalio.sakurapocket.activity.GetRepositoryResourceDetailActivity;
import jp.prisalio.sakurapocket.activity.WebpubActivity;
import jp.prisalio.sakurapocket.fragment.WebViewFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.pref.RepositoryPreferences;
import jp.prisalio.sakurapocket.util.FileUtils;
import jp.prisalio.sakurapocket.util.PathUtils;

public class RepositoryManageFragment extends AbstManageFragment {

    /**
     * Static, so it is shared by every instance of this manager; the handlers only ever reset it
     * to 0 together with lastAuthCout and backCount.
     */
    public static int authCount;

    /**
     * 今現在何番目のrepositoryを使用しているか表す
     */
    public static int index;

    /**
     * Count of list fragments started by the most recent path rebuild, plus any upload list. The
     * handler for 268435490 calls finishFragment until backCount reaches this value. It is static,
     * so every instance reads and writes the same count.
     */
    public static int lastAuthCout;
	/**
	 * Static credentials shared across instances; they are read when the root list is rebuilt for
	 * repository 0, when an upload destination is finished and when upload credentials are stored
	 * on the application object.
	 */
	public static String password;
	public static String username;
	String path;
    /**
     * Takes the "top" flag of the last open-path event (536870915, 535, 536, 544) so isTop() can
     * report it later.
     */
    boolean isTop = false;
    /**
     * 認証戻り回数
     */
    public int backCount = 0;

	/**
	 * The arguments Bundle is empty; only the parent container id is configured, and it is later
	 * passed on to the first child fragment.
	 */
	public static RepositoryManageFragment newInstance(int parentContainerId) {
		RepositoryManageFragment fragment = new RepositoryManageFragment();
		fragment.setParentContainerId(parentContainerId);
		Bundle arguments = new Bundle();
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public AbstFragment createFirstFragment() {
		// The repository list is the root screen and receives the same parent container id as this
		// manager.
		AbstFragment firstFragment = RepositoryListFragment.newInstance();
		firstFragment.setParentContainerId(getParentContainerId());
		return firstFragment;
	}

	@Override
	public boolean onFragmentEvent(FragmentEvent event) {
		// true means the event is fully handled here; any branch that leaves it false also gives
		// the base class's onFragmentEvent a chance to handle the event.
		boolean result = true;
		event.getEventType();
		Intent data = event.getEventData();
        switch (event.getEventType()) {
            // Sets up a destination selection. The back-stack count is recorded only while
            // checkCount is negative, so when this event arrives several times in a row (as the
            // deep-upload handler posts it), the count from the first arrival is kept.
            case 268435457: {
                //移動・コピー先選択画面へ遷移
                if (getCheckCount() < 0) {
                    setCheckCount(getBackStackCount());
                }
                // Mode 4 uses the upload variant, which builds the fragment from all extras
                // instead of four single values.
                if (data.getIntExtra("mode", -1) == 4) {
                    uploadDestinationSelectFragment(data);
                    break;
                }
                startDestinationSelectFragment(data.getStringExtra("path"),
                        data.getStringExtra("src_path"), data.getIntExtra("mode", -1),
                        data.getStringExtra("back_path"));
                break;
            }

            // Ends a destination selection: goes back to the back-stack depth saved by 268435457,
            // then either reports the chosen path or, when no path was chosen, rebuilds the lists
            // for back_path.
            case 268435459: {
                //移動・コピー先選択完了時
                popBackStackForCheckCount();
                // Set to -1 so the next 268435457 event records a fresh back-stack count.
                setCheckCount(-1);
                // A null or empty "path" skips both reports and falls through to rebuilding the
                // lists from back_path.
                if (data.getExtras().getString("path") != null
                        && !data.getExtras().getString("path").equals("")) {
                    if (data.getIntExtra("mode", -1) == 4) {
                        // For uploads the current fragment is finished first and the result is
                        // stored on the application object instead of being sent to a visible
                        // list.
                        finishFragment(true);
                        onUploadEndSelectDestination(data);
                        break;
                    }
                    onEndSelectDestination(data);
                    break;
                }
                // The counters start from zero because this branch starts a new run of lists whose
                // count must be exact for the 268435490 pop loop.
                String save_url = data.getStringExtra("back_path");
                lastAuthCout = 0;
                authCount = 0;
                backCount = 0;
                String displayname = data.getStringExtra("displayname");
                // Without back_path nothing is rebuilt; the counters stay reset and the event
                // still counts as handled.
                if (save_url == null) {
                    break;
                }
                // The rebuild works on repository 0 and copies the static credentials into the
                // application object as that repository's first user and password.
                ProselfApp app = (ProselfApp) getActivity().getApplication();
                app.clearRepositoryInfo(getParentContainerId());
                app.setRepositoryIndex(getParentContainerId(), 0);
                app.setFirstRepositoryUser(username);
                app.setFirstRepositoryPassword(password);
                // Strips at most one leading and one trailing slash so the split does not produce
                // empty end segments.
                if (save_url.startsWith("/")) {
                    save_url = save_url.substring(1);
                }
                if (save_url.endsWith("/")) {
                    save_url = save_url.substring(0, save_url.length() - 1);
                }
                // Example: "/a/b/" becomes "a/b" and splits to ["a", "b"]; "/" becomes "" and
                // splits to [""], whose first element is empty.
                String[] splitpath = save_url.split("/");
                StringBuilder backpathroop = new StringBuilder("/");
                // The repository URL of index 0 decides below whether the path's first segment is
                // the repository's own last URL segment.
                String url = RepositoryPreferences.getPrefs(getActivity(), 0)
                        .getString("url", "");

                // An empty path means the root alone: one list at "/" marked top, and lastAuthCout
                // ends at 1.
                if (splitpath[0].length() == 0) {
                    lastAuthCout++;
                    startRepositoryResourceListFragment("/", true, displayname);

                } else if (!url.substring(url.lastIndexOf("/") + 1, url.length()).equals(splitpath[0])) {

                    // Root "/" is started first, then every deeper prefix. Example: ["a", "b"]
                    // when the URL ends with a different segment starts "/" (top), "/a/" and
                    // "/a/b/", giving lastAuthCout 3; the extra pass at i == length only starts
                    // the full path and then exits.
                    for (int i = 0; i <= splitpath.length; i++) {

                        boolean top = i == 0;
                        lastAuthCout++;
                        startRepositoryResourceListFragment(backpathroop.toString(), top, displayname);

                        if (i < splitpath.length) {
                            backpathroop.append(splitpath[i]);
                            backpathroop.append("/");
                        } else {
                            break;
                        }

                    }

                } else {

                    // When the first segment matches the URL's last segment, the root list is not
                    // started and "/a/" is the top. Example: ["a", "b"] starts "/a/" (top) and
                    // "/a/b/", giving lastAuthCout 2.
                    for (int i = 0; i < splitpath.length; i++) {

                        boolean top = i == 0;
                        backpathroop.append(splitpath[i]);
                        backpathroop.append("/");
                        lastAuthCout++;
                        startRepositoryResourceListFragment(backpathroop.toString(), top, displayname);

                    }

                }
                break;
            }

            // Credentials and proxy credentials come straight from the event extras; the index
            // defaults to -1 when absent.
            case 268435463:
                startWebViewFragment(data.getIntExtra("index", -1), data.getStringExtra("user"),
                        data.getStringExtra("password"), data.getStringExtra("proxy_user"),
                        data.getStringExtra("proxy_password"), data.getStringExtra("path"));
                break;

            case 268435480:
                //PreferenceCloseイベント発火
                onNotifyPreferenceDialogClosed();
                break;

            // Repeats finishFragment(true) until hasBackStack() reports false, then still forwards
            // the event to the base class.
            case 268435493:
                while (hasBackStack()) {
                    finishFragment(true);
                }
                result = false;
                break;

            // The public_address extra is the only value passed on.
            case 536870921:
                startSelectProcessFragment(data.getStringExtra("public_address"));
                break;

            case 268435489:
                // Closes one fragment, then forwards the event to the base class.
                finishFragment(true);
                result = false;
                break;

            case 268435490:
                // Closes exactly the number of lists the last rebuild counted. Example:
                // lastAuthCout 3 and backCount 0 call finishFragment three times and leave
                // backCount at 3.
                while (backCount < lastAuthCout) {
                    backCount++;
                    this.finishFragment(true);
                }
                result = false;
                break;

            case 268435491: {
                // Stores the credentials from the extras on this manager through setUser and
                // setPassword; getUser and getPassword later hand them to upload list fragments.
                Bundle extras = data.getExtras();
                setUser(extras.getString("user_auth_info"));
                setPassword(extras.getString("password_auth_info"));
                result = false;
                break;
            }

            // These two types are passed to the activity and count as handled here.
            case 536870913:
            case 536870914:
                notifyActivity(event);
                break;

            // Starts one list for a path. lastAuthCout starts at 1 because exactly one fragment is
            // started.
            case 536870915: {
                lastAuthCout = 1;
                authCount = 0;
                backCount = 0;
                String path = data.getStringExtra("path");
                boolean checkNum1 = data.getBooleanExtra("top", true);
                ProselfApp osa = (ProselfApp) getActivity()
                        .getApplication();

                // The repository is switched only for a null path or when last_path_flag is set,
                // and only if the index extra is at least 0. The new index is then written to the
                // application object, the preferences and the static field.
                if (path == null || data.getBooleanExtra("last_path_flag", false)) {
                    int indexNam = data.getIntExtra("index", -1);
                    if (indexNam >= 0) {
                        osa.clearRepositoryInfo(getParentContainerId());
                        osa.setRepositoryIndex(getParentContainerId(),
                                indexNam);
                        AppPreferences.setLastSelectedRepositoryIndex(context, indexNam);
                        index = indexNam;
                    }
                }

                // The path is stored on the application object even when it is null.
                osa.setPath(path);
                startRepositoryResourceListFragment(path, checkNum1, data.getStringExtra("displayname"));
                // The top flag defaults to true when the extra is missing.
                isTop = checkNum1;
                break;
            }

            case 536870916:
                //リソース詳細表示
                data.setClass(context,
                        GetRepositoryResourceDetailActivity.class);
                // Each of these three cases reuses the incoming Intent with its extras, changes
                // only its target class and sends it with request code 288. A result therefore
                // cannot tell by code which of the three activities returned.
                startActivityForResult(data, 288);
                break;

            case 536870917:
                //リソース詳細表示
                data.setClass(context,
                        WebpubActivity.class);
                startActivityForResult(data, 288);
                break;

            case 536870918:
                //リソース詳細表示
                data.setClass(context,
                        DeliveryFolderActivity.class);
                startActivityForResult(data, 288);
                break;

            // Rebuilds the list stack for a path in the repository chosen by the index extra,
            // using the same three shapes as 268435459 but without changing the application's
            // repository info. Nothing is started when the path is null or the index is negative.
            case 536870928: {
                lastAuthCout = 0;
                authCount = 0;
                backCount = 0;
                String save_url = data.getStringExtra("path");
                String displayname = data.getStringExtra("displayname");
                if (save_url != null) {
                    int intNum = data.getIntExtra("index", -1);
                    if (intNum >= 0) {
                        if (save_url.startsWith("/")) {
                            save_url = save_url.substring(1);
                        }
                        if (save_url.endsWith("/")) {
                            save_url = save_url.substring(0, save_url.length() - 1);
                        }
                        String[] splitpath = save_url.split("/");
                        StringBuilder backpathroop = new StringBuilder("/");
                        // The URL comes from the preferences of the given index, not of repository
                        // 0.
                        String url = RepositoryPreferences.getPrefs(getActivity(), intNum)
                                .getString("url", "");

                        if (splitpath[0].length() == 0) {
                            lastAuthCout++;
                            startRepositoryResourceListFragment("/", true, displayname);

                        } else if (!url.substring(url.lastIndexOf("/") + 1, url.length()).equals(splitpath[0])) {

                            for (int i = 0; i <= splitpath.length; i++) {

                                boolean top = i == 0;
                                lastAuthCout++;
                                startRepositoryResourceListFragment(backpathroop.toString(), top, displayname);

                                if (i < splitpath.length) {
                                    backpathroop.append(splitpath[i]);
                                    backpathroop.append("/");
                                } else {
                                    break;
                                }

                            }

                        } else {

                            for (int i = 0; i < splitpath.length; i++) {

                                boolean top = i == 0;
                                backpathroop.append(splitpath[i]);
                                backpathroop.append("/");
                                lastAuthCout++;
                                startRepositoryResourceListFragment(backpathroop.toString(), top, displayname);

                            }

                        }
                    }
                }
                // Always forwarded to the base class, whether or not any list was started.
                result = false;
                break;
            }

            // Opens a destination selection several levels deep. It first steps back, then starts
            // the deep select fragment, then replays the 268435457 event once per level after a
            // delay so each level gets its own destination screen.
            case 536870929: {
                //複数階層下へのアップロード先選択
                String deepPath = data.getStringExtra("path");
                if (deepPath != null) {
                    if (deepPath.startsWith("/")) {
                        deepPath = deepPath.substring(1);
                    }
                    if (deepPath.endsWith("/")) {
                        deepPath = deepPath.substring(0, deepPath.length() - 1);
                    }
                    String[] splitpath = deepPath.split("/");
                    StringBuilder backpathroop = new StringBuilder("/");
                    // Calls onBackPressed once per segment plus one more. Example: "/a/b" gives
                    // ["a", "b"] and three calls. The split never returns an empty array here, so
                    // the else branch is not reached.
                    if (splitpath.length > 0) {
                        for (int i = 0; i <= splitpath.length; i++) {
                            onBackPressed();
                        }
                    } else {
                        onBackPressed();
                    }
                    // Started before any posted event runs, so the delayed events are handled
                    // after this fragment is in place.
                    uploadDeepDestinationSelectFragment(data);
                    // For the root only, one event with path "/" is posted after 200 ms, and the
                    // repository info for the container is reset to the static index before it is
                    // handled.
                    if (splitpath[0].length() == 0) {
                        data.putExtra("path", "/");
                        final FragmentEvent rootEvent = new FragmentEvent(this, 268435457, data);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ProselfApp app = (ProselfApp) getActivity().getApplication();
                                app.clearRepositoryInfo(getParentContainerId());
                                app.setRepositoryIndex(getParentContainerId(), index);
                                onFragmentEvent(rootEvent);
                            }
                        }, 200);
                    } else {
                        String firstPath = "";
                        String secondPath = "";
                        // Computes the path of the first level, which is "/"; the loop exits once
                        // i reaches the segment count.
                        for (int i = 0; i <= splitpath.length; i++) {
                            if (i == 0) {
                                firstPath = backpathroop.toString();
                            } else if (i == 1) {
                                secondPath = backpathroop.toString();
                            }
                            if (i >= splitpath.length) {
                                break;
                            }
                            backpathroop.append(splitpath[i]);
                            backpathroop.append("/");
                        }
                        // Every event wraps the same Intent, so the "path" each handler reads is
                        // whatever was put last before it runs. The 200 ms and 500 ms delays make
                        // the "/" event run before the later ones. Each later event carries the
                        // next deeper prefix.
                        backpathroop = new StringBuilder("/");
                        // Example: "/a/b" posts "/" at 200 ms, then "/a/" and "/a/b/" at 500 ms
                        // each. Each runnable writes its own prefix into the shared Intent just
                        // before it calls onFragmentEvent.
                        for (int i = 0; i <= splitpath.length; i++) {
                            // Both events are created on every pass, but only one of them is
                            // posted, chosen by whether i is 0.
                            final FragmentEvent firstEvent = new FragmentEvent(this, 268435457, data);
                            final FragmentEvent nextEvent = new FragmentEvent(this, 268435457, data);
                            if (i == 0) {
                                final String firstEventPath = firstPath;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        firstEvent.getEventData().putExtra("path", firstEventPath);
                                        ProselfApp app = (ProselfApp) getActivity().getApplication();
                                        // Only the first event resets the container's repository
                                        // info to the static index; the later ones rely on that
                                        // reset.
                                        app.clearRepositoryInfo(getParentContainerId());
                                        app.setRepositoryIndex(getParentContainerId(), index);
                                        onFragmentEvent(firstEvent);
                                    }
                                }, 200);
                            } else {
                                final String nextEventPath = backpathroop.toString();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextEvent.getEventData().putExtra("path", nextEventPath);
                                        onFragmentEvent(nextEvent);
                                    }
                                }, 500);
                            }
                            if (i >= splitpath.length) {
                                break;
                            }
                            backpathroop.append(splitpath[i]);
                            backpathroop.append("/");
                        }
                    }
                }
                break;
            }

            // Opens a default folder in repository 0: one list at the given path as top, then a
            // second list at that path with the fixed suffix appended. This gives lastAuthCout 2.
            case 536870930: {
                lastAuthCout = 0;
                authCount = 0;
                backCount = 0;
                String path_default = data.getStringExtra("path");
                index = 0;
                AppPreferences.setLastSelectedRepositoryIndex(context, index);
                lastAuthCout++;
                startRepositoryResourceListFragment(path_default, true, "");
                // The unsuffixed path is saved, so 536870934 can later repeat this without an
                // event path.
                AppPreferences.setDefaultFolderPath(path_default);
                // Plain concatenation with no separator: a path of "/x/" becomes "/x/" followed by
                // the suffix, while "/x" would run the two together.
                path_default = path_default + "sakura_pocket";
                lastAuthCout++;
                startRepositoryResourceListFragment(path_default, false, "");
                ((ProselfApp) getActivity().getApplication()).setPath(path_default);
                break;
            }

            // Rebuilds the lists for a path without the repository URL check, so the root list is
            // started only when the path itself is empty.
            case 536870931: {
                lastAuthCout = 0;
                authCount = 0;
                backCount = 0;

                String backPath = data.getStringExtra("path");
                String displayname = data.getStringExtra("displayname");
                if (backPath != null) {
                    if (backPath.startsWith("/")) {
                        backPath = backPath.substring(1);
                    }
                    if (backPath.endsWith("/")) {
                        backPath = backPath.substring(0, backPath.length() - 1);
                    }
                    String[] splitpath_back = backPath.split("/");
                    StringBuilder backpathroop_back = new StringBuilder("/");

                    if (splitpath_back[0].length() == 0) {
                        lastAuthCout++;
                        startRepositoryResourceListFragment("/", true, displayname);
                    } else {
                        // Each segment is appended before its list starts, so ["a", "b"] starts
                        // "/a/" (top) and "/a/b/"; the pass at i == length only exits.
                        for (int i = 0; i <= splitpath_back.length; i++) {
                            if (i < splitpath_back.length) {
                                backpathroop_back.append(splitpath_back[i]);
                                backpathroop_back.append("/");
                            } else {
                                break;
                            }
                            boolean top_back = i == 0;
                            lastAuthCout++;
                            startRepositoryResourceListFragment(backpathroop_back.toString(), top_back, displayname);
                        }
                    }

                }
                // Forwarded to the base class even after the rebuild.
                result = false;
                break;
            }

            // A file chosen from device storage becomes the upload source, and two upload
            // destination screens are started: the base path and its suffixed subfolder.
            case 536870932:
                //ストレージからリソース選択時
            {
                if (getCheckCount() < 0) {
                    setCheckCount(getBackStackCount());
                }
                lastAuthCout = 0;
                authCount = 0;
                String passData;
                if (data.getData().toString().startsWith("file://")) {
                    passData = data.getData().getPath();
                } else {
                    passData = FileUtils.getPath(context, data.getData());
                }
                // The resolved path is split into a folder part and a single name, stored as
                // "src_path" and a one-element "resource_names" array.
                String resourcePath = PathUtils.getResourcePath(passData);

                String[] resource_names = new String[1];
                resource_names[0] = PathUtils.getResourceName(passData);

                data.putExtra("resource_names", resource_names);
                data.putExtra(
                        "src_path",
                        resourcePath);
                String pathData = data.getStringExtra("path");
                data.putExtra("path", pathData);
                data.putExtra("top", true);
                lastAuthCout++;
                // The first upload screen is started while "path" and "top" still hold the base
                // values, before they are overwritten for the second screen.
                uploadDestinationSelectFragment(data);
                // The suffixed path is both the destination and back_path of the second screen,
                // which is marked as not top.
                data.putExtra("path", pathData + "sakura_pocket");
                data.putExtra("top", false);
                data.putExtra("back_path", pathData + "sakura_pocket");
                lastAuthCout++;
                uploadDestinationSelectFragment(data);
            }

            break;

            case 536870933:
                // The static credentials are copied into this manager first because
                // endUploadDestination hands getUser and getPassword to the fragments it creates.
                setUser(username);
                setPassword(password);
                endUploadDestination(data);
                break;

            // Repeats the default-folder opening from the path saved by 536870930 or 536870945. If
            // nothing was saved, the event is forwarded to the base class and no list is started.
            case 536870934: {
                lastAuthCout = 0;
                authCount = 0;
                backCount = 0;
                String path_default = AppPreferences.getDefaultFolderPath();
                if (path_default == null) {
                    result = false;
                    break;
                }
                index = 0;
                AppPreferences.setLastSelectedRepositoryIndex(context, index);
                lastAuthCout++;
                startRepositoryResourceListFragment(path_default, true, "");
                path_default = path_default + "sakura_pocket";
                lastAuthCout++;
                startRepositoryResourceListFragment(path_default, false, "");
                ((ProselfApp) getActivity().getApplication()).setPath(path_default);
                break;
            }

            // Works like 536870915 but starts a thumbnail list through the variant that passes
            // false as startFragment's second argument.
            case 536870935: {
                lastAuthCout = 1;
                authCount = 0;
                backCount = 0;
                String ohohoho = data.getStringExtra("path");
                boolean checkNum2 = data.getBooleanExtra("top", true);
                ProselfApp rty = (ProselfApp) getActivity()
                        .getApplication();
                if (ohohoho == null || data.getBooleanExtra("last_path_flag", false)) {
                    int intNum = data.getIntExtra("index", -1);
                    if (intNum >= 0) {
                        rty.clearRepositoryInfo(getParentContainerId());
                        rty.setRepositoryIndex(getParentContainerId(), intNum);
                        AppPreferences.setLastSelectedRepositoryIndex(context, intNum);
                        index = intNum;
                    }
                }

                rty.setPath(ohohoho);
                startRepositoryResourceThumbnailListFragment(ohohoho, checkNum2, data.getStringExtra("displayname"));
                isTop = checkNum2;
                break;
            }

            // Works like 536870915 but starts a plain list through the variant that passes false
            // as startFragment's second argument.
            case 536870936: {
                lastAuthCout = 1;
                authCount = 0;
                backCount = 0;
                String nonThumbnail_path = data.getStringExtra("path");
                boolean nonThumbnail_top = data.getBooleanExtra("top", true);
                ProselfApp nonThumbnail_app = (ProselfApp) getActivity()
                        .getApplication();
                if (nonThumbnail_path == null || data.getBooleanExtra("last_path_flag", false)) {
                    int intNum = data.getIntExtra("index", -1);
                    if (intNum >= 0) {
                        nonThumbnail_app.clearRepositoryInfo(getParentContainerId());
                        nonThumbnail_app.setRepositoryIndex(getParentContainerId(), intNum);
                        AppPreferences.setLastSelectedRepositoryIndex(context, intNum);
                        index = intNum;
                    }
                }

                nonThumbnail_app.setPath(nonThumbnail_path);
                startRepositoryResourceListFragmentFromThumbnailListFragment(nonThumbnail_path, nonThumbnail_top,
                        data.getStringExtra("displayname"));
                isTop = nonThumbnail_top;
                break;
            }

            // Thumbnail counterpart of 536870931: ["a", "b"] starts thumbnail lists "/a/" (top)
            // and "/a/b/", and an empty path starts one at "/".
            case 536870937: {
                lastAuthCout = 0;
                authCount = 0;
                backCount = 0;

                String path_thumb_back = data.getStringExtra("path");
                String displayname = data.getStringExtra("displayname");
                if (path_thumb_back != null) {
                    if (path_thumb_back.startsWith("/")) {
                        path_thumb_back = path_thumb_back.substring(1);
                    }
                    if (path_thumb_back.endsWith("/")) {
                        path_thumb_back = path_thumb_back.substring(0, path_thumb_back.length() - 1);
                    }
                    String[] splitpath_thumb_back = path_thumb_back.split("/");
                    StringBuilder backpathroop_thumb_back = new StringBuilder("/");

                    if (splitpath_thumb_back[0].length() == 0) {
                        lastAuthCout++;
                        startRepositoryResourceThumbnailListFragmentFromThumbnailListFragment("/", true, displayname);
                    } else {
                        for (int i = 0; i <= splitpath_thumb_back.length; i++) {
                            if (i < splitpath_thumb_back.length) {
                                backpathroop_thumb_back.append(splitpath_thumb_back[i]);
                                backpathroop_thumb_back.append("/");
                            } else {
                                break;
                            }
                            boolean top_thumb_back = i == 0;
                            lastAuthCout++;
                            startRepositoryResourceThumbnailListFragmentFromThumbnailListFragment(backpathroop_thumb_back.toString(), top_thumb_back, displayname);
                        }
                    }

                }
                result = false;
                break;
            }

            // Works like 536870915 but starts a thumbnail list through startFragment's
            // single-argument form.
            case 536870944: {
                lastAuthCout = 1;
                authCount = 0;
                backCount = 0;
                String path_thumb = data.getStringExtra("path");
                boolean checkNum1_thumb = data.getBooleanExtra("top", true);
                ProselfApp osa_thumb = (ProselfApp) getActivity()
                        .getApplication();

                if (path_thumb == null || data.getBooleanExtra("last_path_flag", false)) {
                    int indexNam_thumb = data.getIntExtra("index", -1);
                    if (indexNam_thumb >= 0) {
                        osa_thumb.clearRepositoryInfo(getParentContainerId());
                        osa_thumb.setRepositoryIndex(getParentContainerId(),
                                indexNam_thumb);
                        AppPreferences.setLastSelectedRepositoryIndex(context, indexNam_thumb);
                        index = indexNam_thumb;
                    }
                }

                osa_thumb.setPath(path_thumb);
                startRepositoryResourceThumbnailListFragmentFromThumbnailListFragment(path_thumb, checkNum1_thumb,
                        data.getStringExtra("displayname"));
                isTop = checkNum1_thumb;
                break;
            }

            // Thumbnail counterpart of 536870930, except that backCount is not reset here.
            case 536870945: {
                lastAuthCout = 0;
                authCount = 0;
                String path_thumb_default = data.getStringExtra("path");
                index = 0;
                AppPreferences.setLastSelectedRepositoryIndex(context, index);
                lastAuthCout++;
                startRepositoryResourceThumbnailListFragment(path_thumb_default, true, "");
                AppPreferences.setDefaultFolderPath(path_thumb_default);
                path_thumb_default = path_thumb_default + "sakura_pocket";
                lastAuthCout++;
                startRepositoryResourceThumbnailListFragment(path_thumb_default, false, "");
                ((ProselfApp) getActivity().getApplication()).setPath(path_thumb_default);
                break;
            }

            // Unknown types are not handled here and go straight to the base class.
            default:
                result = false;
                break;
        }

        if (!result) {
            // Runs for the default case and for every handled case that sets result to false, so
            // those events are seen by both this manager and the base class.
            result = super.onFragmentEvent(event);
        }

        return result;
    }


    /**
     * 設定ダイアログが閉じられたことをリポジトリリストへ通知する
     */
    private void onNotifyPreferenceDialogClosed() {
        // findFragmentById returning null fails the instanceof test, so nothing is notified when
        // the container is empty or shows another screen.
        Fragment pastFragment = findFragmentById(R.id.fragment_container);
        if (pastFragment instanceof RepositoryListFragment) {
            ((RepositoryListFragment) pastFragment)
                    .onNotifyPreferenceDialogClosed();
        }

    }

	/**
	 * 移動・コピー先の選択完了をリソースリストへ通知する
     * @param data IntentData
     */
	private void onEndSelectDestination(Intent data) {
		// Only a resource list in the container gets the source path, destination and mode; the
		// mode is -1 when the extra is missing.
		Fragment pastFragment = findFragmentById(R.id.fragment_container);

		if (pastFragment instanceof RepositoryResourceListFragment) {
			((RepositoryResourceListFragment) pastFragment)
					.onDestinationSelected(
							data.getStringExtra("src_path"),
							data.getStringExtra("path"),
							data.getIntExtra("mode", -1));
		}
	}

    /**
     *
     * @param data IntentData
     */
    private void onUploadEndSelectDestination(Intent data) {
        // Stores the static index and credentials plus the whole Intent on the application object
        // and sets the end-upload flag; no fragment is called directly.
        ProselfApp app = (ProselfApp) getActivity().getApplication();
        app.clearRepositoryInfo(getParentContainerId());
        app.setRepositoryIndex(getParentContainerId(),
                index);
        app.setRepositoryUser(getParentContainerId(), username);
        app.setRepositoryPassword(getParentContainerId(), password);
        app.setData(data);
        app.setEndUploadDestination(true);

    }

    /**
     * リポジトリ編集時
     *
     * @param SettingNo 編集対象のリポジトリNo（-1の場合は新規作成）
     */
    protected void startRepositoryPreferenceFragment(int SettingNo) {
		startFragment(RepositoryPreferenceFragment
				.newInstance(SettingNo));
	}


    /**
     *
     * @param path Path情報
     * @param top  一番初めか否か
     * @param displayname 表示名
     */
    protected void startRepositoryResourceListFragment(String path,
                                                       boolean top, String displayname) {

        // Uses startFragment's single-argument form; the thumbnail and FromThumbnailListFragment
        // variants differ only in the fragment class and in whether false is passed as a second
        // argument.
        startFragment(
                RepositoryResourceListFragment.newInstance(path, top, displayname));

    }

    /**
     *
     * @param path Path情報
     * @param top 一番初めか否か
     * @param displayname 表示名
     */
    protected void startRepositoryResourceThumbnailListFragment
    (String path, boolean top, String displayname) {

        // Passes false as startFragment's second argument, unlike
        // startRepositoryResourceThumbnailListFragmentFromThumbnailListFragment.
        startFragment(
                RepositoryResourceThumbnailListFragment.newInstance(path, top, displayname), false);
    }

    /**
     *
     * @param path Path情報
     * @param top 一番初めか否か
     * @param displayname 表示名
     */
    protected void startRepositoryResourceThumbnailListFragmentFromThumbnailListFragment
    (String path, boolean top, String displayname) {

        startFragment(
                RepositoryResourceThumbnailListFragment.newInstance(path, top, displayname));
    }

    /**
     *
     * @param path Path情報
     * @param top 一番初めか否か
     * @param displayname 表示名
     */
    protected void startRepositoryResourceListFragmentFromThumbnailListFragment(
            String path, boolean top, String displayname) {
        // Passes false as startFragment's second argument, unlike
        // startRepositoryResourceListFragment.
        startFragment(
                RepositoryResourceListFragment.newInstance(path, top, displayname), false);

    }


    /**
     * 現在の認証情報を引き継いでリソースリストへ遷移
     *
     * @param path        Path情報
     * @param top         一番初めか否か
     * @param displayname 表示名
     */
    protected void startUploadRepositoryResourceListFragment(String path,
                                                             boolean top, String displayname) {
        RepositoryResourceListFragment newFragment = RepositoryResourceListFragment
                .newInstance(path, top, displayname);
        // Unlike startRepositoryResourceListFragment, this copies this manager's current user and
        // password into the new list.
        newFragment.setUser(getUser());
        newFragment.setPassword(getPassword());

        startFragment(newFragment);
    }

    /**
     * ストレージからのリポジトリへのアップロード時に使用
     *
     * @param intent 渡すデータ情報
     */
    protected void startDeepRepositoryResourceListFragment(Intent intent) {
        // The new list is built from all of the Intent's extras instead of single values.
        startFragment(RepositoryResourceListFragment
                .uploadNewInstance(intent.getExtras()));
    }

    /**
     * WebViewFragmentへ遷移
     *
     * @param index     リポジトリNo
     * @param user      ユーザ名
     * @param pass      パスワード
     * @param proxyUser プロクシのユーザ名
     * @param proxyPass プロクシのパスワード
     * @param url       アドレス
     */
    private void startWebViewFragment(int index, String user, String pass, String proxyUser, String proxyPass, String url) {
        startFragment(WebViewFragment.newInstance(index, user, pass, proxyUser, proxyPass, url));

    }

    /**
     * SelectProcessFragmentへ遷移
     */
    private void startSelectProcessFragment(String url) {
        // The Context is passed to the fragment's factory along with the URL.
        startFragment(SelectProcessFragment.newInstance(context, url));
    }

	/**
	 * リソース詳細遷移
	 *
	 * @param path Path情報
	 */
	protected void startRepositoryResourceDetailFragment(String path) {
		startFragment(RepositoryResourceDetailFragment.newInstance(path));
	}

    /**
     * RepositoryDestinationSelectFragmentへ遷移
     *
     * @param path        Path情報
     * @param src_path    送り元file-path
     * @param mode        Mode情報
     * @param back_path   戻り先のpath
     */
    protected void startDestinationSelectFragment
    (String path, String src_path, int mode, String back_path) {
        startFragment(RepositoryDestinationSelectFragment
                .newInstance(path, src_path, mode, back_path));
    }

	/**
	 * アップロード先選択用のRepositoryDestinationSelectFragmentへ遷移
	 * 
	 * @param data
	 *            Intent型
	 */
	protected void uploadDestinationSelectFragment(Intent data) {
		// Builds the fragment from every extra in the Intent, so the caller must put "path",
		// "top", "src_path" and any other values before calling.
		startFragment(RepositoryDestinationSelectFragment
				.uploadNewInstance(data.getExtras()));
	}

	/**
	 * アップロード先選択用のDeepRepositoryDestinationSelectFragmentへ遷移
	 *
     * @param data Intent型
     */
	protected void uploadDeepDestinationSelectFragment(Intent data) {
		startFragment(DeepRepositoryDestinationSelectFragment
				.uploadNewInstance(data.getExtras()));
	}

	/**
	 * WebPubPreferenceFragmentへ遷移
     *
     * @param address File-pathと思われる
	 */
	protected void startWebpubPreferenceFragment(String address) {
		startFragment(WebpubPreferenceFragment.newInstance(address));

	}
	   /**
	 * WebPubPreferenceFragmentへ遷移
     *
     * @param address File-pathと思われる
     */
    protected void startNANIKAFragment(String address) {
        // Builds the same fragment type with the same argument as startWebpubPreferenceFragment.
        startFragment(WebpubPreferenceFragment.newInstance(address));

    }
	/**
	 * DeliveryPreferenceFragmentへ遷移
     *
     * @param address File-pathと思われる
	 */
	protected void startDeliveryPreferenceFragment(String address) {
		startFragment(DeliveryPreferenceFragment.newInstance(address));
	}



    /**
     * アップロード先までのリソースリストを階層ごとに生成し、アップロードを実行する
     *
     * @param data Intent型
     */
    protected void endUploadDestination(Intent data) {
        // The counters are reset because this method counts the lists it starts, plus the final
        // upload list, into lastAuthCout.
        lastAuthCout = 0;
        authCount = 0;
        backCount = 0;
        context.getSharedPreferences(
                "save_login_info", Context.MODE_PRIVATE);

        // Only the extras are used; the path is trimmed of one leading and one trailing slash
        // before it is split.
        String path = data.getStringExtra("path");
        String displayName = data.getStringExtra("displayname");

        if (path != null) {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            String[] splitpath = path.split("/");
            StringBuilder backpathroop = new StringBuilder("/");

            // With one segment or fewer, no intermediate lists are started; the trimmed path and
            // top=true are written back into the Intent for the final fragment.
            if (splitpath.length > 1) {
                // Every level except the last gets a list. Example: "/a/b/c" gives ["a", "b",
                // "c"]; i=0 starts the upload list "/a/" (top) with credentials, i=1 starts
                // "/a/b/", and at i=2 "/a/b/c/" is built but the loop exits, so the final fragment
                // covers that level.
                for (int i = 0; i <= splitpath.length; i++) {

                    backpathroop.append(splitpath[i]);
                    backpathroop.append("/");

                    if (i < splitpath.length - 1) {

                        boolean top = i == 0;
                        lastAuthCout++;
                        if (i == 0) {
                            startUploadRepositoryResourceListFragment(backpathroop.toString(), top, displayName);
                        } else {
                            startRepositoryResourceListFragment(backpathroop.toString(), top, displayName);
                        }

                    } else {
                        break;
                    }

                }
            } else {
                // Example: "/a/" leaves "a", so "path" becomes "a" without slashes.
                data.putExtra("top", true);
                data.putExtra("path", path);
            }

        }
        // アップするため
        final RepositoryResourceListFragment fragment = RepositoryResourceListFragment
                .uploadNewInstance(data.getExtras());

        // Gets the manager's credentials, which the 536870933 handler copied from the static
        // fields before calling this method.
        fragment.setUser(getUser());
        fragment.setPassword(getPassword());
        // Counts the upload list as well, so 268435490 also closes it.
        lastAuthCout++;
        startFragment(fragment);
        // The progress dialog stays open for the 5000 ms delay and is closed just before the
        // fragment is told about the destination.
        withoutFailShowProgressDialog();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                withoutFailDismissProgressDialog();
                // Passes the same Intent the method received; the fragment gets it only after the
                // delay, not when it starts.
                fragment.onUploadDestinationSelected(data);

            }
        }, 5000);

    }

    /**
     * 現在のフラグメントが書き込み可能なリソースリストの場合のみドロップ可能
     */
    @Override
    public boolean isDroppable() {
        // A null result from findFragmentById fails the instanceof test, so an empty container
        // also reports false.
        Fragment fragment = findFragmentById(R.id.fragment_container);
        if (fragment instanceof RepositoryResourceListFragment) {
            return ((RepositoryResourceListFragment) fragment).isWritable();
        } else {
            return false;
        }
    }

    /**
     * Returns the top flag of the last open-path event, which is false until one of those events
     * sets it.
     */
    public boolean isTop() {
        return isTop;
    }

}
