/*
 * Declares an instance onResume hook that takes a Context and has an empty body.
 */
package jp.prisalio.sakurapocket.util.passcode;

import android.content.Context;

public class LockUtils {

	public void onResume(Context context) {
	}
}
