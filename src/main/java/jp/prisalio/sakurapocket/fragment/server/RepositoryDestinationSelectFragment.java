/*
 * Lets the user browse a server repository to pick a destination folder. initParams takes the
 * credentials and sort order for the parent container from ProselfApp. updateList either asks for
 * missing credentials or loads the list, and getResourceList starts a GetResourceListTask with
 * those credentials. setResourceList applies the result together with the server's writable flag.
 * In mode 4, credentials typed into the dialogs are saved as upload credentials before the list
 * reloads.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.fragment.base.AbstDestinationSelectFragment;
import jp.prisalio.sakurapocket.task.GetResourceListTask;
import jp.prisalio.sakurapocket.task.base.AbstProselfTask;
import jp.prisalio.sakurapocket.task.event.GetResourceListTaskHandler;
import jp.prisalio.sakurapocket.util.PathUtils;
import jp.prisalio.sakurapocket.util.sort.SortUtils;

public class RepositoryDestinationSelectFragment extends AbstDestinationSelectFragment {
	//instantiation
	public static RepositoryDestinationSelectFragment newInstance(final String path, final int mode) {
		// Overloads without back_path store null for it, and the one-path form also uses the path
		// as the source path.
		return newInstance(path, path, mode, null);
	}

	public static RepositoryDestinationSelectFragment newInstance(final String path, final String srcPath, final int mode) {
		return newInstance(path, srcPath, mode, null);
	}

	public static RepositoryDestinationSelectFragment newInstance(final String path, final String srcPath,
			final int mode, final String backPath) {
		final RepositoryDestinationSelectFragment f = new RepositoryDestinationSelectFragment();

		// Supply input values as an arguments.
		final Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("src_path", srcPath);

        // top holds only when the normalized path equals the empty string.
        String normalizedPath = PathUtils.getNormalizedPath(path);
        boolean isTop = "".equals(normalizedPath);
        args.putBoolean("top", isTop);
        args.putInt("mode", mode);
        args.putString("back_path", backPath);

        f.setArguments(args);

        return f;
	}

	public static RepositoryDestinationSelectFragment uploadNewInstance(final Bundle src) {
		final RepositoryDestinationSelectFragment f = new RepositoryDestinationSelectFragment();

		// Supply input values as an arguments.
		final Bundle args = new Bundle();
        args.putString("path", src.getString("path"));
        args.putString("src_path", src.getString("src_path"));

        String normalizedPath = PathUtils.getNormalizedPath(src.getString("path"));
        // Unlike newInstance, top is taken from src as given, so it is false when src lacks it.
        boolean isTop = src.getBoolean("top");
        args.putBoolean("top", isTop);
        args.putInt("mode", src.getInt("mode"));
        args.putStringArray("resource_names", src.getStringArray("resource_names"));
        args.putString("back_path", src.getString("back_path"));

        f.setArguments(args);

        return f;
	}

	@Override
	public void initParams(final Activity activity) {
		final ProselfApp app = (ProselfApp) activity.getApplication();
		if (app != null) {
			context = app.getApplicationContext();
		}

		// Name ascending is the default, and it stays in force for other modes or when the
		// container is not found.
		setSortOrder(SortUtils.SortOrder.SORT_BY_NAME_ASC);
		if (getMode() == 1
				|| getMode() == 2
				|| getMode() == 4) {
			final int parentContainerId = getParentContainerId();
			// A negative index means no repository is registered for this container, so the
			// fragment closes before any credentials are read.
			if (app.getRepositoryIndex(parentContainerId) < 0) {
				finishFragment(false);
				return;
			}

			// A path that is already set is kept; only a null path is filled from the arguments.
			if (getPath() == null) {
				final Bundle args = getArguments();
				setPath(args.getString("path"));
			}

			setUser(app.getRepositoryUser(parentContainerId));
			setPassword(app.getRepositoryPassword(parentContainerId));
			setProxyUser(app.getRepositoryProxyUser(parentContainerId));
			setProxyPassword(app.getRepositoryProxyPassword(parentContainerId));

			setSortOrder(app.getRepositorySortOrder(parentContainerId));

		}
	}

	@Override
	public void updateList() {
		// The dialog is posted to the handler rather than shown inline, so it opens after this
		// call returns; the list is fetched only once both user and password are set.
		if (getUser() == null || getPassword() == null) {
			getHandler().post(new Runnable() {
				@Override
				public void run() {
					showAuthInfoInputDialog();
				}
			});
		} else {
			super.updateList();
		}
	}

	@Override
	public void onAuthInfoInput() {
		final ProselfApp app = (ProselfApp) getActivity().getApplication();
		// In mode 4 the entered credentials are stored on the app as upload credentials for the
		// parent container, and updateList then retries with them.
		if (getMode() == 4) {
			app.setUploadUser(getParentContainerId(), getUser());
			app.setUploadPassword(getParentContainerId(), getPassword());
			updateList();
		} else {
			super.onAuthInfoInput();
		}
	}

	@Override
	public void onProxyAuthInfoInput() {
		final ProselfApp app = (ProselfApp) getActivity().getApplication();
		if (getMode() == 4) {
			app.setUploadProxyUser(getParentContainerId(), getProxyUser());
			app.setUploadProxyPassword(getParentContainerId(), getProxyPassword());
			updateList();
		} else {
			super.onProxyAuthInfoInput();
		}
	}

	@Override
	public void getResourceList() {
		// Without a context no task starts and the list stays as it was.
		if (context != null) {
			// The task gets a positional array of mode "0", user, password, proxy user, proxy
			// password and path, so reordering it changes what the task receives.
			final String mode = Integer.toString(0);
			final String param[] = { mode, getUser(), getPassword(),
					getProxyUser(), getProxyPassword(), getPath() };
			final GetResourceListTaskHandler handler = new GetResourceListTaskHandler(
					this);
			startTask(new GetResourceListTask(), handler, param);
		}
	}

	@Override
	public void setResourceList(final ArrayList<IResource> resourceList) {

		final AbstProselfTask task = getTask();
		// Permissions are read from the task that produced the list; if the current task is of
		// another type, the writable flag keeps its previous value.
		if ((task != null) && (task instanceof GetResourceListTask)) {
			final HashMap<String, String> permissionMap = ((GetResourceListTask) task)
					.getPermissionMap();
			final String strWritable = permissionMap
					.get("X-NG-CHECK-WRITABLE");
			// Writable only when the X-NG-CHECK-WRITABLE entry is exactly "1"; a missing entry or
			// any other value gives false.
			final boolean writable = "1".equals(strWritable) ? true : false;
			setWritable(writable);

			if (drawerMenu != null) {
				drawerMenu.setPermissionMap(permissionMap);
			}
		}

		// setWritable runs first so the make-dir option follows the new permission; the
		// resourceList field is updated only when an adapter exists.
		if (adapter != null) {
			adapter.setMakeDirEnabled(isWritable());
			adapter.setResourceList(resourceList, getSortOrder());
			this.resourceList = resourceList;
		}
	}

	@Override
	protected int getEditMenuItemId() {
		return 0;
	}
}
