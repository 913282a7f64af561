/*
 * Preference row text view that uses the view_preference_detail_text layout and can show or hide
 * its row_arrow view. Each constructor calls init after the parent constructor, and init looks up
 * the arrow after super.init.
 */
package jp.prisalio.sakurapocket.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import jp.prisalio.sakurapocket.R;

/**
 * PreferenceDetail用のテキストビュー。
 */
public class PreferenceDetailTextView extends PreferenceTextView {

	protected View rowArrow;

	/**
	 * コンストラクタ。
	 * @param context	コンテキスト
	 */
	public PreferenceDetailTextView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * コンストラクタ。
	 * @param context	コンテキスト
	 * @param attrs		属性セット
	 */
	public PreferenceDetailTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	/**
	 * コンストラクタ。
	 * @param context	コンテキスト
	 * @param attrs		属性セット
	 * @param defStyle	スタイル
	 */
	public PreferenceDetailTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	@Override
	protected void init(Context context)
	{
		super.init(context);
		// rowArrow stays null when the layout has no row_arrow view, and setArrowVisible then does
		// nothing.
		rowArrow = findViewById(R.id.row_arrow);
	}
	
	public void setArrowVisible(boolean visible)
	{
		if (rowArrow != null) {
			// GONE rather than INVISIBLE, so a hidden arrow takes no space in the row.
			rowArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	protected int getLayoutId() {
		// Replaces the parent's layout with the detail-row variant.
		return R.layout.view_preference_detail_text;
	}
	
}
