/*
 * Main screen with two panes inside a ScrollLayout: the server pane in R.id.first_content and the
 * device pane in R.id.second_content. It routes fragment events: long-press events start a drag
 * through DraggableLayout, transfer events are relayed to the opposite pane, and repository
 * settings requests open in the sending pane. During a drag, dragSourceContainerId is set from
 * startDrag until onDragEnd and the layout's touch interception is off. A drop on a droppable
 * opposite pane sends a drop event back to the source pane. The screen also resumes a pending
 * upload after a destination is chosen and picks which pane receives back presses.
 */
package jp.prisalio.sakurapocket.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.base.AbstActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.base.AbstManageFragment;
import jp.prisalio.sakurapocket.fragment.event.FragmentEvent;
import jp.prisalio.sakurapocket.fragment.local.LocalManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryPreferenceFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryResourceListFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.widget.layout.DraggableLayout;
import jp.prisalio.sakurapocket.widget.layout.FragmentMenu;
import jp.prisalio.sakurapocket.widget.layout.ScrollLayout;

/**
 * ScrollActivityクラス
 * <p>
 * サーバー側ペイン(R.id.first_content)と端末側ペイン(R.id.second_content)を
 * ScrollLayoutで切り替えて表示するメイン画面です。ペイン間のイベントの中継と、
 * ペイン間のドラッグ＆ドロップを行います。
 */
