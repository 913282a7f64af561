/*
 * Keeps one receiver for six fixed progress, end and failure actions and hands each received
 * intent, with its action, to the listeners kept by the base class. The static add and remove
 * helpers go through getInstance, so the receiver is created the first time any of them is used.
 * onDestroy clears the shared instance.
 */
package jp.prisalio.sakurapocket.receiver;

import android.content.Context;
import android.content.Intent;

import jp.prisalio.sakurapocket.receiver.base.AbstBroadcastReceiver;
import jp.prisalio.sakurapocket.receiver.event.BroadcastListener;

public class ProgressReceiver extends AbstBroadcastReceiver {

	// シングルトン処理
	private static ProgressReceiver instance = null;
	
	// Action
	private static final String[] ACTIONS = {
		"jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_PROGRESS",
		"jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_PROGRESS",
		"jp.co.northgrid.proself.client.android.action.NOTIFY_DOWNLOAD_END",
		"jp.co.northgrid.proself.client.android.action.NOTIFY_UPLOAD_END",
		"jp.co.northgrid.hiqzen.client.android.action.NOTIFY_DOWNLOAD_FAILURE",
        "jp.co.northgrid.proself.client.android.action.NOTIFY_GET_FILE_END"
	};
	
	private ProgressReceiver(Context context) {
		super(context);
	}
	
	public static ProgressReceiver getInstance(Context context) {
		// Created on first use; any later call returns this same receiver and ignores the context
		// it is given.
		if(instance == null)
			instance = new ProgressReceiver(context);
		
		return instance;		
	}

	/**
	 * The next getInstance makes a new receiver, since this one has no listener list or context.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
	}

	@Override
	protected void onReceiveIntent(Context context, Intent intent, String action) {
		// The action string is passed on unchanged, so listeners can tell progress, end and
		// failure events apart.
		notifyListeners(intent, action);
		
	}

	@Override
	public String[] getActions() {
		return ACTIONS;
	}

	public static void addBroadcastListener(Context context, BroadcastListener listener) {
		getInstance(context).addBroadcastListener(listener);
	}
	/**
	 * This also goes through getInstance, so removing a listener after onDestroy builds a new,
	 * empty receiver.
	 */
	public static void removeBroadcastListener(Context context, BroadcastListener listener) {
		getInstance(context).removeBroadcastListener(listener);
	}
}
