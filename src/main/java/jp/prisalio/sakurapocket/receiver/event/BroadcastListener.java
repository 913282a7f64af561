/*
 * Callback that receives an intent and its action from a receiver's notifyListeners.
 */
package jp.prisalio.sakurapocket.receiver.event;

import android.content.Intent;

public interface BroadcastListener {
	public abstract void onBroadcast(Intent intent, String action);
}
