/*
 * Builds the drawer menu from DrawerMenuType. initMenuList walks every menu type, keeps those for
 * which checkDisp returns true and wraps each one in a DrawerMenuItem row. checkDisp reads two
 * groups of flags: server capabilities set through their setters, and resource flags that initMenu
 * derives from the current selection. itemMenu chooses between the general menu (settings, logout,
 * new folder, select, gallery upload) and the per-resource action menu. Callers set the server
 * flags first and then call initMenu, which rebuilds the list itself; changing a flag alone does
 * not refresh the rows.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.adapter.base.AbstListAdapter;
import jp.prisalio.sakurapocket.adapter.row.IRowItem;
import jp.prisalio.sakurapocket.adapter.row.RowContent;
import jp.prisalio.sakurapocket.data.DrawerMenuType;
import jp.prisalio.sakurapocket.data.RepositoryResource;
import jp.prisalio.sakurapocket.data.base.IResource;
import jp.prisalio.sakurapocket.util.consts.CustomizeConstants;

public class DrawerMenuAdapter extends AbstListAdapter implements CustomizeConstants {
	/**
	 * The super call runs first, then this class's field initializers, then initMenuList. The
	 * first list is therefore built with itemMenu false and every server flag false, which with
	 * this class's checkDisp leaves only DETAIL.
	 */
	public DrawerMenuAdapter(Context context) {
		super(context);
		initMenuList();		
	}
	
	/**
	 * True when the single selected row is a menu row, which switches checkDisp to the general
	 * menu. initMenu resets it to false on each call.
	 */
	protected boolean itemMenu		= false;    	// リソースが選択されていない(メニュー項目が表示されている)
	public void setSelect(boolean select) { this.isSelect = select; }
	public void setItemMenu(boolean itemMenu) { this.itemMenu = itemMenu; }
	public boolean isMenu() { return itemMenu; }

	
	/**
	 * Read only in the general menu, and only together with writable.
	 */
	protected boolean isSelect		= true;		// 「選択」メニューを表示させるか
	protected boolean multiSelected = false;	// リソースの複数選択がされている
	/**
	 * Required by CREATE_NEW_FOLDER, SELECT, GALLERY_UPLOAD, RENAME, MOVE, COPY, UNLOCK and
	 * DELETE. The public-web and delivery items ignore it.
	 */
	protected boolean writable 		= false;	// サーバのwritableがfalseになっている
	protected boolean readonlyEnable= false;	// サーバのreadonlyEnableがfalseになっている（リードオンリー機能OFFの状態）
	protected boolean systemdeliveryEnable = false;		// サーバのsystemdeliveryEnableがfalseになっている（送達機能OFFの状態）
	protected boolean itemDirectory = false;	// リソースがフォルダ
	protected boolean itemLocked	= false;	// リソースがロックされているファイル
	protected boolean itemReadonly	= false;	// リソースがリードオンリー設定されているファイルorフォルダ
	protected boolean itemWebpub	= false;	// リソースが公開されているか
	protected boolean itemDelivery	= false;	// リソースが送達されているか
	protected boolean itemShare     = false;    // リソースが共有で対象になっているか
    /**
     * Matters only while itemShare is true; WEBPUB and DELIVERY then need it.
     */
    protected boolean itemShareOwner= false;    // リソースがオーナー権限があるか
    protected boolean itemAbstractPath = false; // リソースが仮想パスになっているか

    public void setMultiSelected(boolean multiSelected) { this.multiSelected = multiSelected; }
	public void setWritable(boolean writable) { this.writable = writable; }
	public void setReadonlyEnable(boolean readonlyEnable) { this.readonlyEnable = readonlyEnable; }
	public void setPublicwebEnable(boolean publicwebEnable) { this.publicwebEnable = publicwebEnable; }
	public boolean isPublicwebEnable() {return this.publicwebEnable; }
	protected boolean publicwebEnable = false;	// サーバのpublicwebEnableがfalseになっている（公開機能OFFの状態）
	protected boolean systempublicwebEnable = false;	// サーバのsystempublicwebEnableがfalseになっている（公開機能システム的にOFFの状態）

	public void setSystemPublicwebEnable(boolean systempublicwebEnable) {
		this.systempublicwebEnable = systempublicwebEnable;
	}

	public void setSystemDeliveryEnable(boolean systemdeliveryEnable) {
		this.systemdeliveryEnable = systemdeliveryEnable;
	}

	public void setItemDirectory(boolean itemDir) { this.itemDirectory = itemDir; }
    public void setItemLocked(boolean itemLocked) { this.itemLocked = itemLocked; }
    public void setItemReadonly(boolean itemReadonly) { this.itemReadonly = itemReadonly; }
    public void setItemWebpub(boolean itemWebpub) { this.itemWebpub = itemWebpub; }
    public void setItemDerivery(boolean itemDelivery) { this.itemDelivery = itemDelivery; }
    public void setItemShare(boolean share) { this.itemShare = share; }
	public void setItemShareOwner(boolean ownwer) { this.itemShareOwner = ownwer; }
	public void setItemAbstractPath(boolean itemAbstractPath) {
		this.itemAbstractPath = itemAbstractPath;
	}

	/**
	 * Rebuilds the rows from the current flags and redraws through notifyDataSetChanged.
	 */
	public void initMenuList() {
		clearItemList();
        DrawerMenuType[] allMenu = DrawerMenuType.getAllMenuArray();
		// Rows follow the order of getAllMenuArray.
		for (int i=0; i<allMenu.length; i++) {
			DrawerMenuType menuType = allMenu[i];
			if (checkDisp(menuType)){
				addItem(new DrawerMenuItem(menuType));
			}
		}
		notifyDataSetChanged();
	}
	
	@Override
	protected View getContentView(int position, View v, ViewGroup parent, IRowItem data) {
		// A recycled row is reused as is; only a null view is inflated.
		if (v==null) {
			v = inflater.inflate(R.layout.view_drawer_menu_item_content, parent, false);
		}

		DrawerMenuItem item = (DrawerMenuItem) data;
		DrawerMenuType menuType = item.getType();
        View icon = v.findViewById(R.id.menu_icon);
		TextView title = (TextView) v.findViewById(R.id.popup_menu_title);
		title.setText(menuType.getTitle());
		// In the general menu each row shows its type's icon. In the action menu the icon is
		// removed and the title is centred.
		if (isMenu()) {
			setViewBackground(icon, menuType.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			icon.setVisibility(View.GONE);
		}

		v.setTag(menuType);
		// Items that report not visible stay in the list but take no space.
		v.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);
		return v;
	}

    /**
     * Decides one menu type from the flags alone and changes no state; subclasses override it with
     * their own rules. A type not named in the switch for the current mode falls through to the
     * final false, and so does a type named only in the other mode.
     */
    protected boolean checkDisp(DrawerMenuType menuType) {
        if(isMenu()){ //メニュー項目が表示されている場合の設定
            switch (menuType) {
                case SETTINGS:
                case LOGOUT: { //設定・ログアウトは表示
                    return true;
                }

                case CREATE_NEW_FOLDER: { //フォルダの新規作成は、writableがtrueでreadonlyでなく、操作フォルダがlockされていない場合表示
                    return writable && !itemReadonly && !itemLocked;
                }

                case SELECT: { //「選択」は表示指定フラグがtrueの時、かつ、writableがtrueの時のみ表示
                    return isSelect && writable;
                }

                case GALLERY_UPLOAD: { //ギャラリーからアップロードは、writableがtrueの場合に表示
                    return writable;
                }
            }
        }else{ //メニュー項目が表示されていない場合(リソースが選択されている)の設定
            switch (menuType) {
                case RENAME: { // 名前の変更は、複数選択されていない,且つreadonlyではなく、操作フォルダがlockされていないかつ writableの場合のみ
                    return writable && !multiSelected && !itemReadonly && !itemLocked && !itemShare;
                }

                case MOVE: { // 移動は、複数選択されていない,且つreadonlyではなく、操作フォルダがlockされていないかつ writableの場合のみ
                    return writable && !multiSelected && !itemReadonly && !itemLocked && !itemShare;
                }

                case COPY: { // コピーは、複数選択されていない,且つwritableの場合のみ
                    return writable && !multiSelected && !itemShare;
                }

                case WEBPUB: // 公開設定は、複数選択されてない且つ、システム方針としてもPublicWebが使用可能でpublicwebEnable設定もtrue,readonly、lockサーバーではない場合
                {
                    // The share clause reads "not shared, or shared and owned". For example, a
                    // shared folder the user does not own (itemShare true, itemShareOwner false)
                    // hides WEBPUB even when every other flag allows it. WEBPUB needs itemWebpub
                    // false and CANCEL_WEBPUB needs it true, so the two never show together.
                    return publicwebEnable && !multiSelected && !itemReadonly && !itemLocked && !itemWebpub && !itemDelivery && systempublicwebEnable && (!itemShare || (itemShare && itemShareOwner)) && !itemAbstractPath;
                }

                case CANCEL_WEBPUB: // 公開解除は、複数選択されてない且つ、システム方針としてもPublicWebが使用可能でpublicwebEnable設定はtrue,webpubがtrueの場合
                {
                    return publicwebEnable && !multiSelected && itemWebpub;
                }

                case DELIVERY: // 送達設定は、複数選択されてない且つ、システム方針としてもPublicWebが使用可能でpublicwebEnable、systemdeliveryEnable設定もtrue,webpub、デリバリー設定、lockサーバーではない場合
                {
                    // Unlike WEBPUB, this ignores itemReadonly and itemLocked but needs
                    // itemDirectory, so only folders get it. DELIVERY and CANCEL_DELIVERY exclude
                    // each other through itemDelivery.
                    return publicwebEnable && !multiSelected && itemDirectory && !itemWebpub && !itemDelivery && systemdeliveryEnable && (!itemShare || (itemShare && itemShareOwner)) && !itemAbstractPath ;
                }

                case CANCEL_DELIVERY: // 送達解除は、複数選択されてない且つ、システム方針としてもPublicWebが使用可能でpublicwebEnable設定はtrue,deliveryがtrueの場合
                {
                    return publicwebEnable && !multiSelected && itemDirectory && itemDelivery;
                }

                case DETAIL: { // 詳細・共有は、複数選択されていない場合のみ
                    return !multiSelected;
                }

                case READONLY: // 読み取り専用は表示しない
                {
                    return false;
                }

                case CANCEL_READONLY: // 読み取り専用解除のカテゴリーです。
                {
                    // Offered for a single read-only file while the server's read-only feature is
                    // on; READONLY itself is never offered.
                    return readonlyEnable && !multiSelected && !itemDirectory && itemReadonly;
                }

                case LOCK: // ロックは表示しない
                {
                    return false;
                }

                case UNLOCK: // 書き込み有効は、複数選択されていない、フォルダではなく、ロックされているファイルでwritableの場合
                {
                    return writable && !multiSelected && !itemDirectory && itemLocked;
                }

                case DELETE: { // 削除は、writableで、readonly・ロック・共有対象ではない場合にのみ、
                    // DELETE is the one action-menu case without !multiSelected, so it is the only
                    // item that can appear for a multiple selection. In that case the item flags
                    // are all false, and writable alone decides.
                    return writable && !itemReadonly && !itemLocked && !itemShare;
                }
            }
        }

        // 上記条件に該当しないメニューは常に非表示
        return false;
	}

    /**
     * 初期化する。
     * @param selectedItems 選択されているアイテム
     */
    public void initMenu(ArrayList<IRowItem> selectedItems) {
        // These flags are cleared before the branches, so values from a previous selection do not
        // carry into branches that never set them.
        setItemMenu(false); //メニュー表示の場合のみ、後でtrueにする
        setItemShare(false);
        setItemShareOwner(false);
        setItemAbstractPath(false);

        if(null != selectedItems){

            // Only the count is used here; the selected items themselves are not inspected.
            if(1 < selectedItems.size()){
                setMultiSelected(true);// 複数選択状態

                //デフォルト(選択されたリソースがない場合）の値のセット ＝ falseを全てセット
                setItemDirectory(false); //リソースがフォルダ = false
                setItemLocked(false);//リソースがロックされている = false
                setItemReadonly(false);//リソースがリードオンリー設定されていない、= false
                setItemWebpub(false); //リソースが公開されていない、= false
                setItemDerivery(false); //リソースが送達されていない、= false
            }else{
                // A non-null list must hold at least one item, since a size of 0 also reaches
                // get(0).
                setMultiSelected(false);// 単一選択状態

                //先頭の1件目を取得
                IRowItem item = selectedItems.get(0);
                // A menu row switches checkDisp to the general menu.
                if(item.getRowType() == IRowItem.RowType.MENU){ //選択アイテムが、メニューだった場合
                    setItemMenu(true); //選択アイテムがメニューだった
                }else if(item instanceof RepositoryResource){
                    // アイテムがRepositoryResourceだった場合、そのメンバー値が使用可能
                    RepositoryResource repositoryResource = (RepositoryResource)item;

                    // The share, owner and abstract-path flags are set only here. The other
                    // branches keep the false values set at the start.
                    setItemDirectory(repositoryResource.isDirectory());// リソースがフォルダ
                    setItemLocked(repositoryResource.isLocked());
                    setItemReadonly(repositoryResource.isReadonly());
                    setItemWebpub(repositoryResource.isWebpub());
                    setItemDerivery(repositoryResource.isDelivery());
                    setItemShare(repositoryResource.isShareFolder());
                    setItemShareOwner(repositoryResource.isOwner());
                    setItemAbstractPath(repositoryResource.isAbstractPath());
                }else if(item instanceof IResource) {
                    IResource ires = (IResource)item;
                    setItemDirectory(ires.isDirectory());// リソースがフォルダ
                    setItemLocked(ires.isLocked());
                    setItemReadonly(ires.isReadonly());
                    setItemWebpub(ires.isWebpub());
                    setItemDerivery(ires.isDelivery());
                }else{
                    //RepositoryResourceでもIResourceでもない場合
                    //デフォルト(選択されたリソースがない場合）の値のセット ＝ falseを全てセット
                    setItemDirectory(false); //リソースがフォルダ = false
                    setItemLocked(false);//リソースがロックされている = false
                    setItemReadonly(false);//リソースがリードオンリー設定されていない、= false
                    setItemWebpub(false); //リソースが公開されていない、= false
                    setItemDerivery(false); //リソースが送達されていない、= false
                }
            }

        }else{
            //何も選択されていない場合。
            //デフォルト(選択されたリソースがない場合）の値のセット ＝ falseを全てセット
            setMultiSelected(false); //複数選択していない = false
            setItemDirectory(false); //リソースがフォルダ = false
            setItemLocked(false);//リソースがロックされている = false
            setItemReadonly(false);//リソースがリードオンリー設定されていない、= false
            setItemWebpub(false); //リソースが公開されていない、= false
            setItemDerivery(false); //リソースが送達されていない、= false
        }

        // 上記フラグに基づきドロワの内容を更新
        initMenuList();
    }

    /**
     * A non-static inner row that pairs a RowContent with its menu type; getContentView casts
     * every row to it.
     */
    public class DrawerMenuItem extends RowContent {
		private final DrawerMenuType type;
		public DrawerMenuItem(final DrawerMenuType type) {
            this.type = type;
        }
		public DrawerMenuType getType() { return type;	}
	}
}
