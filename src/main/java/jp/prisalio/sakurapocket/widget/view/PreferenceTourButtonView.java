/*
 * Preference row with a button that starts the app tour. init installs a click handler through the
 * overridden setOnClickListener, which attaches it to the inner row_button instead of the row
 * itself. On click, an AppConfigActivity context handles the launch through its own
 * startTourActivity, and any other context starts TourActivity directly.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.AppConfigActivity;
import jp.prisalio.sakurapocket.activity.TourActivity;
import jp.prisalio.sakurapocket.widget.view.base.AbstPreferenceView;

public class PreferenceTourButtonView extends AbstPreferenceView {
    protected OnClickListener listener = null;

    public PreferenceTourButtonView(Context context) {
        super(context);
    }

    public PreferenceTourButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceTourButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(final Context con) {
        super.init(con);
        try {
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // con is the context given to init. Only an AppConfigActivity controls the
                    // launch itself; any other context gets an explicit intent.
                    if(con instanceof AppConfigActivity){
                        ((AppConfigActivity) con).startTourActivity();
                    } else {
                        Intent transit = new Intent(con, TourActivity.class);
                        con.startActivity(transit);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    /**
     * Listeners set here go to the inner button, not the row, so a later call replaces the tour
     * handler. If the layout has no row_button, this throws; during init that exception is caught
     * and logged, but other callers get it directly.
     */
    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
        Button button = (Button) findViewById(R.id.row_button);
        button.setOnClickListener(this.listener);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_button;
    }

    public String getValue() {
        // The row holds no value, so this always returns null.
        return null;
    }
}
