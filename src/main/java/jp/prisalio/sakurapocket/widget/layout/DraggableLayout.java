/*
 * Stacks a set of views as a draggable pile inside a FrameLayout, with one large number label laid
 * over the newest view. addDragTarget puts a view into the layout and into two parallel lists,
 * targetList and dragInfoList, which are kept at the same indexes; this layout becomes that view's
 * touch listener. onTouch and onTouchView turn touch events into moves of the whole pile, driven
 * by the first DragInfo, and report start, move and end to an OnDragListener. onLayout places the
 * pile in the same stacked positions again after each layout pass, and empties the pile when the
 * screen orientation changes.
 */
package jp.prisalio.sakurapocket.widget.layout;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.view.MotionEventCompat;

import java.util.ArrayList;

import jp.prisalio.sakurapocket.R;

public class DraggableLayout extends FrameLayout implements View.OnTouchListener {

    /**
     * ドラッグリスナー
     */
    public interface OnDragListener {
        /**
         * Receives the touched view and its ACTION_DOWN event before any move is applied.
         */
        void onDragStart(View targetImage, MotionEvent event);
        /**
         * Called on ACTION_UP, and also from onLayout with both arguments null when the
         * orientation changes, so implementations must accept nulls.
         */
        void onDragEnd(View targetImage, MotionEvent event);
        /**
         * Called for each ACTION_MOVE, after the pile has been laid out at its new position.
         */
        void onDragMove(View targetImage, MotionEvent event);
    }

    /**
     * Position record for one target: local fields are in this layout's coordinates, and
     * screenX/screenY hold the last raw touch point of a drag, with Integer.MIN_VALUE meaning no
     * move yet. Only the entry at index 0 is read while dragging and laying out, so that entry
     * positions the whole pile.
     */
    private class DragInfo {
        int localX;
        int localY;
        int localW;
        int localH;
        int screenX;
        int screenY;
    }

    /**
     * One label shared by all targets; it is added again after each new target so that it draws
     * above the newest one.
     */
    private TextView numberView;
    private ArrayList<View> targetList;
    private ArrayList<DragInfo> dragInfoList;
    private OnDragListener onDragListener;
    /**
     * Step in pixels between stacked views: a view n places below the newest is shifted n steps
     * right and n steps down.
     */
    private int viewOffsetBase;
    /**
     * Starts undefined, so the first changed layout pass counts as an orientation change and
     * clears the pile.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public DraggableLayout(Context context) {
        super(context);
        initLayout();
    }

    public DraggableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public DraggableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * Shared setup for all three constructors: reads the stack step from dimension resources,
     * creates the empty lists and builds the label with 40sp horizontally centered text.
     */
    private void initLayout() {
        viewOffsetBase = (int)getContext().getResources().getDimension(R.dimen.view_offset_base);

        // Same value as ViewGroup.FOCUS_BLOCK_DESCENDANTS, so the dragged children never take
        // focus.
        int FOCUS_BLOCK_DESCENDANTS = 0x00060000;
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        targetList = new ArrayList<View>();
        dragInfoList = new ArrayList<DraggableLayout.DragInfo>();
        numberView = new TextView(getContext());
        numberView.setTextColor(getContext().getResources().getColor(R.color.white));
        numberView.setGravity(Gravity.CENTER_HORIZONTAL);
        numberView.setTextSize(40.0f);
    }
    
    public void init() {
        
    }

    /**
     * releaseTargetList leaves both lists null, so the add, remove, touch and query methods must
     * not be called after this; only onLayout checks for null.
     */
    public void onDestroy() {
        releaseTargetList();
    }
    
    public OnDragListener getOnDragListener() {
        return onDragListener;
    }

    public void setOnDragListener(OnDragListener listener) {
        onDragListener = listener;
    }

    /**
     * Returns null instead of throwing when index is at or past the end of the list.
     */
    public synchronized View getDragTarget(int index) {
        View view = null;
        synchronized (targetList) {
            if (index < targetList.size()) {
                view = targetList.get(index);
            }
        }
        return view;
    }

    /**
     * Places the view at the top-left corner, and the zero sizes make it keep its current width
     * and height.
     */
    public synchronized void addDragTarget(View target) {
        addDragTarget(target, 0, 0, 0, 0);
    }

