/*
 * Preference row holding a single editable text field. init finds the EditText in the layout named
 * by getLayoutId, and the getter and setters act on it. Subclasses reuse this behaviour by
 * overriding only getLayoutId.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.EditText;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.widget.view.base.AbstPreferenceView;

public class PreferenceInputTextView extends AbstPreferenceView {
    EditText rowValue;

    public PreferenceInputTextView(Context context) {
        super(context);
    }

    public PreferenceInputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceInputTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context con) {
        super.init(con);
        try {
            // If row_value is missing, rowValue stays null. If row_value is not an EditText, the
            // failed cast is caught and logged and rowValue also stays null. In both cases
            // getValue returns null and the setters do nothing.
            rowValue = (EditText) findViewById(R.id.row_value);
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_input_text;
    }

    public String getValue() {
        // Returns the live editable text as a String, which is empty when nothing has been typed.
        return rowValue != null ? rowValue.getEditableText().toString() : null;
    }

    public void setValue(int strId) {
        if (rowValue != null) rowValue.setText(strId);
    }

    public void setValue(String str) {
        if (rowValue != null) rowValue.setText(str);
    }

    public void setInputEnabled(boolean flg) {
        if (rowValue != null) rowValue.setEnabled(flg);
    }
}
