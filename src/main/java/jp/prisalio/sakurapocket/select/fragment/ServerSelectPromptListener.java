/*
 * Shows a long toast asking the user to select a server whenever the attached view is clicked,
 * using the owning UploadSelectTopFragment's context.
 */
package jp.prisalio.sakurapocket.select.fragment;

import android.view.View;
import android.widget.Toast;

class ServerSelectPromptListener implements View.OnClickListener {
	final UploadSelectTopFragment fragment;

	ServerSelectPromptListener(final UploadSelectTopFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(final View v) {
		Toast.makeText(fragment.context,
				"サーバーを選択してください。", Toast.LENGTH_LONG).show();
	}
}
