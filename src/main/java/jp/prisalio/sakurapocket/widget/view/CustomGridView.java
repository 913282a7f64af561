/*
 * Grid view that grows tall enough to show every row instead of scrolling. It measures against a
 * very large AT_MOST height and then copies the measured height into its own layout params.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * グリッドビュー。
 */
public class CustomGridView extends GridView {

    /**
     * コンストラクタ。
     * @param context
     */
    public CustomGridView(Context context) {
        super(context);
    }
    
    /**
     * コンストラクタ。
     * @param context
     * @param attrs
     */
    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * コンストラクタ。
     * @param context
     * @param attrs
     * @param defStyle
     */
    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 0x00FFFFFF is the largest size that fits in the size bits of a MeasureSpec, whose top bits
     * hold the mode. With AT_MOST, the grid takes only as much height as its rows need.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 全ての行が表示される高さまで広げる
        int expandSpec = MeasureSpec.makeMeasureSpec(0x00FFFFFF, 
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);

        // Storing the measured height in the layout params makes the parent lay the grid out at
        // the full height too.
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
    
}
