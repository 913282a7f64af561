package jp.prisalio.sakurapocket.widget.layout.base;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 独自のメニュー画面の抽象レイアウト。
 */
public abstract class AbstMenu extends RelativeLayout {
	
	/**
	 * コンストラクタ。
	 * @param context
	 */
	public AbstMenu(Context context) {
		// Each constructor only forwards to RelativeLayout, so the XML inflater and code can
		// create subclasses with any of the standard signatures.
		super(context);
	}
	
	/**
	 * コンストラクタ。
	 * @param context
	 * @param attrs
	 */
	public AbstMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * コンストラクタ。
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public AbstMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
}
