/*
 * Swipe-to-answer control for an incoming call. The user drags a central lock view from the middle
 * of the layout onto one of the operation views, which are the descendants tagged
 * "call_operation". Touches on the lock or on an operation are passed to that view's ViewDragger.
 * onDrag keeps the dragged view inside a circle. On each touch event the operation that contains
 * the shrunk lock rect becomes the selected view. The first such hit during a touch is also
 * reported to the OperationSelectListener. Margins place the lock at the center and the operations
 * at the left, right and top edges. They are recomputed when the measured size changes and again
 * when the finger lifts. Arrow animations hint at the swipe directions.
 */
package unique.packagename.dialer.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unique.packagename.R;
import unique.packagename.widget.AnsweringArrow;
import unique.packagename.widget.ViewDragger;

public class IncomingCallOperations extends RelativeLayout implements View.OnTouchListener, ViewDragger.DragListener
{
    protected AnsweringArrow leftArrow;
    protected AnsweringArrow topArrow;
    protected AnsweringArrow rightArrow;
    /**
     * Holds every descendant tagged with the string "call_operation", in depth-first child order,
     * collected once during init.
     */
    protected View[] callOperations;
    protected ViewDragger lockDragger;
    private View selectedView;
    /**
     * Runs parallel to callOperations: entry i drags callOperations[i].
     */
    protected ViewDragger[] operationDraggers;
    /**
     * The last measured size starts at 0, so the first measure pass with a non-zero size triggers
     * layoutOperations.
     */
    private int lastWidth;
    private int lastHeight;
    protected ImageView lockView;
    protected View circleBackground;
    private OperationSelectListener selectListener;
    /**
     * This is set on ACTION_DOWN and cleared by the first move that lands the lock on an
     * operation, so the listener hears at most one selection per touch.
     */
    private boolean touching;

    /**
     * Maps a view id to whether that operation may be shown; an id that was never set counts as
     * enabled.
     */
    private final Map<Integer, Boolean> operationEnabled = new HashMap<>();

    public IncomingCallOperations(Context context)
    {
        super(context);
        init();
    }

    public IncomingCallOperations(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public IncomingCallOperations(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }


    private void init()
    {
        // The order matters. Inflation creates the children, collectOperations needs those
        // children, and createDraggers needs callOperations.
        inflateViews();
        collectOperations();
        findArrows();
        createDraggers();
        // Only the circle background and the operations start hidden; the lock stays visible.
        setCallOperationsVisible(false);
    }

    private void showArrows(boolean isVideo)
    {
        rotateArrows();
        // For a video call the top arrow is made visible first; otherwise its current visibility
        // decides whether it animates.
        if(isVideo)
            topArrow.setVisibility(VISIBLE);
        if(leftArrow != null)
            leftArrow.start();
        if(rightArrow != null)
            rightArrow.start();
        if(topArrow != null && topArrow.getVisibility() == VISIBLE)
            topArrow.start();
    }

    private void rotateArrows()
    {
        // The left arrow keeps its drawn direction, the right arrow is turned 180 degrees and the
        // top arrow 90 degrees.
        if(rightArrow != null)
            rightArrow.setRotation(180);
        if(topArrow != null)
            topArrow.setRotation(90);
    }

    private void stopArrows()
    {
        if(leftArrow != null)
            leftArrow.stopAnimation();
        if(rightArrow != null)
            rightArrow.stopAnimation();
        if(topArrow != null)
            topArrow.stopAnimation();
    }

    private void findArrows()
    {
        leftArrow = (AnsweringArrow) findViewById(R.id.answer_left_arrow);
        rightArrow = (AnsweringArrow) findViewById(R.id.answer_right_arrow);
        topArrow = (AnsweringArrow) findViewById(R.id.answer_top_arrow);
    }

    private void createDraggers()
    {
        operationDraggers = new ViewDragger[callOperations.length];
        for(int i=0; i<callOperations.length; i++)
        {
            if(callOperations[i] != null)
            {
                operationDraggers[i] = new ViewDragger(callOperations[i]);
                operationDraggers[i].setListener(this);
                callOperations[i].setOnTouchListener(this);
            }
        }
    }

    private void forwardTouch(View v, MotionEvent me)
    {
        int id = v.getId();
        // The lock is matched by id. Operations are matched by id too, so every operation that
        // shares the touched view's id gets the event.
        if(id != lockView.getId())
        {
            for(int i=0; i<operationDraggers.length; i++)
            {
                ViewDragger dragger = operationDraggers[i];
                if(dragger != null && callOperations[i].getId() == id)
                    dragger.onTouchEvent(me);
            }
        }
        else
            lockDragger.onTouchEvent(me);

    }

    private void collectOperations()
    {
        List<View> operationViews = new ArrayList<View>();
        findOperationViews(this, operationViews);
        callOperations = new View[operationViews.size()];
        operationViews.toArray(callOperations);
    }

    private void findOperationViews(ViewGroup container, List<View> operationViews)
    {
        int childCount = container.getChildCount();
        for(int i=0; i<childCount; i++)
        {
            View view = container.getChildAt(i);
            // Both checks apply to each child, so a tagged ViewGroup is collected and its tagged
            // descendants are collected as well.
            if(view.getTag() instanceof String && "call_operation".equals((String)view.getTag()))
                operationViews.add(view);
            if(view instanceof ViewGroup)
                findOperationViews((ViewGroup)view, operationViews);
        }
    }

    public void setOperationEnabled(int id, boolean enabled)
    {
        operationEnabled.put(id, enabled);
    }

    public boolean isOperationEnabled(int id, boolean defaultValue)
    {
        Boolean result = operationEnabled.get(id);
        return result == null ? defaultValue : result.booleanValue();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The second measure pass picks up the margins that relayoutIfResized just changed.
        if (relayoutIfResized())
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Margins are recomputed only when the measured size changes, and then the caller measures
     * again: setLayoutParams during a measure pass asks for no new layout, so the operations would
     * keep the places of their old margins.
     */
    private boolean relayoutIfResized()
    {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width != lastWidth || height != lastHeight)
        {
            lastWidth = width;
            lastHeight = height;
            layoutOperations();
            return true;
        }
        return false;
    }

    private void layoutOperations()
    {
        layoutLock();
        layoutAnswerAudio();
        layoutAnswerVideo();
        layoutReject();
    }

    private void layoutLock()
    {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) lockView.getLayoutParams();
        // The lock is centered. For example, a 300-pixel width and a 100-pixel lock give a
        // leftMargin of 100.
        lp.topMargin = (getMeasuredHeight() - lockView.getMeasuredHeight()) / 2;
        lp.leftMargin = (getMeasuredWidth() - lockView.getMeasuredWidth()) / 2;
        lockView.setLayoutParams(lp);
    }

