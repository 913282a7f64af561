/*
 * Lays out two content panes on either side of a movable separator, either side by side or one
 * above the other, and moves the separator between three stops. A single rate between 0 and 1 is
 * the whole scroll state. The overridden scrollTo turns a pixel offset into that rate, and
 * populate turns the rate into exact measure and layout calls for the separator and both panes, so
 * nothing scrolls in the usual View sense. setCurrentItem picks a stop and a Scroller animates
 * toward it, while a Handler loop ticking every few milliseconds runs computeScroll and populate
 * whenever the state is not idle. When settling ends, the state goes idle and the hosting
 * activity's fragments get their separator menu items shown or hidden according to the activity's
 * last page value.
 */
package jp.prisalio.sakurapocket.widget.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewConfigurationCompat;
import androidx.core.widget.EdgeEffectCompat;
import androidx.fragment.app.Fragment;

import jp.prisalio.sakurapocket.R;
import jp.prisalio.sakurapocket.activity.ScrollActivity;
import jp.prisalio.sakurapocket.fragment.base.AbstFragment;
import jp.prisalio.sakurapocket.fragment.local.LocalManageFragment;
import jp.prisalio.sakurapocket.fragment.server.RepositoryManageFragment;

/**
 * テレビの２画面のようなレイアウトです。
 * スクロール端に達した場合は左右（上下)のレイアウトがスクロールします。
 */
public class ScrollLayout extends ViewGroup {
    private static final String TAG = "ScrollLayout";
    private static final boolean DEBUG = false;
    /**
     * Direction values for scrollMode. Horizontal puts the panes side by side with an upright
     * separator; vertical stacks them with a flat separator between.
     */
    public static final int SCROLL_MODE_HORIZONTAL = 1;
    public static final int SCROLL_MODE_VERTICAL = 2;
    /**
     * Active direction. onLayout overwrites it from the device orientation on every layout pass,
     * so this initial value only holds until the first layout.
     */
    private int scrollMode = SCROLL_MODE_VERTICAL;
    /**
     * Direction used in portrait. onLayout reads it, so a change takes effect at the next layout.
     */
    private int portraitMode = SCROLL_MODE_VERTICAL;
    /**
     * Direction used in landscape, read by onLayout like portraitMode.
     */
    private int landscapeMode = SCROLL_MODE_HORIZONTAL;
    /**
     * Separator position as a fraction of the shared area along the active axis; scrollTo keeps it
     * within 0 to 1, and 0.5 starts the separator in the middle. The getScrollPosition methods and
     * populate both read it.
     */
    private float scrollRate = 0.5f;
    /**
     * When false, this view takes every touch event for itself and hands it to the drag handler
     * instead of its children; setInterceptEnabled also changes focus handling.
     */
    private boolean interceptEnabled = true;
    /**
     * Page indices for setCurrentItem. scrollToItem maps page n to a rate of n / 2, so these stop
     * the separator at the start, the middle and the end.
     */
    public static final int PAGE_LOCAL = 0;
    public static final int PAGE_SERVER_LOCAL = 1;
    public static final int PAGE_SERVER = 2;
    private static final int DEFAULT_OFFSCREEN_PAGES = 2;
    /**
     * Scaled by screen density into mCloseEnough in initLayout.
     */
    private static final float CLOSE_ENOUGH = 2f;
    private static final float COLLAPSE_DISTANCE = 0.20f;
    /**
     * Linear interpolator for mScroller that logs each fraction it is given, so every animation
     * step writes a debug log line.
     */
    private static final Interpolator INTERPOLATOR = new Interpolator() {
        public float getInterpolation(float t) {
            Log.d(TAG, String.format("t:%1$s", t));
            return t;
        }
    };
    private static final Interpolator AUTO_INTERPOLATOR = new Interpolator() {
        public float getInterpolation(float t) {
            return t + 0.02f;
        }
    };
    private final boolean mFirstLayout;
    private final float mFirstOffset;
    private final float mLastOffset;
    private float mGutterSize;
    private static final float DEFAULT_GUTTER_SIZE = 16f;
    private OnPageChangeListener mOnPageChangeListener;
    /**
     * Separator thickness in pixels, reloaded on each populate from the dimension for the active
     * direction.
     */
    private int separatorSize = 0;
    /**
     * Pane placed before the separator, to its left or above it; the second pane takes the space
     * after it.
     */
    private FrameLayout firstContent;
    private FrameLayout secondContent;
    private View separator;
    /**
     * Child whose size and position define the shared area; all pane sizes and rate conversions
     * are derived from its measurements.
     */
    private View dummyView;
    private int mPageMargin;
    /**
     * Sentinel value for no current active pointer. Used by
     * {@link #mActivePointerId}.
     */
    public static final int INVALID_POINTER = -1;
    /**
     * Upper bound on any settle animation in milliseconds; smoothScrollTo also uses it as the
     * duration when no velocity is given.
     */
    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int AUTO_SETTLE_DURATION = 600;
    /**
     * Frame loop that advances settling and re-lays out the panes. initLayout creates it,
     * detaching pauses it and attaching restarts it.
     */
    private UpdateHandler handler;
    /**
     * Tick length of the frame loop in milliseconds, and also the largest delay the loop
     * schedules.
     */
    public static final long SLEEP = 16l;
    /**
     * Edge glow effects. onTouchEvent releases them when a drag is cancelled.
     */
    private EdgeEffectCompat mLeftEdge;
    private EdgeEffectCompat mRightEdge;
    private EdgeEffectCompat mTopEdge;
    private EdgeEffectCompat mBottomEdge;
    private Scroller mAutoScroller;
    /**
     * Drives settle animations: smoothScrollTo starts it and computeScroll reads its current
     * position.
     */
    private Scroller mScroller;
    private int mCurItem; // Index of currently displayed page.
    /**
     * Id of the pointer whose motion is followed, or INVALID_POINTER after a gesture ends or is
     * cancelled.
     */
    private int mActivePointerId;
    /**
     * Collects the gesture's movements. It is obtained on the first event that needs it and
     * recycled when the gesture ends.
     */
    private VelocityTracker mVelocityTracker;
    public int getActivePointerId() {
        return mActivePointerId;
    }
    private int mFlingDistance;
    private float mLastMotionX;
    private float mInitialMotionX;
    private float mLastMotionY;
    private float mInitialMotionY;
    private float mTouchSlop;
    private int mMinimumVelocity;
    private float mMaximumVelocity;
    private int mCloseEnough;
    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    // Indicates that the pager is in an idle, settled state. The current page
    // is fully in view and no animation is in progress.
    public static final int SCROLL_STATE_IDLE = 0;
    // Indicates that the pager is currently being dragged by the user.
    public static final int SCROLL_STATE_DRAGGING = 1;
    // Indicates that the pager is in the process of settling to a final
    // position.
    public static final int SCROLL_STATE_SETTLING = 2;
    /**
     * One of the three SCROLL_STATE values. Only setScrollState changes it, and the frame loop
     * does work only while it is not idle.
     */
    private int mScrollState = SCROLL_STATE_IDLE;
    /**
     * Runs when a settle animation ends. It switches to idle first, then lays the panes out at the
     * final rate and updates the separator menu items. completeScroll either runs it at once or
     * posts it for the next animation frame, and onDetachedFromWindow removes a pending post.
     */
    private final Runnable mEndScrollRunnable = new Runnable() {
        public void run() {
            setScrollState(SCROLL_STATE_IDLE);
            populate();
            initSeparaterControl();
        }
    };
    /**
     * Receives every touch event while interception is disabled; onDestroy clears it.
     */
    private View.OnTouchListener onTouchListener;

