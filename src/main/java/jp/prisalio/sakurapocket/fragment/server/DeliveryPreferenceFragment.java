/*
 * Configures a publication-settings screen for a delivery folder. It does this by giving
 * AbstWebpubPreferenceFragment its title and prefix string resources, the mode name "upload", an
 * error dialog title and a DeliveryFolderTaskHandler. The folder path is passed to the fragment as
 * its only argument.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.os.Bundle;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstWebpubPreferenceFragment;
import jp.prisalio.sakurapocket.task.event.DeliveryFolderTaskHandler;
import jp.prisalio.sakurapocket.task.event.base.AbstWebpubTaskHandler;
import jp.prisalio.sakurapocket.util.consts.AppConstants;

public class DeliveryPreferenceFragment extends AbstWebpubPreferenceFragment implements AppConstants {
	public static DeliveryPreferenceFragment newInstance(final String path) {
		final DeliveryPreferenceFragment f = new DeliveryPreferenceFragment();

		// インスタンス生成時の入力値を引数として設定
        final Bundle args = new Bundle();
        // The folder path is sent under the "path" key, the only argument set.
        args.putString("path", path);
        f.setArguments(args);

		return f;
	}

	@Override
	protected int getTitle() {
		return R.string.delivery_folder_conf;
	}

	@Override
	protected int getInvisiblePrefix() {
		return R.string.upload_file;
	}

	@Override
	protected int getLimitPrefix() {
		return R.string.upload;
	}

	@Override
	protected int getPublicationTitle() {
		return R.string.delivery_folder;
	}

	@Override
	protected String getPublicMode() {
		return "upload";
	}

	@Override
	protected void showErrorDialog(final String message) {
		// Errors are shown under the delivery-folder error title with the tag
		// invalid_input_dialog, whatever message the caller gives.
		showErrorDialog(R.string.delivery_folder_error, message, "invalid_input_dialog");
	}

	@Override
	protected AbstWebpubTaskHandler getWebpubTaskHandler() {
		// A new handler bound to this fragment is made on each call.
		final DeliveryFolderTaskHandler handler = new DeliveryFolderTaskHandler(this);
		return handler;
	}

}
