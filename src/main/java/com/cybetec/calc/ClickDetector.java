/*
 * Turns a stream of Android MotionEvents into gesture callbacks: single, double and two-finger
 * taps, long press, horizontal and vertical flings and drags, and spread/pinch. Each callback
 * targets a TouchNode from the container whose rect holds the down point. On ACTION_DOWN, onTouch
 * hit-tests the container once per enabled gesture bit and caches the target nodes. ACTION_MOVE
 * uses those caches to start drags or pinches, and ACTION_UP fires at most one of fling,
 * two-finger click, double click or single click. Single clicks and long presses run later through
 * Handlers posting shared Runnables, so the fields those Runnables read must be set before
 * posting. State carries across calls, so events must arrive in gesture order, starting with
 * ACTION_DOWN.
 */
package com.cybetec.calc;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINodeContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClickDetector {

	/**
	 * Each gesture type is a distinct bit, so types can be ORed into one mask and matched against
	 * a node's event field; for example SINGLE_CLICK | DRAG is 1 + 64 = 65.
	 */
	public static final int SINGLE_CLICK = 1;
	public static final int DOUBLE_CLICK = 1 << 1;
	public static final int TWO_FINGERS_CLICK = 1 << 2;
	public static final int FLING = 1 << 3;
	public static final int FLING_VERTICAL = 1 << 4;
	public static final int SPREAD_AND_PINCH = 1 << 5;
	public static final int DRAG = 1 << 6;
	public static final int DRAG_VERTICAL = 1 << 7;
	public static final int LONG_CLICK = 1 << 8;

	/**
	 * On ACTION_UP a fling needs more than this many units of movement along its axis, and less
	 * than FLING_DEVIATION across it, both measured in event coordinates.
	 */
	public static final int FLING_DISTANCE = 20;
	private static final long FLING_DURATION = 512;
	private static final int LONG_CLICK_DURATION = 1500;
	private static final int FLING_DEVIATION = 100;
	private static final int CLICK_DURATION = 700;
	/**
	 * Copied into mDoubleClickDelay when a double-click node is under the finger; it is both the
	 * longest gap between two ups that counts as a double click and the time a single click is
	 * held back.
	 */
	private static final int DURATION_BETWEEN_DOUBLE_CLICK = 512;
	/**
	 * Spread/pinch fires only when the finger spacing changes by more than this between two
	 * consecutive checked moves.
	 */
	private static final int SPREAD_AND_PINCH_BARRIER = 30;

	private Handler mHandler;
	private TouchNode mClickNode;
	private Point mClickPoint;
	/**
	 * True while mSingleClickRunnable is posted but has not yet run; mClickNode and mClickPoint
	 * hold the target it will deliver.
	 */
	private boolean mClickPending;
	/**
	 * Time of the previous up on mDoubleTouchNode; 0 means no first click is armed, because
	 * currentTime - 0 is never below the delay.
	 */
	private long mFirstClickTime = 0;

	/**
	 * Targets resolved on ACTION_DOWN, one per gesture type; each is null when its type is
	 * disabled or no node under the point accepts it.
	 */
	private TouchNode mTouchNode, mDoubleTouchNode, mTwoFingersNode, mDraggedNode, mFlingNode, mFlingVerticalNode, mSpreadPinchNode, mLongTouchNode;
	protected OnClickListener mOnClickListener;
	protected int mEvents;

	/**
	 * Lets ACTION_UP act only after a matching ACTION_DOWN.
	 */
	private boolean mWasTouchDown;
	/**
	 * Once the long press fires, onTouch returns false for every event until the next ACTION_DOWN.
	 */
	private boolean mWasLongTouch;

	private Point mDownPoint;

	/**
	 * Set when a second pointer goes down; it sends moves into pinch handling and blocks flings
	 * and new drags.
	 */
	private boolean mDoubleTaping;
	private boolean mIsBeingDragged = false;
	private PointF mPointToHit;
	/**
	 * Down position minus the latest move position, truncated to int; a positive value means the
	 * finger moved left or up.
	 */
	private int mDifX, mDifY;
	/**
	 * Stays 0 when no double-click node was hit, and then single clicks fire at once on up.
	 */
	private int mDoubleClickDelay;

	private MotionEvent mCurrentDownEvent;
	private long mDownTime = 0;

	private Handler mLongPressHandler;
	private int mTouchSlop;

	public static final int FLING_LEFT = 0;
	public static final int FLING_RIGHT = 1;
	public static final int FLING_UP = 2;
	public static final int FLING_DOWN = 3;

	private final UINodeContainer mNodeContainer;

	/**
	 * Absolute speed in coordinate units per millisecond, sampled between mLastDragEvent and the
	 * current move.
	 */
	private float mDragVelocityX, mDragVelocityY;
	private MotionEvent mLastDragEvent;
	private final Runnable mSingleClickRunnable, mLongPressRunnable;
	private float mPrevDist;

	private static final int MOVE_DIRECTION_DEFAULT = 0;
	private static final int MOVE_DIRECTION_HORIZONTAL = 1;
	private static final int MOVE_DIRECTION_VERTICAL = 2;
	/**
	 * Fixed to the larger axis on the first move beyond touch slop; reset on down and on up.
	 */
	private int mMoveDirection = MOVE_DIRECTION_DEFAULT;

	/**
	 * Drag candidates under the down point, sorted by descending deep.
	 */
	private List<TouchNode> mDragList = new ArrayList<TouchNode>();
	private List<TouchNode> mDragVerticalList = new ArrayList<TouchNode>();

	/**
	 * touchEvent serves single, double and two-finger clicks alike, which differ only in the node
	 * passed; onDragStart returns true to take the drag.
	 */
	public interface OnClickListener {
		public void onDrag(int dX, int dY);

		public boolean onDragStart(TouchNode node, int direction);

		public void onDragEnd(float dragVelocityX, float dragVelocityY);

		public void flingEvent(TouchNode node, int direction, int length);

		public void touchEvent(TouchNode node, Point e);

		public void longTouchEvent(TouchNode node, Point p);

		public void spreadPinch(TouchNode node, boolean isSpread);
	}

	/**
	 * Orders nodes by descending deep, so deeps 1, 3, 2 sort as 3, 2, 1.
	 */
	private static final Comparator<TouchNode> DEEP_COMPARATOR = new Comparator<TouchNode>() {

		@Override
		public int compare(TouchNode lhs, TouchNode rhs) {
			return rhs.deep - lhs.deep;
		}
	};

	/**
	 * The touch slop is read through NewManager's context, so that context must exist before
	 * construction.
	 */
	public ClickDetector(final OnClickListener listener, int events, final UINodeContainer nodeContainer) {
		mOnClickListener = listener;
		mEvents = events;
		mNodeContainer = nodeContainer;

		mSingleClickRunnable = new Runnable() {

			@Override
			public void run() {
				// The flag is cleared before the callback so firePendingClick cannot run the same
				// click twice.
				mClickPending = false;
				listener.touchEvent(mClickNode, mClickPoint);
			}
		};

		mLongPressRunnable = new Runnable() {

			@Override
			public void run() {
				// Setting this makes onTouch ignore the rest of the gesture, so the following up
				// does not also click.
				mWasLongTouch = true;
				listener.longTouchEvent(mLongTouchNode, mDownPoint);
			}
		};
		mTouchSlop = ViewConfiguration.get(NewManager.getInstance().getContext()).getScaledTouchSlop();

	}

	public void setEvents(int events) {
		mEvents = events;
	}

	/**
	 * Returns true whenever events is positive, except while a long press is active; a zero mask
	 * returns false after processing.
	 */
	public boolean onTouch(MotionEvent event, int events) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mWasLongTouch = false;
		} else if (mWasLongTouch) {
			return false;
		}

		boolean eventHandled = true;
		mEvents = events;
		long currentTime = System.currentTimeMillis();
		// Masking drops the pointer index, so a second finger going down arrives as
		// ACTION_POINTER_DOWN.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN: {
			mDoubleTaping = true;
			// The spacing at the moment the second finger lands is the baseline for pinch
			// detection.
			mPrevDist = spacing(event);
			break;
		}
		case MotionEvent.ACTION_DOWN: {
			mWasTouchDown = true;
			mDoubleTaping = false;
			mNoSpreadPinch = true;
			mDraggedNode = null;
			mDifX = 0;
			mDifY = 0;
			mMoveDirection = MOVE_DIRECTION_DEFAULT;
			mDragVelocityX = mDragVelocityY = 0;
			mDragEventCounter = 0;

			mPointToHit = new PointF((int) event.getX(), (int) event.getY());
			mDownPoint = new Point((int) event.getX(), (int) event.getY());

			mDoubleClickDelay = 0;
			// A double-click node under the finger delays single clicks; touching a different
			// double-click node discards the armed first click.
			if (isUsed(ClickDetector.DOUBLE_CLICK, events)) {
				TouchNode node = getDeepestNode(mPointToHit, ClickDetector.DOUBLE_CLICK, 0);
				if (node != null) {
					mDoubleClickDelay = DURATION_BETWEEN_DOUBLE_CLICK;
					if (node != mDoubleTouchNode) {
						mDoubleTouchNode = node;
						mFirstClickTime = 0;
					}
				} else {
					mDoubleTouchNode = null;
				}
			} else {
				mDoubleTouchNode = null;
			}

			if (isUsed(ClickDetector.SINGLE_CLICK, events)) {
				mTouchNode = getDeepestNode(mPointToHit, ClickDetector.SINGLE_CLICK, 0);
			} else {
				mTouchNode = null;
			}
			
			if (isUsed(ClickDetector.SINGLE_CLICK, events)) {
				mTouchNode = getDeepestNode(mPointToHit, ClickDetector.SINGLE_CLICK, 0);
			} else {
				mTouchNode = null;
			}
			
			if (isUsed(ClickDetector.TWO_FINGERS_CLICK, events)) {
				mTwoFingersNode = getDeepestNode(mPointToHit, ClickDetector.TWO_FINGERS_CLICK, 0);
			} else {
				mTwoFingersNode = null;
			}
			if (isUsed(ClickDetector.FLING, events)) {
				mFlingNode = getDeepestNode(mPointToHit, ClickDetector.FLING, 0);
			} else {
				mFlingNode = null;
			}
			if (isUsed(ClickDetector.FLING_VERTICAL, events)) {
				mFlingVerticalNode = getDeepestNode(mPointToHit, ClickDetector.FLING_VERTICAL, 0);
			} else {
				mFlingVerticalNode = null;
			}
			if (isUsed(ClickDetector.SPREAD_AND_PINCH, events)) {
				mSpreadPinchNode = getDeepestNode(mPointToHit, ClickDetector.SPREAD_AND_PINCH, 0);
			} else {
				mSpreadPinchNode = null;
			}

			mDragList.clear();
			if (isUsed(ClickDetector.DRAG, events)) {
				// Horizontal drag candidates are gathered only when no FLING node with deep of at
				// least 1 is under the point, so such a node blocks the drag.
				TouchNode fNode = getDeepestNode(mPointToHit, ClickDetector.FLING, 1);
				if (fNode == null) {
					handleEvent(mDragList, mPointToHit, ClickDetector.DRAG, 0);
				}
			}
			mDragVerticalList.clear();
			if (isUsed(ClickDetector.DRAG_VERTICAL, events)) {
				TouchNode fNode = getDeepestNode(mPointToHit, ClickDetector.FLING_VERTICAL, 1);
				if (fNode == null) {
					handleEvent(mDragVerticalList, mPointToHit, ClickDetector.DRAG_VERTICAL, 0);
				}
			}

			if (isUsed(ClickDetector.LONG_CLICK, events)) {
				mLongTouchNode = getDeepestNode(mPointToHit, ClickDetector.LONG_CLICK, 0);
				if (mLongPressHandler == null) {
					mLongPressHandler = new Handler();
				}
				if (mLongTouchNode != null) {
					// The long press fires one millisecond after the system long-press timeout,
					// unless a move beyond slop, an up or a cancel removes it first.
					mLongPressHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout() + 1);
				}
			} else {
				mLongTouchNode = null;
				mLongPressHandler = null;
			}
			mIsBeingDragged = false;
			// A copy of the down event anchors move deltas and gives the first velocity sample.
			mCurrentDownEvent = mLastDragEvent = MotionEvent.obtain(event);
			mDownTime = currentTime;
			break;

		}
		case MotionEvent.ACTION_UP: {
			mMoveDirection = MOVE_DIRECTION_DEFAULT;
			if (mWasTouchDown) {
				mWasTouchDown = false;
				int absDifX = Math.abs(mDifX);
				int absDifY = Math.abs(mDifY);
				if (mDraggedNode != null) {
					mOnClickListener.onDragEnd(mDragVelocityX, mDragVelocityY);
				}
				if (mLongPressHandler != null) {
					mLongPressHandler.removeCallbacks(mLongPressRunnable);
				}
				// Example: dX of 80, dY of 10 and 300 ms with no second finger and no drag give
				// flingEvent(mFlingNode, FLING_LEFT, 80).
				if (mIsBeingDragged && (events & ClickDetector.FLING) != 0 && currentTime - mDownTime < FLING_DURATION && mFlingNode != null && !mDoubleTaping && mDraggedNode == null
						&& absDifX > ClickDetector.FLING_DISTANCE && absDifY < FLING_DEVIATION) {
					int direction = getDirection(mDifX, ClickDetector.FLING);
					mOnClickListener.flingEvent(mFlingNode, direction, absDifX);
					mIsBeingDragged = false;
					break;
				}
				if (mIsBeingDragged && (events & ClickDetector.FLING_VERTICAL) != 0 && currentTime - mDownTime < FLING_DURATION && mFlingVerticalNode != null && !mDoubleTaping
						&& mDraggedNode == null && absDifY > ClickDetector.FLING_DISTANCE && absDifX < FLING_DEVIATION) {
					int direction = getDirection(mDifY, ClickDetector.FLING_VERTICAL);
					mOnClickListener.flingEvent(mFlingVerticalNode, direction, absDifY);
					mIsBeingDragged = false;
					break;
				}
				// Any other movement ends the gesture with no click.
				if (mIsBeingDragged) {
					mDoubleTaping = false;
					mIsBeingDragged = false;
					break;
				}
				// Two fingers lifted inside CLICK_DURATION without movement give a two-finger
				// click and drop any waiting single click.
				if ((events & ClickDetector.TWO_FINGERS_CLICK) != 0 && currentTime - mDownTime < CLICK_DURATION && mDoubleTaping && mTwoFingersNode != null) {
					mDoubleTaping = false;
					mOnClickListener.touchEvent(mTwoFingersNode, mDownPoint);
					if (mHandler != null) {
						mHandler.removeCallbacks(mSingleClickRunnable);
					}
					mClickPending = false;
					break;
				}
				mDoubleTaping = false;
				if ((events & ClickDetector.DOUBLE_CLICK) != 0 && mDoubleTouchNode != null) {
					long deltaTime = currentTime - mFirstClickTime;
					// Example: an up at 1000 ms arms mFirstClickTime; a second up at 1300 ms gives
					// 300, below 512, so a double click fires and the delayed single click is
					// removed.
					if (deltaTime < mDoubleClickDelay) {
						mFirstClickTime = 0;
						mOnClickListener.touchEvent(mDoubleTouchNode, mDownPoint);
						if (mHandler != null) {
							mHandler.removeCallbacks(mSingleClickRunnable);
						}
						mClickPending = false;
						break;
					} else {
						mFirstClickTime = currentTime;
					}
				}
				if ((events & ClickDetector.SINGLE_CLICK) != 0 && currentTime - mDownTime < CLICK_DURATION) {
					if (mTouchNode != null) {
						// An earlier click still waiting is delivered now, before mClickNode is
						// overwritten.
						firePendingClick();
						mClickNode = mTouchNode;
						mClickPoint = mDownPoint;
						if (mDoubleClickDelay > 0) {
							if (mHandler == null) {
								mHandler = new Handler();
							}
							mClickPending = true;
							// Posted for mDoubleClickDelay + 1, 513 ms, so a second tap can
							// replace it with a double click.
							mHandler.postDelayed(mSingleClickRunnable, mDoubleClickDelay + 1);
						} else {
							mSingleClickRunnable.run();
						}
					}
				}
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// Moves that come before any down are ignored.
			if (mCurrentDownEvent == null)
				break;
			float x = mCurrentDownEvent.getX() - event.getX();
			float y = mCurrentDownEvent.getY() - event.getY();

			// mNoSpreadPinch lets spreadPinch fire once per gesture. Example: a spacing going from
			// 100 to 140 exceeds 30 and reports a spread.
			if (mDoubleTaping && mNoSpreadPinch) {
				if (event.getPointerCount() > 1) {
					if (mSpreadPinchNode != null) {
						float newDist = spacing(event);
						mIsBeingDragged = true;
						if (Math.abs(newDist - mPrevDist) > SPREAD_AND_PINCH_BARRIER) {
							mNoSpreadPinch = false;
							mOnClickListener.spreadPinch(mSpreadPinchNode, newDist > mPrevDist);
						}
						mPrevDist = newDist;
					}
				}

			} else if (Math.abs(x) > mTouchSlop || Math.abs(y) > mTouchSlop) {
				// Leaving the slop drops any single click still waiting from an earlier tap.
				cancelClick();

				if (!mIsBeingDragged && !mDoubleTaping && mDraggedNode == null) {

					boolean horDrag = (events & ClickDetector.DRAG) != 0 && mDragList.size() > 0 && Math.abs(x) > mTouchSlop;
					boolean vertDrag = (events & ClickDetector.DRAG_VERTICAL) != 0 && mDragVerticalList.size() > 0 && Math.abs(y) > mTouchSlop;

					List<TouchNode> list = null;
					int direction = 0;
					// Horizontal wins when both axes pass slop or when |x| > 1.5|y|; for example x
					// 30 and y 15 picks a horizontal drag.
					if ((horDrag && vertDrag) || (horDrag && Math.abs(x) > 1.5f * Math.abs(y))) {
						list = mDragList;
						direction = x > 0 ? ClickDetector.FLING_LEFT : ClickDetector.FLING_RIGHT;
					} else if (vertDrag && Math.abs(y) > 1.5f * Math.abs(x)) {
						list = mDragVerticalList;
						direction = y > 0 ? ClickDetector.FLING_UP : ClickDetector.FLING_DOWN;
					}

					if (list != null) {
						// The list is walked from its end, so shallower nodes are offered first.
						// If every node refuses, mDraggedNode stays null and later moves try
						// again.
						for (int i = list.size() - 1; i >= 0; i--) {
							mDraggedNode = list.get(i);
							if (mOnClickListener.onDragStart(mDraggedNode, direction)) {
								break;
							}
							mDraggedNode = null;
						}
					}
				}
				if (mDraggedNode != null) {
					// Passes the change since the previous move; for example, a previous mDifX of
					// 10 and x of 25 give a dX of 15.
					mOnClickListener.onDrag((int) x - mDifX, (int) y - mDifY);
					// velocity is measured over every fourth move event
					if (mDragEventCounter == 3) {
						int deltaT = (int) (event.getEventTime() - mLastDragEvent.getEventTime());
						// Two events with the same timestamp would divide by zero, so velocity is
						// reset instead.
						if (deltaT == 0) {
							mDragVelocityX = mDragVelocityY = 0;
						} else {
							float dX = event.getX() - mLastDragEvent.getX();
							float speedX = dX / deltaT;
							mDragVelocityX = Math.abs(speedX);

							float dY = event.getY() - mLastDragEvent.getY();
							float speedY = dY / deltaT;
							mDragVelocityY = Math.abs(speedY);
						}
						mLastDragEvent = MotionEvent.obtain(event);
						mDragEventCounter = 0;
					} else {
						mDragEventCounter++;
					}

				}
				mDifX = (int) x;
				mDifY = (int) y;
				mIsBeingDragged = true;

				// The axis is fixed once per gesture, so later moves cannot change what isHorFling
				// reports.
				if (mMoveDirection == MOVE_DIRECTION_DEFAULT) {
					if (Math.abs(mDifX) > Math.abs(mDifY)) {
						mMoveDirection = MOVE_DIRECTION_HORIZONTAL;
					} else {
						mMoveDirection = MOVE_DIRECTION_VERTICAL;
					}
				}
			}

			// Any movement beyond slop, or any pinch, cancels the pending long press.
			if (mIsBeingDragged && mLongPressHandler != null) {
				mLongPressHandler.removeCallbacks(mLongPressRunnable);
			}

			break;
		}

		case MotionEvent.ACTION_OUTSIDE:
		// Ends an active drag with the last sampled velocity and cancels the long press; no click
		// fires.
		case MotionEvent.ACTION_CANCEL: {
			if (mDraggedNode != null) {
				mOnClickListener.onDragEnd(mDragVelocityX, mDragVelocityY);
			}

			if (mLongPressHandler != null) {
				mLongPressHandler.removeCallbacks(mLongPressRunnable);
			}
			break;
		}
		}
		return mEvents > 0 ? eventHandled : false;
	}

	private int mDragEventCounter;
	private boolean mNoSpreadPinch = true;


	public boolean isHorFling() {
		return mMoveDirection == MOVE_DIRECTION_HORIZONTAL;
	}

	/**
	 * Returns the active node that holds the point and carries the type bit, whose deep is the
	 * largest that is at least deep. Ties keep the earliest node because of the strict comparison,
	 * and the method returns null when nothing matches.
	 */
	private TouchNode getDeepestNode(PointF e, int typeEvent, int deep) {
		TouchNode node = null;
		int lastDeep = Integer.MIN_VALUE;
		for (TouchNode touchNode : mNodeContainer.touchChilds) {
			if (touchNode.active && (touchNode.event & typeEvent) != 0 && touchNode.rect.contains((int) e.x, (int) e.y)) {
				if (touchNode.deep >= deep && touchNode.deep > lastDeep) {
					lastDeep = touchNode.deep;
					node = touchNode;
				}
			}
		}
		return node;
	}

	/**
	 * Appends every matching node without clearing the list, so callers clear it first, and then
	 * sorts by descending deep.
	 */
	private void handleEvent(List<TouchNode> list, PointF e, int typeEvent, int deep) {
		for (TouchNode touchNode : mNodeContainer.touchChilds) {
			if (touchNode.active && touchNode.deep >= deep && touchNode.rect.contains((int) e.x, (int) e.y) && ((touchNode.event & typeEvent) != 0)) {
				list.add(touchNode);
			}
		}
		Collections.sort(list, DEEP_COMPARATOR);
	}

	/**
	 * Averages the first two pointers into e, so the event needs at least two pointers.
	 */
	private void midPoint(PointF e, MotionEvent event) {
		e.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}

	public boolean onTouch(MotionEvent event) {
		return onTouch(event, mEvents);
	}

	private void cancelClick() {

		if (mHandler != null) {
			mHandler.removeCallbacks(mSingleClickRunnable);
		}
		mClickPending = false;

	}

	/**
	 * Runs the waiting single click now instead of dropping it.
	 */
	private void firePendingClick() {
		if (mClickPending && mHandler != null) {
			mHandler.removeCallbacks(mSingleClickRunnable);
			mSingleClickRunnable.run();
		}
	}

	/**
	 * Distance between the first two pointers; offsets of 30 and 40 give 50.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * A positive difference, meaning movement left or up, maps to FLING_LEFT or FLING_UP.
	 */
	private int getDirection(int difter, int event) {
		if (event == ClickDetector.FLING_VERTICAL) {
			return difter > 0 ? ClickDetector.FLING_UP : ClickDetector.FLING_DOWN;
		} else {
			return difter > 0 ? ClickDetector.FLING_LEFT : ClickDetector.FLING_RIGHT;
		}
	}

	private boolean isUsed(int event, int allEvents) {
		return (event & allEvents) != 0;
	}
}
