/*
 * A base row view for preference screens: each constructor calls init, which inflates the layout a
 * subclass names through getLayoutId into this LinearLayout and then looks up the row container
 * and its title view. The title, visibility and background setters all act on those two looked-up
 * views, so they only take effect after init has found them.
 */
package jp.prisalio.sakurapocket.widget.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.util.ViewUtils;

abstract public class AbstPreferenceView extends LinearLayout{
	/** row */
	private View row;
	/** row title */
	private TextView rowTitle;

	public AbstPreferenceView(Context context) {
		super(context);
		init(context);
	}

	public AbstPreferenceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public AbstPreferenceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * 初期化
	 *
	 * @param context {@link Context}
	 */
	protected void init(Context context) {
		try {
			// This runs from the superclass constructor, before a subclass's own field
			// initializers have run, so getLayoutId must return a value that does not depend on
			// subclass instance fields.
			inflate(context, getLayoutId(), this);

			row = findViewById(R.id.row);
			rowTitle = (TextView) findViewById(R.id.row_title);

		} catch (Exception ex) {
			// Failures are only logged. row and rowTitle then stay null, which the null checks in
			// setTitle and setRowVisibility tolerate.
			Log.w(getClass().getCanonicalName(), ex.getClass().getSimpleName() + ":" + ex.getMessage());
		}
	}

	/**
	 * レイアウトリソースのIDを取得する。
	 *
	 * @return
	 */
	abstract protected int getLayoutId();

	/**
	 * Rowを返す。
	 *
	 * @return {@link View}
	 */
	public View getRowView() {
		return row;
	}

	/**
	 * Rowのタイトルを返す。
	 *
	 * @return {@link TextView}
	 */
	public TextView getRowTitleView() {
		return rowTitle;
	}

	/**
	 * タイトルを設定する。
	 *
	 * @param resid
	 */
	public void setTitle(int resid) {
		if (rowTitle != null)
			rowTitle.setText(resid);
	}

	/**
	 * タイトルを設定する。
	 *
	 * @param title
	 */
	public void setTitle(String title) {
		if (rowTitle != null)
			rowTitle.setText(title);
	}
	/**
	 * Rowを表示する。
	 */
	public void setRowVisible() {
		setRowVisibility(View.VISIBLE);
	}
	/**
	 * Rowを非表示にする。
	 */
	public void setRowInvisible() {
		setRowVisibility(View.INVISIBLE);
	}
	/**
	 * Rowを非表示にする。
	 */
	public void setRowGone() {
		setRowVisibility(View.GONE);
	}

	/**
	 * Row表示
	 * @param v
	 */
	public void setRowVisibility(int v) {
		if (row != null)
			row.setVisibility(v);
	}

	/**
	 * Rowのコンテンツに背景を設定する。
	 * @param normal
	 */
	public void setContentBg(int normal) {
		// This casts row to LinearLayout, so the layout's R.id.row must be a LinearLayout. The int
		// is a style code: the helpers below pass 1 to 4 for normal, top, middle and bottom.
		ViewUtils.setPreferenceContentBg((LinearLayout)row, normal);
	}

	/**
	 * Rowのコンテンツの背景を通常にする。
	 */
	public void setContentBgNormarl() {
		setContentBg(1);
	}

	/**
	 * Rowのコンテンツの背景をTopにする。
	 */
	public void setContentBgTop() {
		setContentBg(2);
	}

	/**
	 * Rowのコンテンツの背景をMiddleにする。
	 */
	public void setContentBgMiddle() {
		setContentBg(3);
	}

	/**
	 * Rowのコンテンツの背景をBottomにする。
	 */
	public void setContentBgBottom() {
		setContentBg(4);
	}
}
