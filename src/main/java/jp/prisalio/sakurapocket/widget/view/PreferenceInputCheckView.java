/*
 * Preference row built around a checkbox whose state drives side effects. The view registers
 * itself as the checkbox's change listener. On each change it shows or hides an optional target
 * view, swaps the row background when both background types are set, and takes focus; init makes
 * the row focusable so that focus request can succeed.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.widget.view.base.AbstPreferenceView;

public class PreferenceInputCheckView extends AbstPreferenceView implements CompoundButton.OnCheckedChangeListener {
    CheckBox rowValue;
    View toggleTarget;
    /**
     * Zero means unset. Both types must be nonzero before any background swap happens.
     */
    int checkedBgType = 0;
    int uncheckedBgType = 0;

    public PreferenceInputCheckView(Context context) {
        super(context);
        // Each constructor runs init, so rowValue and the self-listener are set up as soon as the
        // view is built.
        init(context);
    }

    public PreferenceInputCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PreferenceInputCheckView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void init(Context con) {
        super.init(con);
        try {
            rowValue = (CheckBox) findViewById(R.id.row_value);
            // Goes through the public setter, so it does nothing if the checkbox was not found.
            setOnCheckedChangeListener(this);
            setFocusable(true);
            setFocusableInTouchMode(true);
        } catch (Exception e) {
            Log.w(getClass().getCanonicalName(), e.getClass().getSimpleName() + ":" + e.getMessage());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_preference_input_checkbox;
    }

    public boolean getValue() {
        return rowValue.isChecked();
    }

    public void setValue(boolean flg) {
        if (rowValue != null) rowValue.setChecked(flg);
    }

    /**
     * The checkbox holds one listener, so passing a different listener here replaces this view's
     * own handler and stops the target and background updates.
     */
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        if (rowValue != null) rowValue.setOnCheckedChangeListener(listener);
    }

    /**
     * Takes effect only on the next check change; the target's current visibility is not synced
     * here.
     */
    public void setToggleTarget(View target) {
        this.toggleTarget = target;
    }

    public void setCheckEnabled(boolean flg) {
        if (rowValue != null) rowValue.setEnabled(flg);
    }

    public void setCheckedBgType(int bgRes) {
        checkedBgType = bgRes;
    }

    public void setUncheckedBgType(int bgRes) {
        uncheckedBgType = bgRes;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (toggleTarget != null) toggleTarget.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        // For example, with checkedBgType 3 and uncheckedBgType 5, unchecking passes 5 to
        // setContentBg and checking passes 3. If either type is 0, the background is left alone.
        if (checkedBgType != 0 && uncheckedBgType != 0)
            setContentBg(!isChecked ? uncheckedBgType : checkedBgType);
        requestFocus();
    }
}
