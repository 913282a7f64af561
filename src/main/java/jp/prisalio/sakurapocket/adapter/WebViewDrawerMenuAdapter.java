/*
 * Supplies the left drawer menu for the browser screen, where only the export and download entries
 * qualify for display.
 */
package jp.prisalio.sakurapocket.adapter;

import android.content.Context;

import jp.prisalio.sakurapocket.data.DrawerMenuType;

/**
 * ブラウザ画面の左ドロワーのメニューアダプター
 */
public class WebViewDrawerMenuAdapter extends DrawerMenuAdapter {

    public WebViewDrawerMenuAdapter(Context context) {
        super(context);
        initMenuList();
    }

    @Override
    protected boolean checkDisp(DrawerMenuType type) {
        // Only EXPORT and DOWNLOAD set true; every other type falls to default and returns false.
        boolean ret = false;

        switch (type) {
            case EXPORT:
            case DOWNLOAD:
                ret = true;
                break;
            default:
                break;
        }

        return ret;
    }
}
