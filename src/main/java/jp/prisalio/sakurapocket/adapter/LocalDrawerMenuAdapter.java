/*
 * Drawer menu for local files. It reuses DrawerMenuAdapter's list building and selection handling
 * but replaces checkDisp with simpler rules that ignore the lock, read-only, share, publish and
 * delivery flags. UPLOAD depends on the hosting ScrollActivity reporting a writable server.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;

import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.data.DrawerMenuType;

public class LocalDrawerMenuAdapter extends DrawerMenuAdapter {

	protected ScrollActivity scrollActivity;

	public LocalDrawerMenuAdapter(Context context) {
		super(context);
		// Any other context leaves scrollActivity null, so UPLOAD stays hidden. The superclass
		// constructor builds its first list before this assignment runs, so that first list also
		// hides UPLOAD.
		if (context instanceof ScrollActivity) {
			scrollActivity = (ScrollActivity) context;
		}
	}

	protected boolean isUploadable() {
		if (scrollActivity != null) {
			return scrollActivity.checkWritableServer();
		} else {
			return false;
		}
	}
	
    @Override
    protected boolean checkDisp(DrawerMenuType menuType) {
        if(isMenu()){ //メニュー項目が表示されている場合の設定
            switch (menuType) {
                case SETTINGS: //設定は表示
                case CREATE_NEW_FOLDER: //フォルダの新規作成は表示
                // Unlike the remote menu, SELECT and CREATE_NEW_FOLDER need no writable flag here,
                // and LOGOUT is never shown.
                case SELECT: //「選択」は表示
                    return true;
            }
        }else{ //メニュー項目が表示されていない場合(リソースが選択されている)の設定
            switch (menuType) {
                case RENAME: // 名前の変更は、複数選択されていない,且つwritableの場合のみ
                case MOVE: // 移動は、複数選択されていない,且つwritableの場合のみ
                    return writable && !multiSelected;

                case COPY: //コピーは、複数選択されていない,且つwritableの場合のみ
                    return writable && !multiSelected;

                case UPLOAD: { //アップロードは、アップロード可能状態の場合にのみ
                    return isUploadable();
                }

                case DETAIL: { //詳細は、複数選択されていない場合のみ
                    return !multiSelected;
                }

                case DELETE: { // 削除は、writableの場合
                    return writable;
                }
            }
        }

        // 上記条件に該当しないメニューは常に非表示
        return false;
    }

}