    /**
     * Each constructor ends in initLayout, which starts the frame loop. A new ViewGroup has no
     * children yet, so the lookups in initViews find nothing here and are repeated for the missing
     * views on the first measure.
     */
    public ScrollLayout(Context context) {
        super(context);
        this.mFirstLayout = false;
        this.mFirstOffset = -3.4028235E38F;
        this.mLastOffset = 3.4028235E38F;
        initLayout();
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mFirstLayout = false;
        this.mFirstOffset = -3.4028235E38F;
        this.mLastOffset = 3.4028235E38F;
        initLayout();
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mFirstLayout = false;
        this.mFirstOffset = -3.4028235E38F;
        this.mLastOffset = 3.4028235E38F;
        initLayout();
    }

    /**
     * Stores the rate as given, without clamping; only scrollTo clamps it to 0 to 1. The new rate
     * shows only when populate next runs.
     */
    public void setScrollRate(float scrollRate) {
        this.scrollRate = scrollRate;
    }

    /**
     * スクロールレートを取得します。
     * @return
     */
    public float getScrollRate() {
        return scrollRate;
    }

    /**
     * 現在のＸ座標を取得します。
     * @return
     */
    public int getScrollPositionX() {
        // Pixel offset of the separator across the width, computed as rate times the area's width:
        // 0.25 of 1000 pixels is 250. Before the area is found or has a size this returns 0.
        return ((dummyView != null) ? (int) (getScrollRate() * (float) (dummyView.getWidth())) : 0);
    }

    /**
     * 現在のＹ座標を取得します。
     * @return
     */
    public int getScrollPositionY() {
        // Same as getScrollPositionX, but along the area's height.
        return ((dummyView != null) ? (int) (getScrollRate() * (float) (dummyView.getHeight())) : 0);
    }

    /**
     * Resolves the color resource and paints the first pane's background; it does nothing before
     * the pane has been found.
     */
    public void setFirstContentBackGround(int colorRes) {
        if (firstContent != null) {
            firstContent.setBackgroundColor(getContext().getResources().getColor(colorRes));
        }
    }

    public void setFirstContentBackGroundBlue() {
        setFirstContentBackGround(R.color.holo_blue_transparent);
    }

    public void setFirstContentBackGroundTransparent() {
        setFirstContentBackGround(android.R.color.transparent);
    }

    /**
     * Same as setFirstContentBackGround, but for the second pane.
     */
    public void setSecondContentBackGround(int colorRes) {
        if (secondContent != null) {
            secondContent.setBackgroundColor(getContext().getResources().getColor(colorRes));
        }
    }

    public void setSecondContentBackGroundBlue() {
        setSecondContentBackGround(R.color.holo_blue_transparent);
    }

    public void setSecondContentBackGroundTransparent() {
        setSecondContentBackGround(android.R.color.transparent);
    }

    public int getScrollMode() {
        return scrollMode;
    }

    /**
     * Private because only onLayout sets the direction, based on the orientation.
     */
    private void setScrollMode(int mode) {
        scrollMode = mode;
    }

    public int getPortraitMode() {
        return portraitMode;
    }

    /**
     * Read at the next layout; calling it does not trigger a layout by itself.
     */
    public void setPortraitMode(int portraitMode) {
        this.portraitMode = portraitMode;
    }

    public int getLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(int landscapeMode) {
        this.landscapeMode = landscapeMode;
    }

    public boolean isInterceptEnabled() {
        return interceptEnabled;
    }

