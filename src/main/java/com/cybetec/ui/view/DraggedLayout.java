/*
 * Hosts a floating row of three image buttons and lets the user drag the row around by rewriting
 * its frame's top and left margins. Touches are watched in onInterceptTouchEvent, so the buttons
 * still get ordinary taps; once the finger has moved far enough, each move shifts the row, clamped
 * inside this layout. Ending a drag swallows the lift so the button under the finger registers no
 * click.
 */
package com.cybetec.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cybetec.R;

public class DraggedLayout extends FrameLayout {

    private static final int MARGIN = 10;
    /**
     * Pixel distance from the down point that must be exceeded before a drag begins.
     */
    private static final int TAP_AREA = 7;

    /**
     * Copy of the previous event; each move is measured against it to get the step.
     */
    private MotionEvent lastEvent;
    private MotionEvent downEvent;

    private final RelativeLayout mMovingFrame;
    private final ImageView mHomeButton;
    private final ImageView mHomeDebug;
    private final ImageView mHomeVisible;
    private final FrameLayout.LayoutParams mMovingParams;

    private boolean mIsDragging;

    private OnClickListener mClickListener;

    /**
     * The ids let the RelativeLayout rules refer to the home button and let the one shared click
     * listener tell the buttons apart.
     */
    public static final int HOME_BUTTON_STORE_ID = 1;
    public static final int HOME_BUTTON_DEBUG_ID = 2;
    public static final int HOME_BUTTON_VISIBLE_ID = 3;

    public DraggedLayout(Context context) {
        super(context);
        mMovingFrame = new RelativeLayout(context);
        mMovingParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mMovingParams.gravity = Gravity.TOP;
        addView(mMovingFrame, mMovingParams);
        RelativeLayout.LayoutParams storeButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mHomeButton = new ImageView(context);
        mHomeButton.setLayoutParams(storeButtonLayoutParams);
        mHomeButton.setId(HOME_BUTTON_STORE_ID);
        mHomeButton.setImageResource(R.drawable.home_go);
        mMovingFrame.addView(mHomeButton);

        RelativeLayout.LayoutParams visibleButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        visibleButtonLayoutParams.setMargins(MARGIN, 0, 0, 0);
        mHomeVisible = new ImageView(context);
        mHomeVisible.setLayoutParams(visibleButtonLayoutParams);
        visibleButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, mHomeButton.getId());
        mHomeVisible.setId(HOME_BUTTON_VISIBLE_ID);
        mHomeVisible.setImageResource(R.drawable.home_hide);
        mMovingFrame.addView(mHomeVisible);

        RelativeLayout.LayoutParams debugButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        debugButtonLayoutParams.setMargins(MARGIN, 0, 0, 0);
        mHomeDebug = new ImageView(context);
        mHomeDebug.setLayoutParams(debugButtonLayoutParams);
        // Placed right of the home button like the visible button, and also aligned to the home
        // button's bottom edge.
        debugButtonLayoutParams.addRule(RelativeLayout.RIGHT_OF, mHomeButton.getId());
        debugButtonLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, mHomeButton.getId());
        mHomeDebug.setId(HOME_BUTTON_DEBUG_ID);
        mHomeDebug.setImageResource(R.drawable.home_debug);
        mMovingFrame.addView(mHomeDebug);
    }

    /**
     * One listener serves all three buttons; none is attached until this is called.
     */
    public void setListener(OnClickListener clickListener) {
        this.mClickListener = clickListener;
        setListeners();
    }

    private void setListeners() {
        mHomeButton.setOnClickListener(mClickListener);
        mHomeDebug.setOnClickListener(mClickListener);
        mHomeVisible.setOnClickListener(mClickListener);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downEvent = MotionEvent.obtain(ev);
                break;
            case MotionEvent.ACTION_MOVE: {
                if (lastEvent != null) {
                    int deltaX = (int) (ev.getX() - lastEvent.getX());
                    int deltaY = (int) (ev.getY() - lastEvent.getY());

                    // A drag starts only when the finger has moved past TAP_AREA from the down
                    // point on both axes at once; after that every move is applied until the lift.
                    if (mIsDragging || downEvent == null
                            || (Math.abs(ev.getX() - downEvent.getX()) > TAP_AREA
                            && Math.abs(ev.getY() - downEvent.getY()) > TAP_AREA)
                            ) {
                        // Clamp the step so the frame stays inside this layout; e.g. with the
                        // frame's left at 5 and a step of -12, the step becomes -5, putting the
                        // left edge at 0.
                        if (mMovingFrame.getLeft() + deltaX < 0) {
                            deltaX = -mMovingFrame.getLeft();
                        }
                        if (mMovingFrame.getRight() + deltaX > getWidth()) {
                            deltaX = getWidth() - mMovingFrame.getRight();
                        }
                        if (mMovingFrame.getTop() + deltaY < 0) {
                            deltaY = -mMovingFrame.getTop();
                        }
                        if (mMovingFrame.getBottom() + deltaY > getHeight()) {
                            deltaY = getHeight() - mMovingFrame.getBottom();
                        }
                        // The frame's current left and top plus the step become its margins,
                        // applied by re-setting the layout params.
                        mMovingParams.setMargins(mMovingFrame.getLeft() + deltaX, mMovingFrame.getTop()
                                + deltaY, 0, 0);
                        mMovingFrame.setLayoutParams(mMovingParams);

                        mIsDragging = true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                lastEvent = null;
                downEvent = null;
                if (mIsDragging) {
                    //send cancel event to inform listener about changes
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    mIsDragging = false;
                    return true;
                }
        }
        // Every other event is copied as the reference for the next move; returning false lets it
        // reach the children.
        lastEvent = MotionEvent.obtain(ev);
        return false;
    }
}
