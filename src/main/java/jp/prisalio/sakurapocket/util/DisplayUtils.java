package jp.prisalio.sakurapocket.util;

import androidx.fragment.app.FragmentActivity;

import jp.prisalio.sakurapocket.data.GetActivityMetrics;

/**
 * Display size helpers.
 */
public class DisplayUtils {

    /**
     * The display height in pixels of the activity's display metrics.
     */
    public static int displayHeight(FragmentActivity activity) {
        GetActivityMetrics metrics = GetActivityMetrics.getInstance();
        // The shared metrics are refreshed from this activity first, so the height is for its
        // current display.
        metrics.setMetrics(activity);
        return metrics.getMetrics().heightPixels;
    }
}
