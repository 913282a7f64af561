/*
 * Forwards every scroll offset change to at most one listener, which gets the new and old
 * positions.
 */
package jp.prisalio.sakurapocket.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * スクロール位置の変化をリスナーへ通知するScrollView。
 */
public class CustomScrollView extends ScrollView {

	/**
	 * スクロールリスナー
	 */
	public interface ScrollViewListener {
		void onScrollChanged(CustomScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Null means nobody is told. Setting a listener replaces the previous one.
	 */
	private ScrollViewListener scrollViewListener = null;

	public CustomScrollView(Context context) {
		super(context);
	}

	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null) {
			// The view itself is passed along, so one listener can serve several scroll views.
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
