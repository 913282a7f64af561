/*
 * Wraps an Android broadcast receiver so that any number of listeners share one registration. The
 * receiver registers itself with the stored context for the actions from getActions when the first
 * listener arrives, and unregisters when the last one leaves. Incoming intents are checked against
 * the same action list and handed to the subclass through onReceiveIntent, which can call
 * notifyListeners to pass them on. onDestroy clears the listeners, unregisters and drops the
 * context.
 */
package jp.prisalio.sakurapocket.receiver.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.receiver.event.BroadcastListener;

/**
 * ブロードキャストレシーバ基底クラス
 * 
 *
 */
public abstract class AbstBroadcastReceiver extends BroadcastReceiver {

	/**
	 * ブロードキャストリスナ
	 */
	protected ArrayList<BroadcastListener> broadcastListenerList = null;

	/**
	 * コンストラクタ
	 */
	public AbstBroadcastReceiver(Context context) {
		// The context is kept for register and unregister. The list is created here because every
		// listener method synchronizes on it.
		this.context = context;
		broadcastListenerList = new ArrayList<BroadcastListener>();
	}
	
	/**
	 * 受信登録
	 */
	public void register() {
		String[] actions = getActions();
		register(actions);
	}
	
	/**
	 * 受信登録
	 * @param actions インテントアクション
	 */
	public void register(String[] actions) {
		IntentFilter filter = new IntentFilter();
		for(int i=0; i<actions.length; i++)
			filter.addAction(actions[i]);
		// With a null context, for example after onDestroy, registration is skipped without any
		// error.
		if(this.context != null) {
            // API 26 以降は非公開フラグ付きで登録する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				this.context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				this.context.registerReceiver(this, filter);
			}
        }
	}
	
	/**
	 * 受信登録解除
	 */
	public void unregister() {
		// Unregistering a receiver that is not registered throws, so callers in this class wrap
		// this call and only log the failure.
		if(this.context != null)
			this.context.unregisterReceiver(this);
	}

	/**
	 * 受信登録解除
	 */
	public void onDestroy() {
		// Empties and discards the list under its own lock, then unregisters. A failed unregister
		// is only logged, so the context is still released.
		synchronized(broadcastListenerList) {
			if(broadcastListenerList != null)
				broadcastListenerList.clear();
			broadcastListenerList = null;
		}
		try {
			unregister();
		} catch (Exception e) {
			Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
		}
		this.context = null;
	}

	/**
	 * コンテキスト
	 */
	protected Context context;	
	
	/**
	 * 対象イベントリスナを追加する
	 * @param listener 対象イベントリスナ
	 */
	public void addBroadcastListener(BroadcastListener listener) {
		// Registration is tied to the step from zero to one listener, so the receiver registers
		// once however many listeners join. A failed registration is logged and the listener is
		// still added.
		synchronized(broadcastListenerList) {
			// リスナが存在しない場合にブロードキャスト受信の登録をする
			if(broadcastListenerList.size() <= 0) {
				try {
					register();
				} catch (Exception e) {
					Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
				}
			}
			// Adding the same listener twice keeps a single entry, so it is notified once per
			// broadcast.
			if(!broadcastListenerList.contains(listener))
				broadcastListenerList.add(listener);
		}
	}
	
	/**
	 * 対象イベントリスナを削除する
	 * @param listener 対象イベントリスナ
	 */
	public void removeBroadcastListener(BroadcastListener listener) {
		synchronized(broadcastListenerList) {
			// Removing an unknown listener leaves the list as it is. If the list is then empty,
			// unregister is still attempted and any exception is logged.
			broadcastListenerList.remove(listener);
			// リスナが存在しない場合にブロードキャスト受信の登録を解除する
			if(broadcastListenerList.size() <= 0) {
				try {
					unregister();
				} catch (Exception e) {
					Log.w(this.getClass().getCanonicalName(), e.getClass().getSimpleName()+":"+e.getMessage());
				}
			}
		}
	}

	/**
	 * イベントリスナに通知する
	 */
	public void notifyListeners(Intent intent, String action) {
		// Listeners run on the caller's thread with the list lock held. A listener that adds or
		// removes listeners from inside onBroadcast changes the list while the for-each loop is
		// still running over it.
		synchronized(broadcastListenerList) {
			for(BroadcastListener listener : broadcastListenerList) {
				if(listener != null)
					listener.onBroadcast(intent, action);
			}
		}
	}

	@Override
	public synchronized void onReceive(final Context context, final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();			
			// Intents with no action, or with an action not returned by getActions, never reach
			// the subclass.
			if(isReceivableAction(action)) {
				onReceiveIntent(context, intent, action);
			}
		}

	}
	
	/**
	 * インテント受信時実行
	 * @param context コンテキスト
	 * @param intent インテント
	 * @param action アクション
	 */
	protected abstract void onReceiveIntent(final Context context, final Intent intent, String action);

	/**
	 * 受信可能なアクションかを判定する
	 * @param action アクション
	 * @return true:受信可能／ false:受信不可
	 */
	protected boolean isReceivableAction(final String action) {
		boolean ret = false;
		if(action != null) {
			// Linear scan that stops at the first match: action "B" against {"A","B"} matches at
			// index 1.
			String[] actions = getActions();
			for(int i=0; i<actions.length; i++) {
				if(action.equals(actions[i])) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}
	
	/**
	 * 受信可能なアクションの文字列一覧を取得する
	 * @return 文字列配列
	 */
	public abstract String[] getActions();

}