    public synchronized void addDragTarget(View target, int x, int y, int w, int h) {
        if (target != null) {
            // Removing first means a view that is already present is not added twice as a child,
            // though it still gets a second list entry. Removing also takes the label out, so it
            // can be re-added on top.
            releaseTarget(target);

            addView(target);
            // The label shows the count after this add, e.g. "3" when two targets are already
            // listed.
            numberView.setText(Integer.toString(targetList.size() + 1));
            addView(numberView);
            
            // A zero width or height falls back to the view's current size, which is zero if the
            // view has never been laid out.
            if (w == 0) {
                w = target.getWidth();
            }
            if (h == 0) {
                h = target.getHeight();
            }
            
            // Measuring with EXACTLY specs and calling layout places the view at once, without
            // waiting for a layout pass; the label gets the same bounds so it covers the target.
            int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
            target.measure(widthSpec, heightSpec);
            target.layout(x, y, x + w, y + h);

            numberView.measure(widthSpec, heightSpec);
            numberView.layout(x, y, x + w, y + h);
            
            target.setOnTouchListener(this);

            // Both lists grow together so that index i in each refers to the same target.
            synchronized (targetList) {
                targetList.add(target);
                DragInfo dragInfo = new DragInfo();
                dragInfo.localX = x;
                dragInfo.localY = y;
                dragInfo.localW = w;
                dragInfo.localH = h;
                dragInfoList.add(dragInfo);
            }
        }
    }

