/*
 * Builds argument Bundles for a destination-select screen over a repository path and turns off
 * editing and deletion for its rows. Both factories store path, src_path, mode and a top flag, and
 * top is true only when PathUtils normalizes the path to an empty string. The upload variant also
 * copies resource_names from an existing Bundle.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.os.Bundle;

import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.fragment.base.AbstDeepDestinationSelectFragment;
import jp.prisalio.sakurapocket.util.PathUtils;

public class DeepRepositoryDestinationSelectFragment extends AbstDeepDestinationSelectFragment {
	//instantiation
	public static DeepRepositoryDestinationSelectFragment newInstance(final String path, final int mode) {
		// The two-argument form also uses the browsed path as the source path.
		return newInstance(path, path, mode);
	}

	public static DeepRepositoryDestinationSelectFragment newInstance(final String path, final String srcPath, final int mode) {
		final DeepRepositoryDestinationSelectFragment f = new DeepRepositoryDestinationSelectFragment();

		// Supply input values as an arguments.
		final Bundle args = new Bundle();
        args.putString("path", path);
        args.putString("src_path", srcPath);

        String normalizedPath = PathUtils.getNormalizedPath(path);
        boolean isTop = "".equals(normalizedPath);
        args.putBoolean("top", isTop);
        args.putInt("mode", mode);

        f.setArguments(args);

        return f;
	}

	public static DeepRepositoryDestinationSelectFragment uploadNewInstance(final Bundle src) {
		final DeepRepositoryDestinationSelectFragment f = new DeepRepositoryDestinationSelectFragment();

		// Supply input values as an arguments.
		final Bundle args = new Bundle();
        // Values are read from src by key, so a missing string becomes null and a missing mode
        // becomes 0, which are the Bundle defaults.
        args.putString("path", src.getString("path"));
        args.putString("src_path", src.getString("src_path"));

        // Here top is recomputed from path rather than copied from src.
        String normalizedPath = PathUtils.getNormalizedPath(src.getString("path"));
        boolean isTop = "".equals(normalizedPath);
        args.putBoolean("top", isTop);
        args.putInt("mode", src.getInt("mode"));
        args.putStringArray("resource_names", src.getStringArray("resource_names"));

        f.setArguments(args);

        return f;
	}

	@Override
	protected int getEditMenuItemId() {
		return 0;
	}

	@Override
	public void onDeleteButtonClick(final int position, final IRowItem item) {
		// Unsupported feature.
	}
}