public class ScrollActivity extends AbstActivity implements DraggableLayout.OnDragListener {
	/** パスコードフラグ（再開時にパスコードを求める） */
	public static boolean passcodeFlag = false;
	/** メニューからのアップロード（ファイル選択）中フラグ */
	public static boolean menuUploadFlag = false;
	/** アップロードフラグ */
	public static boolean uploadFlag = false;
	/** アップロードするデータのURI */
	public Uri uri = null;
	/** スクロールレイアウト */
	private ScrollLayout scrollLayout;
	/** ドラッグ用レイアウト */
	private DraggableLayout draggableLayout;
	/** 最後に選択されたページ */
	private int lastPage = ScrollLayout.PAGE_SERVER;
	/** ドラッグ元のコンテナーID（ドラッグ中でない場合は-1） */
	private int dragSourceContainerId = -1;
	/** 中継中のイベント */
	private FragmentEvent relayingEvent = null;

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#getLayoutId()
	 */
	@Override
	public int getLayoutId() {
		return R.layout.activity_scroll;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = this.getIntent();
		if (intent != null && ACTION_NO_LOCK.equals(intent.getAction())) {
			// ACTION_NO_LOCK comes from LoginActivity when it opens this screen after a login.
			this.setNoLock(true);
		}
		scrollLayout = (ScrollLayout) this.findViewById(R.id.scroll_layout);
		// 縦横それぞれのスクロール方向（1:横、2:縦）
		scrollLayout.setPortraitMode(AppPreferences.getPortraitLayout(this));
		scrollLayout.setLandscapeMode(AppPreferences.getLandscapeLayout(this));
		scrollLayout.setOnPageChangeListener(new ScrollLayout.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// lastPage drives the separator buttons and the choice of pane for back presses.
				lastPage = position;
				scrollLayout.initSeparaterControl();
			}
		});
		View separator = this.findViewById(R.id.separator);
		// Only a FragmentMenu separator gets this activity as its listener; any other view is left
		// alone.
		if (separator instanceof FragmentMenu) {
			((FragmentMenu) separator).setListener(this);
		}
		draggableLayout = (DraggableLayout) this.findViewById(R.id.drag_layout);
		draggableLayout.setOnDragListener(this);

		Fragment first = this.findFragmentById(R.id.first_content);
		// On recreation the fragment manager restores the panes, so only the event listener is
		// reattached; otherwise new manager fragments are added.
		if (first == null) {
			this.startFragment(RepositoryManageFragment.newInstance(R.id.first_content), R.id.first_content, false);
		} else if (first instanceof AbstFragment) {
			((AbstFragment) first).setFragmentEventListener(this);
		}
		Fragment second = this.findFragmentById(R.id.second_content);
		if (second == null) {
			this.startFragment(LocalManageFragment.newInstance(R.id.second_content), R.id.second_content, false);
		} else if (second instanceof AbstFragment) {
			((AbstFragment) second).setFragmentEventListener(this);
		}
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		ProselfApp app = (ProselfApp) this.getApplication();
		// アップロード先の選択が完了している場合は、アップロード先までのリストを作り直してアップロードする
		if (app.isEndUploadDestination()) {
			// Reset first, so this block runs once for each completed selection.
			app.setEndUploadDestination(false);
			Intent intent = this.getIntent();
			// The upload data's extras and end_upload_flag are merged into this activity's own
			// intent, and then the server pane's manager fragment is replaced with a new one.
			if (app.getData() != null && app.getData().getExtras() != null) {
				intent.putExtras(app.getData().getExtras());
			}
			intent.putExtra("end_upload_flag", true);
			this.startFragment(RepositoryManageFragment.newInstance(R.id.first_content), R.id.first_content, false);
		}
	}

	/* (非 Javadoc)
	 * @see androidx.fragment.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// ファイル選択から戻った場合はパスコードを求めない
		passcodeFlag = !menuUploadFlag;
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Listeners and layout resources are released before super.onDestroy, so the layouts stop
		// calling back into this activity.
		if (scrollLayout != null) {
			scrollLayout.onDestroy();
		}
		if (draggableLayout != null) {
			draggableLayout.setOnDragListener((DraggableLayout.OnDragListener) null);
		}
		View separator = this.findViewById(R.id.separator);
		if (separator instanceof FragmentMenu) {
			((FragmentMenu) separator).onDestroy();
		}
		super.onDestroy();
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// ギャラリー・ファイル選択からのアップロード
		if (requestCode == REQUEST_CHOOSE_MULTI_FILE) {
			// Cleared for every result, including a cancel, so the next pause asks for the
			// passcode again.
			menuUploadFlag = false;
			if (resultCode == RESULT_OK && data != null) {
				// The selection reaches the list fragment inside the server pane's manager; if
				// either level holds a different fragment, the result is dropped.
				Fragment fragment = this.findFragmentById(R.id.first_content);
				if (fragment instanceof RepositoryManageFragment) {
					Fragment listFragment = ((RepositoryManageFragment) fragment).findFragmentById(R.id.fragment_container);
					if (listFragment instanceof RepositoryResourceListFragment) {
						((RepositoryResourceListFragment) listFragment).galleryMultiSelect(data);
					}
				}
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#startPasscodeInputFragment()
	 */
	@Override
	public void startPasscodeInputFragment() {
		if (passcodeFlag) {
			super.startPasscodeInputFragment();
		} else {
			// アプリ内の画面から戻った場合はパスコードを求めない
			this.onInputPasscode();
		}
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onFragmentEvent(jp.prisalio.sakurapocket.fragment.event.FragmentEvent)
	 */
	@Override
	public boolean onFragmentEvent(FragmentEvent fragmentEvent) {
		// true means handled; event types not listed go to the base class, and its result is
		// returned.
		boolean ret = true;
		Intent intent = fragmentEvent.getEventData();
		switch (fragmentEvent.getEventType()) {
			// アイテムの長押し（ドラッグ開始）
			case 268435464:
				startDrag(R.id.first_content, fragmentEvent);
				break;
			// 268435465 is the same long press coming from the device pane.
			case 268435465:
				startDrag(R.id.second_content, fragmentEvent);
				break;
			// サーバー側ペインからの転送
			case 268435474:
			case 268435476:
				notifyContent(R.id.second_content, fragmentEvent);
				break;
			// 端末側ペインからの転送
			case 268435475:
			case 268435477:
			case 268435481:
				notifyContent(R.id.first_content, fragmentEvent);
				break;
			// リポジトリ設定の新規作成
			case 536870913:
				// A new repository gets the next index, which equals the current count; example:
				// with 3 repositories the settings open for index 3.
				startRepositoryPreferenceFragment(fragmentEvent, AppPreferences.getRepositoryCount(this));
				break;
			// リポジトリ設定の編集
			case 536870914:
				// -1 when the event carries no index.
				startRepositoryPreferenceFragment(fragmentEvent, intent.getIntExtra("index", -1));
				break;
			default:
				ret = super.onFragmentEvent(fragmentEvent);
				break;
		}
		return ret;
	}

	/**
	 * 指定したペインへイベントを通知します。
	 * @param containerId ペインのコンテナーID
	 * @param fragmentEvent イベント
	 */
	private void notifyContent(int containerId, FragmentEvent fragmentEvent) {
		// ペインで処理されなかったイベントはアクティビティへ戻ってくるので、再度中継しない
		if (relayingEvent == fragmentEvent) {
			// Example: the server pane sends 268435474, which is relayed to the device pane; if
			// that pane passes the same object back up, onFragmentEvent would relay it to the
			// device pane again, and this identity check ends that loop.
			return;
		}
		Fragment fragment = this.findFragmentById(containerId);
		if (fragment instanceof AbstFragment) {
			relayingEvent = fragmentEvent;
			// The finally block clears the marker even if the pane throws, so later events are
			// still relayed.
			try {
				((AbstFragment) fragment).onFragmentEvent(fragmentEvent);
			} finally {
				relayingEvent = null;
			}
		}
	}

	/**
	 * イベント送信元のペインでリポジトリ設定画面を開きます。
	 * @param fragmentEvent イベント
	 * @param index リポジトリのインデックス
	 */
	private void startRepositoryPreferenceFragment(FragmentEvent fragmentEvent, int index) {
		Fragment fragment = null;
		if (fragmentEvent.getSource() != null) {
			fragment = this.findFragmentById(fragmentEvent.getSource().getParentContainerId());
		}
		// Falls back to the server pane when the event has no source or the source's container
		// does not hold a manager fragment.
		if (!(fragment instanceof AbstManageFragment)) {
			fragment = this.findFragmentById(R.id.first_content);
		}
		if (fragment instanceof AbstManageFragment) {
			((AbstManageFragment) fragment).startFragment(RepositoryPreferenceFragment.newInstance(index));
		}
	}

	/**
	 * 最後に選択されたページを取得します。
	 * @return ページ（0:端末、1:両方、2:サーバー）
	 */
	public int getLastPage() {
		// Values follow ScrollLayout's page constants as listed above.
		return lastPage;
	}

	/**
	 * スクロールレイアウトを取得します。
	 * @return スクロールレイアウト
	 */
	public ScrollLayout getScrollLayout() {
		return scrollLayout;
	}

	/**
	 * サーバー側ペインが書き込み可能なフォルダを表示しているかを返します。
	 * @return 書き込み可能な場合true
	 */
	public boolean checkWritableServer() {
		Fragment fragment = this.findFragmentById(R.id.first_content);
		// False when the server pane holds anything other than a manager fragment.
		return (fragment instanceof AbstManageFragment) && ((AbstManageFragment) fragment).isDroppable();
	}

	/**
	 * ドラッグ元と反対側のペインにドロップできるかを返します。
	 * @param event ドラッグ開始イベント（268435464:サーバー側から、268435465:端末側から）
	 * @return ドロップできる場合true
	 */
	public boolean checkDroppableOtherSide(FragmentEvent event) {
		// Any event type other than 268435464 is treated as coming from the device pane.
		int otherContainerId = (event.getEventType() == 268435464) ? R.id.second_content : R.id.first_content;
		Fragment fragment = this.findFragmentById(otherContainerId);
		return (fragment instanceof AbstManageFragment) && ((AbstManageFragment) fragment).isDroppable();
	}

	/**
	 * ドラッグ元と反対側のコンテナーIDを取得します。
	 */
	private int getOtherContainerId(int containerId) {
		// Any ID other than first_content maps to first_content.
		return (containerId == R.id.first_content) ? R.id.second_content : R.id.first_content;
	}

	/**
	 * 長押しされたアイテムのドラッグを開始します。
	 * @param containerId ドラッグ元のコンテナーID
	 * @param fragmentEvent イベント（位置とサイズ、アイテムのビュー）
	 */
	@SuppressWarnings("unchecked")
	private void startDrag(int containerId, FragmentEvent fragmentEvent) {
		Intent intent = fragmentEvent.getEventData();
		Object extra = fragmentEvent.getExtra();
		// The extra must be a list of item views; anything else ends the method before any drag
		// state changes.
		if (intent == null || !(extra instanceof ArrayList)) {
			return;
		}
		int left = intent.getIntExtra("left", 0);
		int top = intent.getIntExtra("top", 0);
		int width = intent.getIntExtra("width", 0);
		int height = intent.getIntExtra("height", 0);
		// Every listed view is added with the same position and size taken from the event.
		draggableLayout.clearTargetList();
		for (View view : (ArrayList<View>) extra) {
			draggableLayout.addDragTarget(view, left, top, width, height);
		}
		View target = draggableLayout.getDragTarget(0);
		// When there is no first target, the method returns before any drag state is set, although
		// the target list has already been rebuilt.
		if (target == null) {
			return;
		}
		// Set only once a target exists; -1 everywhere else marks that no drag is in progress.
		dragSourceContainerId = containerId;
		// 以降のタッチはすべてドラッグ用レイアウトが処理する
		scrollLayout.setOnDragHandler(draggableLayout);
		// Both changes are undone in onDragEnd, which sets interception back to true and the
		// handler back to null.
		scrollLayout.setInterceptEnabled(false);
		long now = SystemClock.uptimeMillis();
		// A synthetic ACTION_DOWN at the item's left and top starts the drag as if the finger
		// touched there; the event is recycled after use, as MotionEvent.obtain requires.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, top, 0);
		draggableLayout.onTouchView(target, down);
		down.recycle();
	}

	/**
	 * 指定した座標が反対側のペインの上にあり、そこへドロップできるかを返します。
	 */
	private boolean isOnDroppableOtherSide(MotionEvent event) {
		// -1 means no drag is in progress, so nothing can be dropped.
		if (event == null || dragSourceContainerId == -1) {
			return false;
		}
		int otherContainerId = getOtherContainerId(dragSourceContainerId);
		View other = this.findViewById(otherContainerId);
		Fragment fragment = this.findFragmentById(otherContainerId);
		// Not droppable when the opposite pane has no view, does not hold a manager fragment, or
		// reports that it cannot accept a drop.
		if (other == null || !(fragment instanceof AbstManageFragment)
				|| !((AbstManageFragment) fragment).isDroppable()) {
			return false;
		}
		Rect rect = new Rect();
		// getGlobalVisibleRect returns false when no part of the pane is visible, for example when
		// it is scrolled off screen.
		if (!other.getGlobalVisibleRect(rect)) {
			return false;
		}
		// Raw coordinates are screen based, matching the global visible rect.
		return rect.contains((int) event.getRawX(), (int) event.getRawY());
	}

	/**
	 * ドロップ先のペインの背景を設定します。
	 */
	private void setDropTargetHighlight(boolean highlight) {
		// Only the opposite pane can turn blue; example: dragging from the device pane over the
		// server pane turns first_content blue and keeps second_content transparent.
		if (highlight && getOtherContainerId(dragSourceContainerId) == R.id.first_content) {
			scrollLayout.setFirstContentBackGroundBlue();
		} else {
			scrollLayout.setFirstContentBackGroundTransparent();
		}
		if (highlight && getOtherContainerId(dragSourceContainerId) == R.id.second_content) {
			scrollLayout.setSecondContentBackGroundBlue();
		} else {
			scrollLayout.setSecondContentBackGroundTransparent();
		}
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.widget.layout.DraggableLayout.OnDragListener#onDragStart(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public void onDragStart(View targetImage, MotionEvent event) {
		// Each drag starts with both panes transparent.
		setDropTargetHighlight(false);
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.widget.layout.DraggableLayout.OnDragListener#onDragMove(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public void onDragMove(View targetImage, MotionEvent event) {
		// Re-checked on every move, so the highlight follows the finger in and out of the opposite
		// pane.
		setDropTargetHighlight(isOnDroppableOtherSide(event));
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.widget.layout.DraggableLayout.OnDragListener#onDragEnd(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public void onDragEnd(View targetImage, MotionEvent event) {
		if (dragSourceContainerId == -1) {
			return;
		}
		// Order matters: the drop test and the highlight reset both read dragSourceContainerId, so
		// it is cleared only after them; this copy is kept for the event sent afterwards.
		int sourceContainerId = dragSourceContainerId;
		boolean dropped = isOnDroppableOtherSide(event);
		setDropTargetHighlight(false);
		dragSourceContainerId = -1;
		scrollLayout.setInterceptEnabled(true);
		scrollLayout.setOnDragHandler(null);
		draggableLayout.clearTargetList();
		if (dropped) {
			// ドラッグ元のペインにドロップを通知する（ドラッグ元が反対側へ転送イベントを送る）
			Fragment fragment = this.findFragmentById(sourceContainerId);
			if (fragment instanceof AbstFragment) {
				// Example: a drag from the server pane sends 268435472 to the server pane, and one
				// from the device pane sends 268435473 to the device pane.
				int eventType = (sourceContainerId == R.id.first_content) ? 268435472 : 268435473;
				((AbstFragment) fragment).onFragmentEvent(new FragmentEvent((AbstFragment) fragment, eventType));
			}
		}
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onFragmentMenuItemSelected(jp.prisalio.sakurapocket.widget.layout.FragmentMenu, android.view.View)
	 */
	@Override
	public boolean onFragmentMenuItemSelected(FragmentMenu menu, View view) {
		boolean ret = false;
		int id = view.getId();
		// セパレータのメニュー（横スクロール時）
		if (id == R.id.action_left_separator) {
			// Left goes to lastPage - 1 and right to lastPage + 1; example: from page 1 (both
			// panes), left selects page 0 (device), using the numbering in getLastPage.
			scrollLayout.setCurrentItem(lastPage - 1);
			ret = true;
		} else if (id == R.id.action_right_separator) {
			scrollLayout.setCurrentItem(lastPage + 1);
			ret = true;
		}
		// Any other menu item is handed to the base class.
		return ret ? ret : super.onFragmentMenuItemSelected(menu, view);
	}

	/**
	 * 戻る操作の対象となるペインのコンテナーIDを取得します。
	 */
	private int getCurrentContainerId() {
		// Server pane by default; the device pane on the device page, or on the two-pane page when
		// the device pane holds focus.
		int containerId = R.id.first_content;
		if (lastPage == ScrollLayout.PAGE_LOCAL) {
			containerId = R.id.second_content;
		} else if (lastPage == ScrollLayout.PAGE_SERVER_LOCAL) {
			View second = this.findViewById(R.id.second_content);
			if (second != null && second.hasFocus()) {
				containerId = R.id.second_content;
			}
		}
		return containerId;
	}

	/* (非 Javadoc)
	 * @see jp.prisalio.sakurapocket.activity.base.AbstActivity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		if (this.findFragmentById(R.id.passcode_fragment_container) != null) {
			// パスコード入力中は何もしない
			return;
		}
		// A full-screen fragment in fragment_container takes precedence over both panes.
		Fragment fragment = this.findFragmentById(R.id.fragment_container);
		if (fragment instanceof AbstFragment) {
			// 画面全体に表示しているフラグメント
			AbstFragment f = (AbstFragment) fragment;
			if (f.canDestroy()) {
				this.beginTrans().remove(f).commit();
			} else {
				f.onBackPressed();
			}
			return;
		}
		fragment = this.findFragmentById(getCurrentContainerId());
		// When the current pane can be destroyed, back falls through to the base class.
		if (fragment instanceof AbstFragment && !((AbstFragment) fragment).canDestroy()) {
			((AbstFragment) fragment).onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * ログアウトしてログイン画面へ戻ります。
	 */
	public void logout() {
		((ProselfApp) this.getApplication()).setPath(null);
		// Cleared so LoginActivity shows the login form instead of only the server settings.
		LoginActivity.backFromFlag = false;
		Intent intent = new Intent(this, LoginActivity.class);
		intent.setAction(ACTION_NO_LOCK);
		// With CLEAR_TOP and SINGLE_TOP, an existing LoginActivity in the task is brought to the
		// front and receives the intent, and the screens above it are removed.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		this.startActivity(intent);
		this.finish();
	}
}