    private void layoutReject()
    {
        View v = findViewById(R.id.call_operation_reject);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = (getMeasuredHeight() - v.getMeasuredHeight()) / 2;
        // The reject operation sits flush right and vertically centered; a 300-pixel width and an
        // 80-pixel view give a leftMargin of 220.
        lp.leftMargin = getMeasuredWidth() - v.getMeasuredWidth();
        v.setLayoutParams(lp);
    }

    private void layoutAnswerAudio()
    {
        View v = findViewById(R.id.call_operation_answer_audio);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        lp.topMargin = (getMeasuredHeight() - v.getMeasuredHeight()) / 2;
        lp.leftMargin = 0;
        v.setLayoutParams(lp);
    }

    private void layoutAnswerVideo()
    {
        View v = findViewById(R.id.call_operation_answer_video);
        // The video operation exists only in some layouts; when present it sits at the top,
        // horizontally centered.
        if(v != null)
        {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            lp.topMargin = 0;
            lp.leftMargin = (getMeasuredWidth() - v.getMeasuredWidth()) / 2;
            v.setLayoutParams(lp);
        }
    }

    private void inflateViews()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.incoming_call_operations, this);

        circleBackground = findViewById(R.id.circle_background);
        lockView = (ImageView) findViewById(R.id.lock);
        lockView.setOnTouchListener(this);
        lockDragger = new ViewDragger(lockView);
        lockDragger.setListener(this);

    }

    public void showOperations()
    {
        // The video operation is re-centered using the current measured sizes before anything is
        // shown.
        layoutAnswerVideo();
        setCallOperationsVisible(true);
    }

    private void setCallOperationsVisible(boolean visible)
    {
        int visibility = visible ? View.VISIBLE : View.GONE;
        circleBackground.setVisibility(visibility);

        for(View v : callOperations)
        {
            // Hiding applies to every operation. Showing applies only to enabled ones, so disabled
            // operations keep whatever visibility they already have, which is GONE after init.
            if(!visible || isOperationEnabled(v.getId(), true))
                v.setVisibility(visibility);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent me)
    {
        // The touch is forwarded first so the dragger has moved the view before the selection
        // checks below read its position.
        forwardTouch(v, me);
        switch(me.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setCallOperationsVisible(true);
                touching = true;
                break;

            case MotionEvent.ACTION_UP:
                setCallOperationsVisible(true);
                // Reapplying the layout margins when the finger lifts puts the lock back in the
                // center and returns any dragged operation to its place.
                layoutOperations();
                break;

            case MotionEvent.ACTION_MOVE:
                if(touching)
                {
                    View selected = getSelectedCallOperation();
                    notifySelected(selected);
                    if(selected != null)
                        touching = false;
                }
                break;
        }
        // The highlight follows the lock on every event, whether or not the listener was notified.
        updateSelection();
        return true;
    }

    private void updateSelection()
    {
        View selected = getSelectedCallOperation();
        if(selected != null)
        {
            // Only one operation stays selected at a time: the previous one is cleared when
            // another takes over.
            if(this.selectedView != null && this.selectedView != selected)
                this.selectedView.setSelected(false);
            if(!selected.isSelected())
            {
                selected.setSelected(true);
            }
            this.selectedView = selected;
        }
        else if(this.selectedView != null)
        {
            this.selectedView.setSelected(false);
            selectedView = null;
        }
    }

    private void notifySelected(View selected)
    {
        if(selected == null)
            return;
        if(this.selectListener != null)
            this.selectListener.onOperationSelected(selected);
    }

    // Keeps the dragged view within the circle around the layout's center.
    @Override
    public void onDrag(ViewDragger dragger, ViewGroup.MarginLayoutParams lp, int mx, int my)
    {
        // (dx, dy) is the offset of the touch-down point from the layout's center, so (mx + dx, my
        // + dy) is the finger's current position relative to that center.
        Rect layoutRect = new Rect();
        getGlobalVisibleRect(layoutRect);
        int x0 = layoutRect.centerX();
        int y0 = layoutRect.centerY();

        int dx = dragger.getDownRawX() - x0;
        int dy = dragger.getDownRawY() - y0;

        // The circle's radius is half of the layout width minus the dragged view's width, halved
        // in integer arithmetic.
        double radius = (getMeasuredWidth() - dragger.getView().getMeasuredWidth()) / 2;
        double movetRadius = Math.sqrt(Math.pow((mx + dx), 2) + Math.pow((my + dy), 2));
        if(movetRadius > radius)
        {
            // Positions outside the circle are scaled back onto its edge. For example, with a
            // radius of 100 and a vector of (120, 160), the length is 200, the coefficient is 0.5
            // and the corrected point is (60, 80). Inside the circle, lp is left as it was.
            double correctionCoeff = radius / movetRadius;
            int correctedX = (int) (correctionCoeff * (mx + dx));
            int correctedY = (int) (correctionCoeff * (my + dy));

            lp.leftMargin = dragger.getStartLeftMargin() + correctedX - dx;
            lp.topMargin = dragger.getStartTopMargin() + correctedY - dy;
        }
    }

    // Checks whether the inner view's rect, shrunk by a third of its smaller side, lies inside the outer view.
    private boolean isContainedIn(View inner, View outer)
    {
        Rect innerRect = new Rect();
        inner.getGlobalVisibleRect(innerRect);
        // For example, a 90x60 rect shrinks by 20 on each side and becomes 50x20, so the lock must
        // sit well inside an operation to count.
        int shrink = Math.min(innerRect.width(), innerRect.height()) / 3;
        innerRect.left += shrink;
        innerRect.top += shrink;
        innerRect.right -= shrink;
        innerRect.bottom -= shrink;
        Rect outerRect = new Rect();
        outer.getGlobalVisibleRect(outerRect);

        return outerRect.contains(innerRect);
    }

    private boolean isLockOver(View v)
    {
        return isContainedIn(lockView, v);
    }

    private View getSelectedCallOperation()
    {
        // When several operations contain the lock, the first one in callOperations order wins.
        for(View v : callOperations)
        {
            if(isLockOver(v))
            {
                return v;
            }
        }
        return null;
    }

    public void setCallOperationSelectListener(OperationSelectListener selectListener)
    {
        this.selectListener = selectListener;
        // The touching flag is cleared as well, so a newly set listener hears nothing until the
        // next ACTION_DOWN.
        this.touching = false;
    }

    @Override
    protected void onDetachedFromWindow()
    {
        stopArrows();
        super.onDetachedFromWindow();
    }

    public void setAnsweringArrowsVisible(boolean isVideo)
    {
        showArrows(isVideo);
    }

    @Override
    public void setVisibility(int vis)
    {
        // Arrows stop whenever the view leaves VISIBLE. Becoming visible again does not restart
        // them; setAnsweringArrowsVisible must be called for that.
        if(vis != View.VISIBLE)
        {
            stopArrows();
        }
        super.setVisibility(vis);
    }

    public interface OperationSelectListener
    {
        void onOperationSelected(View operation);

    }
}