    /**
     * Searches from the end so the newest matching entry is removed; releaseTarget also removes
     * the label, and nothing here adds it back.
     */
    public synchronized void removeDragTarget(View target) {
        if (target == null) {
            return;
        }

        int size = targetList.size();
        synchronized (targetList) {
            for (int i = size - 1; i >= 0; i--) {
                if (target == targetList.get(i)) {
                    releaseTarget(target);

                    targetList.remove(i);
                    dragInfoList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Releases every target, newest first, so each removal is at the tail of both lists, then sets
     * both lists to null.
     */
    public synchronized void releaseTargetList() {
        int size = targetList.size();
        synchronized (targetList) {
            for (int i = size - 1; i >= 0; i--) {
                View target = targetList.get(i);
                releaseTarget(target);
                targetList.remove(i);
                dragInfoList.remove(i);
            }
            dragInfoList.clear();
            dragInfoList = null;
            targetList.clear();
            targetList = null;
        }
    }

    /**
     * Runs the same release loop as releaseTargetList but keeps the empty lists, so targets can be
     * added again; onLayout uses it on an orientation change.
     */
    public synchronized void clearTargetList() {
        int size = targetList.size();
        synchronized (targetList) {
            for (int i = size - 1; i >= 0; i--) {
                View target = targetList.get(i);
                releaseTarget(target);
                targetList.remove(i);
                dragInfoList.remove(i);
            }
            dragInfoList.clear();
            targetList.clear();
        }
    }

    /**
     * Detaches the view from this layout and from this touch listener; the shared label is removed
     * on every call, whichever target is passed.
     */
    public synchronized void releaseTarget(View target) {
        if (target != null) {
            removeView(target);
            target.setOnTouchListener(null);
        }
        if (numberView != null) {
            removeView(numberView);
        }
    }

    /**
     * For a ScrollLayout, the event goes to the first target only when that scroll view is not
     * intercepting and the event's action index equals its active pointer id; otherwise false is
     * returned. Any other view goes straight to onTouchView.
     */
    @Override
    public synchronized boolean onTouch(View v, MotionEvent e) {
        boolean intercepted = false;
        if (v instanceof ScrollLayout) {
            ScrollLayout scrollView = (ScrollLayout)v;
            if (scrollView.isInterceptEnabled() == false) {
                if (MotionEventCompat.getActionIndex(e) == scrollView.getActivePointerId()) {
                    if (targetList.size() > 0) {
                        intercepted = onTouchView(targetList.get(0), e);
                    }
                }
            }
        } else {
            intercepted = onTouchView(v, e);
        }
        return intercepted;
    }

    /**
     * Always returns true, so the touched view consumes the gesture even when the pile is empty.
     * Only the first DragInfo is used, whichever target was touched.
     */
    public synchronized boolean onTouchView(View v, MotionEvent e) {
        synchronized (targetList) {
            DragInfo dragInfo;
            int size = targetList.size();
            if (size > 0) {
                dragInfo = dragInfoList.get(0);
            } else {
                // With no targets the view is dropped, so the event is not handled.
                v = null;
                dragInfo = null;
            }
            if (v != null) {
                int offsetX = 0;
                int offsetY = 0;
                int x = (int)e.getRawX();
                int y = (int)e.getRawY();
                int action = (e.getAction() & MotionEvent.ACTION_MASK);
                // Actions other than down, up and move, such as ACTION_CANCEL, are ignored and
                // send no callback.
                switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // Starts from the view's current position. The MIN_VALUE sentinel stops the
                    // first move from applying an offset against an old touch point.
                    dragInfo.localX = v.getLeft();
                    dragInfo.localY = v.getTop();
                    dragInfo.screenX = Integer.MIN_VALUE;
                    dragInfo.screenY = Integer.MIN_VALUE;

                    if (onDragListener != null) {
                        onDragListener.onDragStart(v, e);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (onDragListener != null) {
                        onDragListener.onDragEnd(v, e);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The offset is the previous raw position minus the current one, so
                    // subtracting it adds the finger's travel: a move from raw x 100 to 130 gives
                    // offsetX -30, and localX grows by 30.
                    if (dragInfo.screenX != Integer.MIN_VALUE) {
                        offsetX = dragInfo.screenX - x;
                        offsetY = dragInfo.screenY - y;
                        dragInfo.localX -= offsetX;
                        dragInfo.localY -= offsetY;
                    }

                    // Places the touched view first; the loop below places it again if it is in
                    // the list.
                    v.layout(dragInfo.localX, dragInfo.localY, dragInfo.localX + v.getWidth(), dragInfo.localY + v.getHeight());

                    // Walks back from the newest target. The newest (diff 0) sits at localX/localY
                    // and each older one is shifted by one viewOffsetBase per step. With three
                    // targets and a step of 10, index 2 is at +0, index 1 at +10 and index 0 at
                    // +20, all at the touched view's size.
                    int lastIndex = size - 1;
                    for (int i = lastIndex; i > -1; i--) {
                        int diff = lastIndex - i;
                        View view = targetList.get(i);
                        view.layout(
                            dragInfo.localX + (viewOffsetBase * diff), 
                            dragInfo.localY + (viewOffsetBase * diff),
                            dragInfo.localX + (viewOffsetBase * diff) + v.getWidth(), 
                            dragInfo.localY + (viewOffsetBase * diff) + v.getHeight());
                        // The label follows only the newest target.
                        if (diff == 0) {
                            numberView.layout(
                                dragInfo.localX + (viewOffsetBase * diff), 
                                dragInfo.localY + (viewOffsetBase * diff),
                                dragInfo.localX + (viewOffsetBase * diff) + v.getWidth(), 
                                dragInfo.localY + (viewOffsetBase * diff) + v.getHeight());
                        }
                    }

                    // Stores this raw point so that the next ACTION_MOVE measures travel from
                    // here.
                    dragInfo.screenX = x;
                    dragInfo.screenY = y;

                    if (onDragListener != null) {
                        onDragListener.onDragMove(v, e);
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * FrameLayout's own pass puts children at their layout-param positions, so afterwards the pile
     * is measured and placed again from the first DragInfo, which keeps a dragged pile where it
     * was left.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        Configuration config = getContext().getResources().getConfiguration();
        // When a changed layout comes with a new orientation, the pile is emptied and the listener
        // gets onDragEnd with null arguments. Recording the orientation makes this happen once per
        // change.
        if (changed && orientation != config.orientation) {
            if (targetList != null) {
                clearTargetList();
            }
            
            if (onDragListener != null) {
                onDragListener.onDragEnd(null, null);
            }
            
            orientation = config.orientation;
        }

        if (targetList != null) {
            synchronized (targetList) {
                int size = targetList.size();
                if (size > 0) {
                    View targetView = targetList.get(0);
                    DragInfo dragInfo = dragInfoList.get(0);

                    // Every view is measured to the first entry's stored size. The first target's
                    // measured size then sets each view's bounds, so all stacked views share one
                    // size.
                    targetView.measure(
                        MeasureSpec.makeMeasureSpec(dragInfo.localW, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(dragInfo.localH, MeasureSpec.EXACTLY));

                    // Uses the same stacking as onTouchView: the newest view at the stored
                    // position, older ones offset by viewOffsetBase per step, with the label over
                    // the newest.
                    int lastIndex = size - 1;
                    for (int i = lastIndex; i > -1; i--) {
                        int diff = lastIndex - i;
                        View view = targetList.get(i);
                        if (view != null) {
                            view.measure(
                                MeasureSpec.makeMeasureSpec(dragInfo.localW, MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(dragInfo.localH, MeasureSpec.EXACTLY));
                            view.layout(
                                dragInfo.localX + (viewOffsetBase * diff), 
                                dragInfo.localY + (viewOffsetBase * diff),
                                dragInfo.localX + (viewOffsetBase * diff) + targetView.getMeasuredWidth(), 
                                dragInfo.localY + (viewOffsetBase * diff) + targetView.getMeasuredHeight());
                            if (diff == 0) {
                                numberView.measure(
                                    MeasureSpec.makeMeasureSpec(dragInfo.localW, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(dragInfo.localH, MeasureSpec.EXACTLY));
                                numberView.layout(
                                    dragInfo.localX + (viewOffsetBase * diff), 
                                    dragInfo.localY + (viewOffsetBase * diff),
                                    dragInfo.localX + (viewOffsetBase * diff) + targetView.getMeasuredWidth(), 
                                    dragInfo.localY + (viewOffsetBase * diff) + targetView.getMeasuredHeight());
                            }
                        }
                    }
                }
            }
        }
    }

    
}
