/*
 * Read-only preference row showing a value text and an optional check indicator. init finds both
 * child views. Each accessor does nothing or returns null when its view is absent, and the value
 * and the check can be shown or hidden independently.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.widget.view.base.AbstPreferenceView;

public class PreferenceTextView extends AbstPreferenceView {
    TextView rowValue;
    View rowCheck;

    public PreferenceTextView(Context context) {
        super(context);
        // Each constructor runs init, so both child references are looked up as soon as the view
        // is built.
        init(context);
    }

    public PreferenceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreferenceTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void init(Context con) {
        super.init(con);
        // Unlike the input rows, init has no try here, so a row_value that is not a TextView
        // throws from init.
        rowValue = (TextView) findViewById(R.id.row_value);
        rowCheck = findViewById(R.id.row_check);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_text;
    }

    public String getValue() {
        return rowValue != null ? rowValue.getText().toString() : null;
    }

    public void setValue(int strId) {
        if (rowValue != null) rowValue.setText(strId);
    }

    public void setValue(String str) {
        if (rowValue != null) rowValue.setText(str);
    }

    public void setValueVisible(boolean flg) {
        if (rowValue != null) rowValue.setVisibility(flg ? View.VISIBLE : View.GONE);
    }

    public void setCheckIcon(int drwRes) {
        // drwRes is applied as the background of a plain View, not as an image source.
        if (rowCheck != null) rowCheck.setBackgroundResource(drwRes);
    }

    public void setCheckVisible(boolean flg) {
        if (rowCheck != null) rowCheck.setVisibility(flg ? View.VISIBLE : View.GONE);
    }
}
