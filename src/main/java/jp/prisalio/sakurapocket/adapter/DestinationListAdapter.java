/*
 * Lists the folders a copy can target. composeList fills itemList with an optional parent-folder
 * header followed by every resource. getContentView then greys out each row that is not a folder
 * or whose path matches srcPath. Callers set srcPath and the default-folder flag before
 * composeList runs or rows are drawn, because both are read only at those points. Upload and
 * download progress callbacks are ignored in this list.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstResourceListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.adapter.row.MakeDirHeader;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.pref.AppPreferences;
import jp.prisalio.sakurapocket.util.PathUtils;

public class DestinationListAdapter extends AbstResourceListAdapter implements
        View.OnClickListener {
    /**
     * When true and the upper-folder preference reads 0, composeList leaves out the parent-folder
     * header, so the user cannot climb above the default folder.
     */
    private boolean isInDefaultFolder = false;
    private String srcPath; // コピー元のパス。このパスと一致する行は選択不可にする。

    public DestinationListAdapter(Context context) {
        super(context);
    }

    public boolean isInDefaultFolder() {
        return isInDefaultFolder;
    }

    public void setInDefaultFolder(boolean isInDefaultFolder) {
        this.isInDefaultFolder = isInDefaultFolder;
    }


    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    /**
     * 表示対象リストからリストアイテムリストを生成する。<br>
     * dataSetChanged()もこの後に呼び出すので、呼び出し元ではこのコール後は何もする必要ないです。
     */
    @Override
    public void composeList() {
        // The list is rebuilt from scratch on every call, so repeated calls never stack duplicate
        // headers or rows.
        itemList.clear();

        // 親フォルダへの移動ヘッダーの追加
        if (!isTop()) {
            // Net rule: below the top level the header is added unless the preference is 0 and
            // isInDefaultFolder is true. For example, preference 0 inside the default folder gives
            // no header, while preference 1 in the same folder gives one.
            if (AppPreferences.getCanMoveUpperFolder(context) == 0) { //上の階層に移動可能設定が無効値の場合
                if (!isInDefaultFolder()) { //基準フォルダ内でない場合、上への移動ヘッダーを追加（基準フォルダ内では上への移動ヘッダーは表示しない）
                    itemList.add(new MakeDirHeader());
                }
            } else { //上の階層に移動可能設定が有効値の場合
                //上への移動ヘッダーを追加
                itemList.add(new MakeDirHeader());
            }
        }

        for (IResource res : resourceList) {
            itemList.add(res);
        }
        notifyDataSetChanged();
    }

    /**
     * フォルダ以外の行とコピー元フォルダの行は選択不可の表示にする。
     * 行の > アイコンはクリックを受け付けないようにする。
     */
    @Override
    protected View getContentView(int position, View v, ViewGroup parent,
                                  IRowItem data) {
        View row = super.getContentView(position, v, parent, data);
        IResource res = (IResource) data;
        // Both sides go through the same normalization, so equals compares paths in one form
        // rather than raw strings.
        String resPath = PathUtils.getNormalizedPath(res.getPath());
        String srcPath = PathUtils.getNormalizedPath(this.srcPath);

        View aLink = row.findViewById(R.id.menu_icon);
        View movechange = row.findViewById(R.id.row);

        // 下の階層に進むための > を表示する。
        setViewBackground(aLink, R.drawable.ic_action_next_item);

        // Files and the copy source itself are shown disabled, so a folder cannot be chosen as the
        // destination of its own copy.
        if (!res.isDirectory() || resPath.equals(srcPath)) {
            row.setEnabled(false);
            row.setActivated(false);
            setViewBackground(movechange, R.drawable.list_row_bg_disable);
        } else {
            row.setEnabled(true);
            row.setActivated(true);
            setViewBackground(movechange, R.drawable.list_row_bg);
        }

        if (aLink != null) {
            // Clearing the listener on the > icon leaves click handling to the row as a whole.
            aLink.setOnClickListener(null);
        }
        return row;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
    }

    /**
     * Transfer progress is not shown in the destination list, so both progress hooks do nothing.
     */
    @Override
    protected void setDownloadResourceProgress(IResource res, float per,
                                               long modTime, String path) {
    }

    @Override
    protected void setUploadResourceProgress(IResource res, float per,
                                             long modTime, String path) {
    }
}