    /**
     * スクロールレイアウトのインターセプトを管理します。
     * 両画面モード時のセパレータ操作有効時に true を指定します。
     * @param interceptEnabled
     */
    public void setInterceptEnabled(boolean interceptEnabled) {
        // Blocking descendant focus keeps children from taking focus while this view handles all
        // touches itself.
        this.interceptEnabled = interceptEnabled;
        if (interceptEnabled) {
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        } else {
            setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        }
    }

    /**
     * Callbacks for selection, scroll position and scroll state changes. setOnPageChangeListener
     * holds one listener at a time.
     */
    public static interface OnPageChangeListener {

        /**
         * This method will be invoked when the current page is scrolled.
         * 
         * @param position
         *            Current scroll position.
         * @param positionOffset
         *            Offset from the page at position.
         * @param positionOffsetPixels
         *            Value in pixels indicating the offset from position.
         */
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        public void onPageSelected(int position);

        /**
         * Called when the scroll state changes. Useful for discovering when the
         * user begins dragging, when the pager is automatically settling to the
         * current page, or when it is fully stopped/idle.
         * 
         * @param state
         *            The new scroll state.
         */
        public void onPageScrollStateChanged(int state);
    }

    /**
     * No-op implementation to extend when only some callbacks are needed.
     */
    public static class SimpleOnPageChangeListener implements OnPageChangeListener {

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageSelected(int position) {
        }

        public void onPageScrollStateChanged(int state) {
        }

    }

    public View.OnTouchListener getDragHandler() {
        return onTouchListener;
    }

    public void setOnDragHandler(View.OnTouchListener onTouchListener) {
        this.onTouchListener = onTouchListener;
    }

