/*
 * Builds the two-option select screen for the landscape scroll layout and checks the option that
 * matches the stored value. When an option is sent, it saves the chosen value and then lets the
 * base class send the event.
 */
package jp.prisalio.sakurapocket.fragment.config;

import android.content.Context;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.data.PreferenceContent;
import jp.prisalio.sakurapocket.fragment.base.AbstSelectPreferenceFragment;
import jp.prisalio.sakurapocket.pref.AppPreferences;

/**
 * 横表示レイアウトの選択画面のフラグメント
 */
public class SelectLandscapeLayoutFragment extends AbstSelectPreferenceFragment {

    public static SelectLandscapeLayoutFragment newInstance(Context context) {
        SelectLandscapeLayoutFragment f = new SelectLandscapeLayoutFragment();

        PreferenceContent contents[] = new PreferenceContent[2];

        int landscapeLayout = AppPreferences.getLandscapeLayout(context);


        String horizontalScroll = context
                .getString(R.string.scroll_layout_horizontal);
        String verticalScroll = context.getString(R.string.scroll_layout_vertical);

        // 1: 横スクロール, 2: 縦スクロール
        contents[0] = new PreferenceContent(horizontalScroll,
                1, landscapeLayout == 1);
        // The values here are 1 and 2, not the 0 and 1 used by the info deletion and file tap
        // screens, so a stored 0 checks neither option.
        contents[1] = new PreferenceContent(verticalScroll,
                2, landscapeLayout == 2);

        f.setArguments(R.string.app_setting_landscape_layout, contents);

        return f;
    }

    @Override
    public void sendFragmentEvent(PreferenceContent content) {
        int value = content.getValue();
        // Saving comes before the super call, so the stored layout already holds the new value
        // when the event goes out.
        AppPreferences.setLandscapeLayout(context, value);

        super.sendFragmentEvent(content);
    }
}
