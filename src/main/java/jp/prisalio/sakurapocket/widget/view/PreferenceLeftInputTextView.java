/*
 * Text input row with a different layout. All behaviour comes from PreferenceInputTextView, and
 * the layout returned here must provide an EditText with the row_value id, because the inherited
 * init casts that view.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.util.AttributeSet;

import jp.prisalio.sakurapocket.R;

public class PreferenceLeftInputTextView extends PreferenceInputTextView {

    public PreferenceLeftInputTextView(Context context) {
        super(context);
    }

    public PreferenceLeftInputTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PreferenceLeftInputTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_left_input_text;
    }
}