    /**
     * Replaces any earlier listener. null stops all callbacks, since every call site checks for
     * null first.
     */
    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    /**
     * Drops both listeners so the view no longer references them.
     */
    public void onDestroy() {
        setOnPageChangeListener(null);
        setOnDragHandler(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a posted end-of-settle run so it cannot fire after detach.
        removeCallbacks(mEndScrollRunnable);
        // The frame loop is paused while detached and resumed on attach.
        handler.removeMessages(0);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the frame loop. sleep first removes any queued tick, so only one tick is
        // pending.
        handler.sleep(SLEEP);
    }

    private void initLayout() {
        // Looks up the children first; the constructor note explains why this usually finds
        // nothing yet.
        initViews();
        Context context = getContext();
        // The handler binds to the Looper of the thread constructing the view, so its ticks run
        // there. The first tick is queued one SLEEP ahead, and a bare Message has what 0, which is
        // the code sleep removes.
        handler = new UpdateHandler();
        handler.setLayout(this);
        handler.setUpdateEnabled(true);
        handler.sendMessageDelayed(new Message(), SLEEP);
        // Settle animations use the logging linear interpolator.
        mScroller = new Scroller(context, INTERPOLATOR);
        // Starts on the server page, the one initViews scrolls to.
        mCurItem = PAGE_SERVER;
        // Lets this view's own draw code run; ViewGroups skip it by default.
        setWillNotDraw(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setFocusable(true);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        final float density = context.getResources().getDisplayMetrics().density;
        // Paging touch slop, plus minimum and maximum fling velocity in pixels. At density 2 the
        // minimum is 400 times 2, or 800 pixels per second.
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mLeftEdge = new EdgeEffectCompat(context);
        mRightEdge = new EdgeEffectCompat(context);
        mTopEdge = new EdgeEffectCompat(context);
        mBottomEdge = new EdgeEffectCompat(context);
        // Converts 25 dp of fling travel and 2 dp of close-enough distance to pixels; at density 3
        // these are 75 and 6.
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * density);
        mCloseEnough = (int) (CLOSE_ENOUGH * density);
        // Raises accessibility importance only when it was left at auto, so an explicit setting
        // stays.
        if (ViewCompat.getImportantForAccessibility(this) == ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
            ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Clamps value into min to max: satulate(1.3f, 0, 1) is 1 and satulate(-0.2f, 0, 1) is 0.
     */
    private static float satulate(float value, float min, float max) {
        return Math.min(max, Math.max(min, value));
    }

    /**
     * Keeps a rate within 0 to 1 so scrollTo never places the separator outside the area.
     */
    private static float saturateScrollRate(float rate) {
        return satulate(rate, 0, 1);
    }

    /**
     * Finds the area, both panes and the separator among the children, keeping any already found,
     * and initialises the separator's menu when it is a FragmentMenu. It runs on every measure and
     * on changed layouts. Each time the state is idle it jumps to the current item without
     * animation, which resets any rate set directly through setScrollRate.
     */
    protected void initViews() {
        if (dummyView == null) {
            dummyView = findViewById(R.id.dummy_view);
        }
        if (firstContent == null) {
            firstContent = (FrameLayout) findViewById(R.id.first_content);
        }
        if (secondContent == null) {
            secondContent = (FrameLayout) findViewById(R.id.second_content);
        }
        if (separator == null) {
            separator = findViewById(R.id.separator);
            if (separator instanceof FragmentMenu) {
                ((FragmentMenu) separator).init();
            }
        }
        if (mScrollState == SCROLL_STATE_IDLE) {
            scrollToItem(mCurItem, false, 0, false);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interception disabled, every event goes to onTouchEvent, which passes it to the
        // drag handler. Returning true keeps the children from receiving the gesture.
        if (!isInterceptEnabled()) {
            onTouchEvent(ev);
            return true;
        }
        // Masking strips the pointer index so multi-touch actions compare equal to the plain
        // action codes.
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // Always take care of the touch gesture being complete.  
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Release the drag.  
            mIsBeingDragged = false;
            mIsUnableToDrag = false;
            mActivePointerId = INVALID_POINTER;
            if (mVelocityTracker != null) {
                mVelocityTracker.recycle();
                mVelocityTracker = null;
            }
            // Returning false leaves the end of the gesture to the children.
            return false;
        }
        // Nothing more to do here if we have decided whether or not we  
        // are dragging.  
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // The gesture's pointer; a drag started by a long press follows only it.
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }
            // The lifted finger may be the tracked one; onSecondaryPointerUp then moves tracking
            // to another finger.
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                break;
            }
        }
        // Adds every examined event to the velocity tracker, creating it on demand.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        // The only time we want to intercept motion events is if we are in the  
        // drag mode.  
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With interception off, the drag handler, when set, sees every event, and this view
        // consumes the event either way.
        if (!isInterceptEnabled()) {
            if (onTouchListener != null) {
                onTouchListener.onTouch(this, ev);
            }
            return true;
        }
        // A down flagged as touching a screen edge is declined, so the gesture goes elsewhere.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        final int action = ev.getAction();
        boolean needsInvalidate = false;
        switch (action & MotionEvent.ACTION_MASK) {
            // A new finger becomes the tracked pointer, and its coordinate on the active axis
            // becomes the reference for later movement.
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                    final float x = MotionEventCompat.getX(ev, index);
                    mLastMotionX = x;
                } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                    final float y = MotionEventCompat.getY(ev, index);
                    mLastMotionY = y;
                }
                mActivePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }
            // onSecondaryPointerUp may have switched pointers, so the tracked pointer's coordinate
            // is read again to continue from where that finger is.
            case MotionEventCompat.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                    mLastMotionX = MotionEventCompat.getX(ev, pointerIndex);
                } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                    mLastMotionY = MotionEventCompat.getY(ev, pointerIndex);
                }
                break;
            }
            // A cancelled drag animates back to the current item at the default duration without a
            // selection callback, then resets tracking and releases the edge glows.
            case MotionEvent.ACTION_CANCEL: {
                if (mIsBeingDragged) {
                    scrollToItem(mCurItem, true, 0, false);
                    mActivePointerId = INVALID_POINTER;
                    endDrag();
                    mLeftEdge.onRelease();
                    mRightEdge.onRelease();
                    // The non-short-circuit | releases both glows and requests a redraw if either
                    // asks for one.
                    needsInvalidate |= mTopEdge.onRelease() | mBottomEdge.onRelease();
                }
                break;
            }
        }
        if (needsInvalidate) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
        // Every event is reported as handled so the rest of the gesture keeps coming to this view.
        return true;
    }

    /**
     * Clears the drag flags and recycles the tracker; the next event obtains a new one.
     */
    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    /**
     * Same as the four-argument form with no fling velocity, so a smooth scroll takes the full
     * default duration.
     */
    void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        setCurrentItemInternal(item, smoothScroll, always, 0);
    }

    /**
     * Moves to a page. Unless always is set, asking for the current page does nothing, and the
     * check runs before clamping to 0 to 2. From page 2, a request for 5 passes the check, clamps
     * to 2 and scrolls to page 2 again without a selection callback. -1 becomes 0.
     */
    void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (!always && mCurItem == item) {
            return;
        }
        if (item < 0) {
            item = 0;
        } else if (item >= 3) {
            item = 2;
        }
        final boolean dispatchSelected = mCurItem != item;
        mCurItem = item;
        // populate runs before the move starts, laying out the panes at the current rate.
        populate();
        scrollToItem(item, smoothScroll, velocity, dispatchSelected);
    }

    /**
     * Turns a page into a target of half the area per page, so page n ends at rate n / 2. With a
     * 1000 pixel area, page 1 targets 500, which scrollTo turns into 0.5. The clamp against
     * Float.MAX_VALUE leaves the item unchanged.
     */
    private void scrollToItem(int item, boolean smoothScroll, int velocity, boolean dispatchSelected) {
        int destX = 0;
        int destY = 0;
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            destX = (int) (getClientWidth() * Math.max(-Float.MAX_VALUE, Math.min(item,
                    Float.MAX_VALUE)));
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            destY = (int) (getClientHeight() * Math.max(-Float.MAX_VALUE, Math.min(item,
                    Float.MAX_VALUE)));
        }
        // A smooth move reports the selection as the animation starts. A jump reports it before
        // the rate changes, then sets the rate and reports the new offset.
        if (smoothScroll) {
            smoothScrollTo(destX, destY, velocity);
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
        } else {
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
            // Ends any settling first and runs its end work at once, so the state is idle when the
            // rate jumps.
            completeScroll(false);
            scrollTo(destX, destY);
            pageScrolled(destX, destY);
        }
    }

    /**
     * Default-speed form that settles in MAX_SETTLE_DURATION.
     */
    void smoothScrollTo(int x, int y) {
        smoothScrollTo(x, y, 0);
    }

    /**
     * Starts from the separator's offset derived from the rate on the active axis, and from the
     * view's own scroll on the other axis, which the overridden scrollTo leaves untouched.
     */
    void smoothScrollTo(int x, int y, int velocity) {
        final int sx = (scrollMode == SCROLL_MODE_HORIZONTAL) ? getScrollPositionX() : getScrollX();
        final int sy = (scrollMode == SCROLL_MODE_VERTICAL) ? getScrollPositionY() : getScrollY();
        final int dx = x - sx;
        final int dy = y - sy;
        // Already at the target, so settling ends and the view lays out and goes idle without
        // starting the Scroller.
        if (dx == 0 && dy == 0) {
            completeScroll(false);
            populate();
            setScrollState(SCROLL_STATE_IDLE);
            return;
        }
        setScrollState(SCROLL_STATE_SETTLING);
        final int width = getClientWidth();
        final int height = getClientHeight();
        final int halfWidth = width / 2;
        final int halfHeight = height / 2;
        float distance = 0;
        // distanceInfluenceForSnapDuration returns 0, so distance is half the client size on the
        // axis. With a 1000 pixel area the client width is 500 and distance is 250.
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            final float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / width);
            distance = halfWidth + distanceInfluenceForSnapDuration(distanceRatio) * halfWidth;
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            final float distanceRatio = Math.min(1f, 1.0f * Math.abs(dx) / height);
            distance = halfHeight + distanceInfluenceForSnapDuration(distanceRatio) * halfHeight;
        }
        int duration = 0;
        velocity = Math.abs(velocity);
        // With a velocity, the duration is 4 times the milliseconds needed to cover distance at
        // min(velocity, 2000) pixels per second. 250 pixels at 1000 gives 4 * 250 = 1000, capped
        // to 600; at 2000 it gives 4 * 125 = 500. Without a velocity the duration is the 600 ms
        // maximum.
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs(distance / Math.min(velocity, 2000)));
        } else {
            duration = MAX_SETTLE_DURATION;
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        // The Scroller only computes positions. computeScroll applies them through scrollTo, and
        // the posted invalidate requests a draw pass.
        mScroller.startScroll(sx, sy, dx, dy, duration);
        ViewCompat.postInvalidateOnAnimation(this);
    }

    /**
     * Reports the pixel offset on the active axis as the position argument. Both offset arguments
     * are 0 because the offset is multiplied by zero, and the return value is always true.
     */
    private boolean pageScrolled(int xpos, int offsetPixels) {
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            int offset = 0 * (getClientWidth() + mPageMargin);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(xpos, 0, offset);
            }
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            int offset = 0 * (getClientHeight() + mPageMargin);
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(offsetPixels, 0, offset);
            }
        }
        return true;
    }

    /**
     * Half the area's width, which is the pixel distance between neighbouring pages. It returns 0
     * while the area is not found or has no size.
     */
    private int getClientWidth() {
        return ((dummyView != null) ? (dummyView.getWidth() / 2) : 0);
    }

    /**
     * Half the area's height, the page distance in the stacked direction.
     */
    private int getClientHeight() {
        return ((dummyView != null) ? (dummyView.getHeight() / 2) : 0);
    }

    private static final float MIN_DISTANCE_FOR_FLING = 25;
    private static final float MIN_FLING_VELOCITY = 400;

    private int determineTargetPage(int currentPage, float pageOffset, int velocity, int deltaX) {
        int targetPage;
        if (Math.abs(deltaX) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            targetPage = velocity < 0 ? currentPage - 1 : currentPage + 1;
        } else {
            final float truncator = currentPage >= mCurItem ? 0.4f : 0.6f;
            targetPage = (int) (currentPage + pageOffset + truncator);
        }
        if (targetPage < 0) {
            targetPage = 0;
        } else if (targetPage >= 2) {
            targetPage = 2;
        }
        return targetPage;
    }

    /**
     * Ignores repeats, so the listener hears each change once.
     */
    private void setScrollState(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
    }

    /**
     * When the tracked finger lifts, tracking moves to whichever of the first two pointers is not
     * lifting. Its coordinates become the new reference, and the velocity samples start over.
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = MotionEventCompat.getActionIndex(ev);
        final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new  
            // active pointer and adjust accordingly.  
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotionX = MotionEventCompat.getX(ev, newPointerIndex);
            mLastMotionY = MotionEventCompat.getY(ev, newPointerIndex);
            mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    /**
     * Finish a scrolling
     * 
     * @param resetTarget
     *            true to run the end-of-scroll work on the next animation frame
     */
    private void completeScroll(boolean resetTarget) {
        // Only the settling state has end work to do; in any other state this returns at once.
        final boolean needPopulate = mScrollState == SCROLL_STATE_SETTLING;
        if (needPopulate) {
            if (resetTarget) {
                ViewCompat.postOnAnimation(this, mEndScrollRunnable);
            } else {
                mEndScrollRunnable.run();
            }
        }
    }

    /**
     * Sets the absolute index of the currently displayed page and
     * scrolls smoothly to it.
     * 
     * @param item
     *            Item index to select
     */
    public void setCurrentItem(int item) {
        // Scrolls smoothly at the default duration; asking for the current page does nothing.
        setCurrentItemInternal(item, true, false);
    }

    private boolean performDragHorizontal(float x) {
        final float deltaX = mLastMotionX - x;
        mLastMotionX = x;
        float oldScrollX = getScrollPositionX();
        float scrollX = oldScrollX - deltaX;
        final int width = getClientWidth();
        float leftBound = 0;
        float rightBound = width * 2;
        if (scrollX < leftBound) {
            scrollX = leftBound;
        } else if (scrollX > rightBound) {
            scrollX = rightBound;
        }
        // Don't lose the rounded component  
        mLastMotionX += scrollX - (int) scrollX;
        scrollTo((int) scrollX, getScrollY());
        pageScrolled((int) scrollX, getScrollY());
        return false;
    }

    private boolean performDragVertical(float y) {
        final float deltaY = mLastMotionY - y;
        mLastMotionY = y;
        float oldScrollY = getScrollPositionY();
        float scrollY = oldScrollY - deltaY;
        final int height = getClientHeight();
        float topBound = 0;
        float bottomBound = height * 2;
        if (scrollY < topBound) {
            scrollY = topBound;
        } else if (scrollY > bottomBound) {
            scrollY = bottomBound;
        }
        // Don't lose the rounded component  
        mLastMotionY += scrollY - (int) scrollY;
        scrollTo(getScrollX(), (int) scrollY);
        pageScrolled(getScrollX(), (int) scrollY);
        return false;
    }

    @Override
    public void computeScroll() {
        // While the Scroller runs, its position is applied as a new rate and another frame is
        // requested. Once it is done, the end-of-settle work is posted, and completeScroll skips
        // it unless the state is still settling.
        if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        completeScroll(true);
    }

    @Override
    public void scrollTo(int x, int y) {
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            if (getClientWidth() > 0) {
                setScrollRate(saturateScrollRate(x / (getClientWidth() * 2f)));
            }
        } else if (scrollMode == SCROLL_MODE_VERTICAL) {
            if (getClientHeight() > 0) {
                setScrollRate(saturateScrollRate(y / (getClientHeight() * 2f)));
            }
        }
    }

    /**
     * 親ビューに子のタッチイベント横取り禁止を要求します。
     */
    private void requestParentDisallowInterceptTouchEvent(boolean allowed) {
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(allowed);
        }
    }

    // True if the child view can be scrolled in the same direction as dx.  
    private boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Walks children from topmost down, testing only those under the point, with coordinates
        // shifted into each child's space before recursing.
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; --i) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, dx, x + scrollX - child.getLeft(), y + scrollY
                                - child.getTop())) {
                    return true;
                }
            }
        }
        if (scrollMode == SCROLL_MODE_HORIZONTAL) {
            return checkV && ViewCompat.canScrollHorizontally(v, -dx);
        } else {
            return checkV && ViewCompat.canScrollVertically(v, -dx);
        }
    }

    private boolean isGutterDragHorizontal(float x, float dx) {
        return (x < mGutterSize && dx > 0) || (x > getWidth() - mGutterSize && dx < 0);
    }

    private boolean isGutterDragVertical(float y, float dy) {
        return (y < mGutterSize && dy > 0) || (y > getHeight() - mGutterSize && dy < 0);
    }

    /**
     * Lays out the three children from the rate. It skips when the view is not attached and needs
     * the area, both panes and the separator. It is synchronized on the view, like onLayout, so
     * the frame loop's calls do not interleave with a layout pass.
     */
    private synchronized void populate() {
        if (getWindowToken() == null) {
            return;
        }
        if (dummyView != null && separator != null
                && firstContent != null && secondContent != null) {
            // Sizes come from the area's measured size and its top-left position; the right and
            // bottom edges used below are the measured width and height.
            final int widthWithPadding = dummyView.getMeasuredWidth();
            final int heightWithPadding = dummyView.getMeasuredHeight();
            final int widthMeasum = dummyView.getMeasuredWidth();
            final int heightMeasum = dummyView.getMeasuredHeight();
            final int commonLeft = dummyView.getLeft();
            final int commonRight = dummyView.getMeasuredWidth();
            final int commonTop = dummyView.getTop();
            final int commonBottom = dummyView.getMeasuredHeight();
            int sepl = 0;
            int sept = 0;
            int sepr = 0;
            int sepb = 0;
            int firstl = 0;
            int firstt = 0;
            int firstr = 0;
            int firstb = 0;
            int secondl = 0;
            int secondt = 0;
            int secondr = 0;
            int secondb = 0;
            int firstWidth = 0;
            int firstHeight = 0;
            int secondWidth = 0;
            int secondHeight = 0;
            if (scrollMode == SCROLL_MODE_HORIZONTAL) {
                separatorSize = (int) (getContext().getResources()
                        .getDimension(R.dimen.separator_size_horizontal));
                // The separator is centred on rate times width, and a pane never shrinks below
                // half the area. Once the separator passes the middle, the far pane keeps half the
                // width and slides past the edge. With the area at 0, width 1000 and a 20 pixel
                // separator, rate 0.5 gives panes 0 to 490 and 510 to 1000. Rate 0.2 puts the
                // separator at 190 to 210, the first pane at -310 to 190 (500 wide) and the second
                // at 210 to 1000.
                int commonHalf = (commonRight / 2);
                int sepHalf = (separatorSize / 2);
                int targetIndex = (int) (scrollRate * widthWithPadding);
                sepl = targetIndex - sepHalf;
                sept = commonTop;
                sepr = targetIndex + sepHalf;
                sepb = commonBottom;
                firstl = commonLeft;
                firstt = commonTop;
                if (targetIndex < (commonHalf - sepHalf)) {
                    firstl = targetIndex - commonHalf - sepHalf;
                }
                firstr = sepl;
                firstb = commonBottom;
                secondl = sepr;
                secondt = commonTop;
                if (targetIndex > (commonHalf + sepHalf)) {
                    secondr = targetIndex + commonHalf + sepHalf;
                } else {
                    secondr = commonRight;
                }
                secondb = commonBottom;
                firstWidth = firstr - firstl;
                firstHeight = heightMeasum;
                secondWidth = secondr - secondl;
                secondHeight = heightMeasum;
                separator.setBackgroundColor(getContext().getResources().getColor(
                        R.color.separator_bg_horizontal));
                // The activity's last page value shifts the separator, and the pane edges beside
                // it, by half the separator size. It moves right for value 0, left for 2, and
                // stays put for 1. At rate 0 with a 20 pixel separator, the shift right moves it
                // from -10 to 10 onto 0 to 20.
                if (getContext() instanceof ScrollActivity) {
                    ScrollActivity c = (ScrollActivity) getContext();
                    if (c.getLastPage() == 0) {
                        sepl += sepHalf;
                        sepr += sepHalf;
                        firstr += sepHalf;
                        secondl += sepHalf;
                        firstWidth += sepHalf;
                        secondWidth -= sepHalf;
                    } else if (c.getLastPage() == 1) {
                        //Do nothing
                    } else if (c.getLastPage() == 2) {
                        sepl -= sepHalf;
                        sepr -= sepHalf;
                        firstr -= sepHalf;
                        secondl -= sepHalf;
                        firstWidth -= sepHalf;
                        secondWidth += sepHalf;
                    }
                }
            } else if (scrollMode == SCROLL_MODE_VERTICAL) {
                separatorSize = (int) (getContext().getResources()
                        .getDimension(R.dimen.separator_size_vertical));
                // The height follows the same rules: the separator is centred on rate times
                // height, and a pane slides off the top or bottom rather than shrinking below
                // half. There is no last-page shift here. Height 800 with an 8 pixel separator at
                // rate 0.75 puts it at 596 to 604, the first pane at 0 to 596 and the second at
                // 604 to 1004, 400 high.
                int sepHalf = (separatorSize / 2);
                int commonHalf = commonBottom / 2;
                int targetIndex = (int) (scrollRate * heightWithPadding);
                sepl = commonLeft;
                sept = targetIndex - sepHalf;
                sepr = commonRight;
                sepb = targetIndex + sepHalf;
                firstl = commonLeft;
                firstt = commonTop;
                if (targetIndex < (commonHalf - sepHalf)) {
                    firstt = targetIndex - commonHalf - sepHalf;
                }
                firstr = commonRight;
                firstb = sept;
                secondl = commonLeft;
                secondt = sepb;
                secondr = commonRight;
                secondb = commonBottom;
                if (targetIndex > (commonHalf + sepHalf)) {
                    secondb = targetIndex + commonHalf + sepHalf;
                }
                firstWidth = widthMeasum;
                firstHeight = firstb - firstt;
                secondWidth = widthMeasum;
                secondHeight = secondb - secondt;
                separator.setBackgroundColor(getContext().getResources().getColor(
                        R.color.separator_bg_vertical));
            }
            // Children are re-measured and re-laid out only when every size is positive and at
            // least one differs from its current measured size. A zero or negative size, as before
            // the area is measured, leaves them where they are.
            int widthSep = sepr - sepl;
            int heightSep = sepb - sept;
            if ((widthSep > 0 && heightSep > 0) && (firstWidth > 0 && firstHeight > 0)
                    && (secondWidth > 0 && secondHeight > 0)) {
                if (widthSep != separator.getMeasuredWidth()
                        || heightSep != separator.getMeasuredHeight()
                        || firstWidth != firstContent.getMeasuredWidth()
                        || firstHeight != firstContent.getMeasuredHeight()
                        || secondWidth != secondContent.getMeasuredWidth()
                        || secondHeight != secondContent.getMeasuredHeight()) {
                    // Exact specs force each child to the computed size before it is placed.
                    separator.measure(MeasureSpec.makeMeasureSpec(widthSep, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSep, MeasureSpec.EXACTLY));
                    firstContent.measure(
                            MeasureSpec.makeMeasureSpec(firstWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(firstHeight, MeasureSpec.EXACTLY));
                    secondContent.measure(
                            MeasureSpec.makeMeasureSpec(secondWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(secondHeight, MeasureSpec.EXACTLY));
                    separator.layout(sepl, sept, sepr, sepb);
                    firstContent.layout(firstl, firstt, firstr, firstb);
                    secondContent.layout(secondl, secondt, secondr, secondb);
                }
            }
        }
        if ((hasFocus() && findFocus() != null) && firstContent != null
                && secondContent != null) {
            boolean leftFocused = firstContent.hasFocus();
            if (leftFocused || (mCurItem != 0)) {
                secondContent.hasFocus();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets this view's own size from the specs. The area and both panes are
        // then measured with the same specs, and populate re-measures the panes and separator to
        // their computed sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        initViews();
        if (dummyView != null) {
            dummyView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (firstContent != null) {
            firstContent.measure(widthMeasureSpec, heightMeasureSpec);
        }
        if (secondContent != null) {
            secondContent.measure(widthMeasureSpec, heightMeasureSpec);
        }
        populate();
    }

    @Override
    protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
        // The direction comes from the application's current orientation on every layout, so the
        // portrait and landscape settings apply after a rotation.
        final int orientation = getContext().getApplicationContext().getResources()
                .getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setScrollMode(getLandscapeMode());
        } else {
            setScrollMode(getPortraitMode());
        }
        // On a size or position change, this finds the children, refreshes the menu items, places
        // the area at the top-left at its measured size, then lays the panes out.
        if (changed) {
            initViews();
            initSeparaterControl();
            dummyView.layout(0, 0, dummyView.getMeasuredWidth(), dummyView.getMeasuredHeight());
            if (separator != null) {
                populate();
            }
        }
    }

    /**
     * Shows or hides separator menu items according to the hosting activity's last page value, and
     * does nothing unless the context is a ScrollActivity. In stacked mode, the fragment inside
     * the first pane's container shows only the up item, and only for value 2. The fragment inside
     * the second pane's container shows down for 0, both for 1 and neither otherwise.
     */
    public void initSeparaterControl() {
        if (getScrollMode() == SCROLL_MODE_VERTICAL) {
            if (getContext() instanceof ScrollActivity) {
                ScrollActivity c = (ScrollActivity) getContext();
                Fragment firstContentFrag = c.findFragmentById(R.id.first_content);
                if (firstContentFrag instanceof RepositoryManageFragment) {
                    RepositoryManageFragment fragment = (RepositoryManageFragment) firstContentFrag;
                    Fragment serverFragment = fragment.findFragmentById(R.id.fragment_container);
                    if (serverFragment instanceof AbstFragment) {
                        AbstFragment sf = (AbstFragment) serverFragment;
                        if (c.getLastPage() == 2) {
                            sf.setMenuItemVisible(R.id.action_up_separator, true);
                            sf.setMenuItemVisible(R.id.action_down_separator, false);
                        } else {
                            sf.setMenuItemVisible(R.id.action_up_separator, false);
                            sf.setMenuItemVisible(R.id.action_down_separator, false);
                        }
                    }
                }
                Fragment secondContentFrag = c.findFragmentById(R.id.second_content);
                if (secondContentFrag instanceof LocalManageFragment) {
                    LocalManageFragment fragment = (LocalManageFragment) secondContentFrag;
                    Fragment localFragment = fragment.findFragmentById(R.id.fragment_container);
                    if (localFragment instanceof AbstFragment) {
                        AbstFragment sf = (AbstFragment) localFragment;
                        if (c.getLastPage() == 0) {
                            sf.setMenuItemVisible(R.id.action_up_separator, false);
                            sf.setMenuItemVisible(R.id.action_down_separator, true);
                        } else if (c.getLastPage() == 1) {
                            sf.setMenuItemVisible(R.id.action_up_separator, true);
                            sf.setMenuItemVisible(R.id.action_down_separator, true);
                        } else {
                            sf.setMenuItemVisible(R.id.action_up_separator, false);
                            sf.setMenuItemVisible(R.id.action_down_separator, false);
                        }
                    }
                }
            }
        } else {
            // Side by side: the separator's own menu shows right for 0, both for 1 and left for 2,
            // and the fragments in both panes hide their up and down items.
            if (getContext() instanceof ScrollActivity) {
                ScrollActivity c = (ScrollActivity) getContext();
                if (separator instanceof FragmentMenu) {
                    FragmentMenu sm = (FragmentMenu) separator;
                    if (c.getLastPage() == 0) {
                        sm.setMenuItemVisible(R.id.action_left_separator, false);
                        sm.setMenuItemVisible(R.id.action_right_separator, true);
                    } else if (c.getLastPage() == 1) {
                        sm.setMenuItemVisible(R.id.action_left_separator, true);
                        sm.setMenuItemVisible(R.id.action_right_separator, true);
                    } else if (c.getLastPage() == 2) {
                        sm.setMenuItemVisible(R.id.action_left_separator, true);
                        sm.setMenuItemVisible(R.id.action_right_separator, false);
                    }
                }
                Fragment firstContentFrag = c.findFragmentById(R.id.first_content);
                if (firstContentFrag instanceof RepositoryManageFragment) {
                    RepositoryManageFragment fragment = (RepositoryManageFragment) firstContentFrag;
                    Fragment serverFragment = fragment.findFragmentById(R.id.fragment_container);
                    if (serverFragment instanceof AbstFragment) {
                        AbstFragment sf = (AbstFragment) serverFragment;
                        sf.setMenuItemVisible(R.id.action_up_separator, false);
                        sf.setMenuItemVisible(R.id.action_down_separator, false);
                    }
                }
                Fragment secondContentFrag = c.findFragmentById(R.id.second_content);
                if (secondContentFrag instanceof LocalManageFragment) {
                    LocalManageFragment fragment = (LocalManageFragment) secondContentFrag;
                    Fragment localFragment = fragment.findFragmentById(R.id.fragment_container);
                    if (localFragment instanceof AbstFragment) {
                        AbstFragment sf = (AbstFragment) localFragment;
                        sf.setMenuItemVisible(R.id.action_up_separator, false);
                        sf.setMenuItemVisible(R.id.action_down_separator, false);
                    }
                }
            }
        }
    }

    /**
     * Always returns 0, so smoothScrollTo's distance is the base half size.
     */
    private int distanceInfluenceForSnapDuration(float f) {
        return 0;
    }

    /**
     * Inner Handler that runs the frame loop. Each message does one step and schedules the next,
     * and sleep keeps only one tick queued.
     */
    public class UpdateHandler extends Handler {
        private ScrollLayout layout;
        /**
         * Start time the delays are measured from; it is set only at construction.
         */
        private long lastPopulateTime = 0l;
        /**
         * Ticks do no work until this is set; initLayout turns it on.
         */
        private boolean updateEnabled = false;

        public UpdateHandler() {
            lastPopulateTime = System.currentTimeMillis();
        }

        public boolean isUpdateEnabled() {
            return updateEnabled;
        }

        public void setUpdateEnabled(boolean updateEnabled) {
            this.updateEnabled = updateEnabled;
        }

        public ScrollLayout getLayout() {
            return layout;
        }

        public void setLayout(ScrollLayout layout) {
            this.layout = layout;
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            if (getLayout() != null) {
                if (isUpdateEnabled()) {
                    // Moves the scroll on and re-lays out the panes only while dragging or
                    // settling. When idle, the loop keeps rescheduling itself but does no layout
                    // work.
                    if (getLayout().mScrollState != SCROLL_STATE_IDLE) {
                        getLayout().computeScroll();
                        getLayout().populate();
                    }
                }
                // The next tick waits the elapsed time since construction modulo SLEEP, from 1 to
                // 16 ms: 100 ms elapsed gives 4 and 96 gives 16. Ticks are rescheduled only while
                // a layout is attached to the handler.
                sleep(((System.currentTimeMillis() - lastPopulateTime - 1) % SLEEP) + 1);
            }
        }

        /**
         * Replaces any queued tick with one delivered after delayMillis.
         */
        public synchronized void sleep(long delayMillis) {
            this.removeMessages(0);
            sendMessageDelayed(obtainMessage(0), delayMillis);
        }
    }

}
