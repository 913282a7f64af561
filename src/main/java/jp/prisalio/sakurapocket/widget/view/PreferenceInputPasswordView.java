/*
 * Password variant of the text input row. It inherits all field handling from
 * PreferenceInputTextView and changes only the inflated layout, which must still contain an
 * EditText with the row_value id for the inherited lookup to work.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.prisalio.sakurapocket.R;

public class PreferenceInputPasswordView extends PreferenceInputTextView {

    public PreferenceInputPasswordView(Context context) {
        super(context);
    }

    public PreferenceInputPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceInputPasswordView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_input_password;
    }
}
