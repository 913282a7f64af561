/*
 * Holds one DisplayMetrics shared through a static single instance. getMetrics returns null until
 * setMetrics has been called with an Activity.
 */
package jp.prisalio.sakurapocket.data;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * DisplayMetricsを取得します
 */
public class GetActivityMetrics {

    private static GetActivityMetrics instance = new GetActivityMetrics();
    private DisplayMetrics metrics;

    public static GetActivityMetrics getInstance() {
        return instance;
    }

    public DisplayMetrics getMetrics() {
        return this.metrics;
    }

    public void setMetrics(Activity _activity) {
        this.metrics = _activity.getResources().getDisplayMetrics();
    }
}
