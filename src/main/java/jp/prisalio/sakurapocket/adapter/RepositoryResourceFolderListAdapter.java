/*
 * Folder-only variant of the remote resource list, keeping an Activity in a public field.
 * composeList adds the parent-folder header under the preference and default-folder rule, then
 * adds only directory resources. Upload progress updates the size and time of the matching row, or
 * of a RepositoryResource built from the path; download progress is ignored.
 */
package jp.prisalio.sakurapocket.adapter;

import android.app.Activity;
import android.content.Context;

import java.util.Calendar;

import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.AbstResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.util.PathUtils;

/**
 * フォルダのみを表示するリスト<br>
    リソースリストのリソースがディレクトリのみのになるところが違う
 */
public class RepositoryResourceFolderListAdapter extends AbstResourceListAdapter {
    private boolean isInDefaultFolder = false;

    public Activity activity;


    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param activity 保持するアクティビティ
     */
    public RepositoryResourceFolderListAdapter(Context context, Activity activity) {
        super(context);
        this.activity = activity;
    }


    public boolean isInDefaultFolder() {
		return isInDefaultFolder;
	}
	public void setInDefaultFolder(boolean isInDefaultFolder) {
		this.isInDefaultFolder = isInDefaultFolder;
	}
	
    @Override
	protected void setDownloadResourceProgress(IResource res, float per, long modTime, String path) {}

	/**
	 * uploadProgressが設定されている場合に行の表示項目設定を行うようにする。
	 * アップロード完了時に100％に達する。
	 */
    @Override
	protected void setUploadResourceProgress(IResource res, float per, long modTime, String path) {
        AbstResource r;
		if (res == null) {
			// uploadResourceListにパスが存在しないパターン
			r = new RepositoryResource();
			r.setPath(path);
			r.setName(PathUtils.getResourceName(path));
		} else {
			r = (AbstResource) res;
		}
		r.setUploadProgress(per);
		// Example: per 42.5 stores the progress, the size and the current time, while per -1
		// stores only the progress.
		if (0.0 <= per && per <= 100.0) { // 0 - 100％ はアップロードが進んでいるかアップロード完了した場合
			r.setSize(modTime);
			r.setModTime(Calendar.getInstance().getTimeInMillis());
		}
	}

	/**
	 * 表示対象リストからリストアイテムリストを生成する。<br>
	 * 直下にフォルダが存在しない場合、親フォルダへの移動ヘッダーのみが表示された状態になります。<br>
	 * dataSetChanged()もこの後に呼び出すので、呼び出し元ではこのコール後は何もする必要ないです。
	 */ 
	@Override
	public void composeList() {
		itemList.clear();

		if (!isTop()) {
		    // Below the top level the header is shown unless the preference is 0 and
		    // isInDefaultFolder is true.
		    if(AppPreferences.getCanMoveUpperFolder(context) == 0){ //上の階層に移動可能設定が無効値の場合
                if(!isInDefaultFolder()){   //基準フォルダ内でない場合、上への移動ヘッダーを追加（基準フォルダ内では上への移動ヘッダーは表示しない）
                    itemList.add(new MakeDirHeader());
                }
            }else{ //上の階層に移動可能設定が有効値の場合
                //上への移動ヘッダーを追加
                itemList.add(new MakeDirHeader());
            }
		}

		for (IResource res : resourceList) {
			// Files are dropped, so a folder holding no subfolders shows at most the header.
			if (res.isDirectory()) { // ディレクトリのみの表示となります。
				itemList.add(res);
			}
		}
		notifyDataSetChanged();
	}
}
