/*
 * Supplies the web-publication specifics that AbstWebpubPreferenceFragment asks for: string
 * resources for the title, the publication heading and two prefixes, and a WebpubTaskHandler bound
 * to this fragment. Errors are shown in a dialog tagged "invalid_input_dialog" under the web
 * publication error title.
 */
package jp.prisalio.sakurapocket.fragment.server;

import android.os.Bundle;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstWebpubPreferenceFragment;
import jp.prisalio.sakurapocket.task.event.WebpubTaskHandler;
import jp.prisalio.sakurapocket.task.event.base.AbstWebpubTaskHandler;
import jp.prisalio.sakurapocket.util.consts.AppConstants;

public class WebpubPreferenceFragment extends AbstWebpubPreferenceFragment implements AppConstants {

	public static WebpubPreferenceFragment newInstance(String path) {
		// The target path is the only argument, stored under "path".
		WebpubPreferenceFragment fragment = new WebpubPreferenceFragment();

		Bundle args = new Bundle();
		args.putString("path", path);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected void showErrorDialog(String message)
	{
		showErrorDialog(R.string.web_publication_error, message, "invalid_input_dialog");
	}

	@Override
	protected AbstWebpubTaskHandler getWebpubTaskHandler() {
		return new WebpubTaskHandler(this);
	}

	@Override
	protected int getInvisiblePrefix() {
		return R.string.subfolder;
	}

	@Override
	protected int getLimitPrefix() {
		return R.string.download;
	}

	@Override
	protected String getPublicMode() {
		return null;
	}

	@Override
	protected int getPublicationTitle() {
		return R.string.web_publication;
	}

	@Override
	protected int getTitle() {
		return R.string.webpublic_conf;
	}

}
