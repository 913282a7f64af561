/*
 * Builds the local file list: a sort header first, a parent-folder header below the top level,
 * then every resource whose name PathUtils does not treat as hidden. Progress updates write into
 * the matching row. When the path has no row yet, a new LocalResource is created and added.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;

import java.util.Calendar;

import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.adapter.row.SortHeader;
import jp.prisalio.sakurapocket.data.LocalResource;
import jp.prisalio.sakurapocket.data.base.AbstResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.util.PathUtils;

public class LocalResourceListAdapter extends AbstResourceListAdapter {
	public LocalResourceListAdapter(Context context) {
		super(context);
	}

	/**
	 * 表示対象リストからリストアイテムリストを生成する。<br>
	 * 隠しファイルは表示しません。<br>
	 * dataSetChanged()もこの後に呼び出すので、呼び出し元ではこのコール後は何もする必要ないです。
	 */
	@Override
	public void composeList() {
		itemList.clear();
		// The sort header is always row 0, so resources start at row 1 at the top level and at row
		// 2 below it.
		itemList.add(new SortHeader());
		if (!isTop()) {
			// 親フォルダへの移動
			itemList.add(new MakeDirHeader());
		}

		for (IResource res : resourceList) {
			if (! PathUtils.isHiddenFile(res.getName())) {
				itemList.add(res);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * downloadProgressが設定されている場合に行の表示項目設定を行うようにする。 ダウンロード完了時に100％に達する。
	 */
	@Override
	protected void setDownloadResourceProgress(IResource res, float per,
			long modTime, String path) {
		AbstResource r;
		if (res == null) {
			// downloadResourceListにパスが存在しないパターン
			r = new LocalResource(path);
			addItem(r);
		} else {
			r = (AbstResource) res;
		}
		r.setDownloadProgress(per);
		// Values outside 0–100 store only the progress. Inside that range the row also gets the
		// passed value as its size and the current time as its modification time.
		if (0 <= per && per <= 100) { // 0 - 100％ はダウンロードが進んでいるかダウンロード完了した場合、
			r.setSize(modTime);
			r.setModTime(Calendar.getInstance().getTimeInMillis());
		}
	}

	/**
	 * uploadProgressが設定されている場合に行の表示項目設定を行うようにする。 アップロード完了時に100％に達する。
	 */
	@Override
	protected void setUploadResourceProgress(IResource res, float per,
			long modTime, String path) {
		AbstResource r;
		if (res == null) {
			// uploadResourceListにパスが存在しないパターン
			r = new LocalResource(path);
			addItem(r);
		} else {
			r = (AbstResource) res;
		}
		// Unlike the download hook, upload progress never changes size or time.
		r.setUploadProgress(per);
	}

}
