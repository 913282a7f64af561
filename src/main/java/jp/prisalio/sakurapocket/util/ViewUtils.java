/*
 * Applies one of four framed background drawables to a preference row LinearLayout while keeping
 * the row's padding. The fragment overloads look the row up by view id, cast it to LinearLayout
 * and hand it to the LinearLayout overload, which does the work. The Normal, Top, Middle and
 * Bottom shortcuts only fix the content type. The type constants come from AppConstants, which the
 * class implements so it can use them unqualified.
 */
package jp.prisalio.sakurapocket.util;

import android.widget.LinearLayout;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.util.consts.AppConstants;

public class ViewUtils implements AppConstants {

    /**
     * The view is cast before any check, so a view of another class throws ClassCastException
     * here, while a null lookup result passes through the cast and is ignored by the overload
     * below.
     */
    public static void setPreferenceContentBg(final AbstFragment fragment, int resourceId, final int contentType) {
        setPreferenceContentBg((LinearLayout) fragment.findViewById(resourceId), contentType);
    }

    public static void setPreferenceContentBg(LinearLayout linearLayout, int contentType) {
        if (linearLayout != null) {
            // 背景の変更でパディングが失われるため、事前に保持して復元する
            final int left = linearLayout.getPaddingLeft();
            final int top = linearLayout.getPaddingTop();
            final int right = linearLayout.getPaddingRight();
            final int bottom = linearLayout.getPaddingBottom();

            // A contentType other than the four constants matches no case and leaves the current
            // background in place.
            switch (contentType) {
                case NORMAL_CONTENT: {
                    linearLayout.setBackgroundResource(R.drawable.preference_content_frame);
                    break;
                }
                case TOP_CONTENT: {
                    linearLayout.setBackgroundResource(R.drawable.preference_top_content_frame);
                    break;
                }
                case MIDDLE_CONTENT: {
                    linearLayout.setBackgroundResource(R.drawable.preference_middle_content_frame);
                    break;
                }
                case BOTTOM_CONTENT: {
                    linearLayout.setBackgroundResource(R.drawable.preference_bottom_content_frame);
                    break;
                }
            }

            // Runs for every type, matched or not; for an unmatched one it just reapplies the same
            // four values.
            linearLayout.setPadding(left, top, right, bottom);
        }
    }

    /**
     * Each shortcut below passes its fixed constant to the general overload with the same
     * parameter shape.
     */
    public static void setPreferenceContentBgNormal(final AbstFragment fragment, int resourceId) {
        setPreferenceContentBg(fragment, resourceId, NORMAL_CONTENT);
    }

    public static void setPreferenceContentBgTop(final AbstFragment fragment, int resourceId) {
        setPreferenceContentBg(fragment, resourceId, TOP_CONTENT);
    }

    public static void setPreferenceContentBgMiddle(final AbstFragment fragment, int resourceId) {
        setPreferenceContentBg(fragment, resourceId, MIDDLE_CONTENT);
    }

    public static void setPreferenceContentBgBottom(final AbstFragment fragment, int resourceId) {
        setPreferenceContentBg(fragment, resourceId, BOTTOM_CONTENT);
    }

    public static void setPreferenceContentBgNormal(LinearLayout linearLayout) {
        setPreferenceContentBg(linearLayout, NORMAL_CONTENT);
    }

    public static void setPreferenceContentBgTop(LinearLayout linearLayout) {
        setPreferenceContentBg(linearLayout, TOP_CONTENT);
    }

    public static void setPreferenceContentBgMiddle(LinearLayout linearLayout) {
        setPreferenceContentBg(linearLayout, MIDDLE_CONTENT);
    }

    public static void setPreferenceContentBgBottom(LinearLayout linearLayout) {
        setPreferenceContentBg(linearLayout, BOTTOM_CONTENT);
    }
}
