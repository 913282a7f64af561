/*
 * Lets the user delete the thumbnail folder on the server after confirming. A one-row list is
 * rebuilt on every resume. Tapping the row opens an OK/Cancel dialog, and OK starts a login task.
 * setFm then starts the delete task with the connection values read again from ProselfApp for this
 * pane. When no file manager arrives, it instead closes the progress dialog and shows a
 * connection-error toast.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import jp.prisalio.sakurapocket.ProselfApp;
import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.SelectPreferenceListAdapter;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstTaskFragment;
import jp.prisalio.sakurapocket.fragment.dialog.SimpleDialogFragment;
import jp.prisalio.sakurapocket.fragment.dialog.base.AbstDialogFragment;
import jp.prisalio.sakurapocket.synctool.webdav.FileManager;
import jp.prisalio.sakurapocket.task.DeleteThumbnailTask;
import jp.prisalio.sakurapocket.task.DummyLoginTask;
import jp.prisalio.sakurapocket.task.event.DeleteThumbnailTaskHandler;
import jp.prisalio.sakurapocket.task.event.DummyLoginTaskHandler;
import jp.prisalio.sakurapocket.util.consts.CustomizeConstants;

/**
 * サーバー上のサムネイル（"/&lt;ユーザー&gt;/sakura_pocket/.thumbnails"）の削除画面のフラグメント
 *
 */
public class SettingDeleteThumbnailFragment extends AbstTaskFragment {
	/** ログインしたファイルマネージャー */
	private FileManager fm;
	/** リストのアダプター */
	protected SelectPreferenceListAdapter adapter;

	/**
	 * Arguments start empty. The connection values come from ProselfApp in createParams, not from
	 * here.
	 */
	public static SettingDeleteThumbnailFragment newInstance() {
		SettingDeleteThumbnailFragment f = new SettingDeleteThumbnailFragment();
		Bundle b = new Bundle();
		f.setArguments(b);
		return f;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is rebuilt on each resume. releaseAdapter destroys the previous adapter before
		// the new one is set.
		initView();
	}

	@Override
	public void onDestroyView() {
		releaseAdapter();
		super.onDestroyView();
	}

	/**
	 * Nulls the field after destroying the adapter, so a second call finds nothing to destroy.
	 */
	protected void releaseAdapter() {
		if (adapter != null) {
			adapter.onDestroy();
		}
		adapter = null;
	}

	public void initView() {
		setFragmentMenuTitle(R.string.setting_delete_thumbnail);
		setFragmentMenuVisible(true);
		releaseAdapter();
		adapter = new SelectPreferenceListAdapter(context);
		// The single row carries value 0 and no check mark; the click handler never reads its
		// value.
		adapter.addItem(new PreferenceContent(context.getString(R.string.setting_delete_thumbnail), 0, false));
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(AbsListView parent, View view, int position, long id) {
		super.onListItemClick(parent, view, position, id);
		// Only one row exists, so a click on it always asks for confirmation. A click after the
		// adapter was released is ignored.
		if (adapter != null && adapter.getItem(position) instanceof PreferenceContent) {
			showDeleteThumbnailConfirmDialog();
		}
	}

	/**
	 * 削除の確認ダイアログを表示します。
	 */
	private void showDeleteThumbnailConfirmDialog() {
		SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(R.string.confirm, R.string.do_you_want_to_delete_thumbnail);
		dialog.setButtonOkCancel();
		dialog.setDialogListener(new AbstDialogFragment.DialogListener<Void>() {
			@Override
			public void onPositiveClick(Void result) {
				startDummyLoginTask();
			}

			@Override
			public void onNegativeClick(Void result) {
			}

			@Override
			public void onCancel() {
			}
		});
		showDialog(dialog, "delete_thumbnail_confirm_dialog");
	}

	/**
	 * サーバー側ペインの接続情報でタスクの引数を作ります。
	 * 削除するのは "/&lt;ユーザー&gt;/sakura_pocket" 直下の.thumbnailsです。
	 */
	private String[] createParams() {
		Activity activity = getActivity();
		ProselfApp app = (ProselfApp) activity.getApplication();
		// The index is overwritten before getIndex is read, so the task uses the repository
		// currently selected for this pane rather than any value from the arguments.
		setIndex(app.getRepositoryIndex(getParentContainerId()));
		setUser(app.getRepositoryUser(getParentContainerId()));
		setPassword(app.getRepositoryPassword(getParentContainerId()));
		setProxyUser(app.getRepositoryProxyUser(getParentContainerId()));
		setProxyPassword(app.getRepositoryProxyPassword(getParentContainerId()));
		// The order follows startTask's params: index, user, password, proxy user, proxy password,
		// path. For example, user "u1" gives the path "/u1/" followed by DEFAULT_FOLDER_NAME.
		return new String[] { Integer.toString(getIndex()), getUser(), getPassword(),
				getProxyUser(), getProxyPassword(),
				"/" + getUser() + "/" + CustomizeConstants.DEFAULT_FOLDER_NAME };
	}

	/**
	 * ログインしてファイルマネージャーを取得します（結果はsetFmへ）。
	 */
	private void startDummyLoginTask() {
		startTask(new DummyLoginTask(), new DummyLoginTaskHandler(this), createParams());
	}

	/**
	 * ログインしたファイルマネージャーを設定し、サムネイルを削除します。
	 * @param fm ファイルマネージャー（ログインに失敗した場合はnull）
	 */
	public void setFm(FileManager fm) {
		this.fm = fm;
		if (fm != null) {
			// The values are read again here, so the delete uses the same pane settings as the
			// login. startTask closes the login's progress dialog before showing a new one.
			startTask(new DeleteThumbnailTask(), new DeleteThumbnailTaskHandler(this), createParams());
		} else {
			// No further task starts on this branch, so the progress dialog left by the login must
			// be closed here.
			dismissProgressDialog();
			showCanNotConnectToServerToast();
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.view_fragment_preference_list;
	}
}
