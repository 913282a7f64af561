/*
 * Extends MediaController with a call that refreshes the play/pause button, only while the
 * controller is visible.
 */
package jp.prisalio.sakurapocket.lib;

import android.content.Context;
import android.widget.MediaController;

/**
 * 再生・一時停止ボタンの表示を更新できるMediaController。
 */
public class CustomMediaController extends MediaController {

	public CustomMediaController(Context context) {
		super(context);
	}

	/**
	 * 再生・一時停止ボタンの表示を現在の再生状態に合わせます。
	 * 表示中の場合のみ更新します（非表示の場合は次に表示するときに更新されます）。
	 */
	public void updatePause() {
		if (isShowing()) {
			// show()はボタンの表示を更新する。タイムアウト0は表示中のまま
			show(0);
		}
	}
}
