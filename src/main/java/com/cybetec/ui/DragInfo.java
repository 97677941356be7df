package com.cybetec.ui;

import android.util.Pair;

/**
 * Drag state for a sliding page; positions run from 0 to distance for LEFT/TOP and from -distance
 * to 0 for RIGHT/BOTTOM.
 */
public class DragInfo {
	public static final int LEFT = 0;
	public static final int TOP = 1;
	public static final int RIGHT = 2;
	public static final int BOTTOM = 3;
	
	public int side;
	public int distance;
	public float velocityX;
	public float velocityY;
	
	public boolean horizontal() {
		return side == LEFT || side == RIGHT;
	}
	
	public boolean vertical() {
		return !horizontal();
	}
	
	public int getMinValue() {
		return side == LEFT || side == TOP ? 0 : -distance;
	}
	
	public int getMaxValue() {
		return getMinValue() + distance;
	}
	
	public int checkValue(int value) {
		if (value < getMinValue())
			value = getMinValue();
		if (value > getMaxValue())
			value = getMaxValue();
		return value;
	}
	
	/**
	 * Decides whether the page stays open when released; for LEFT/TOP a position under half the
	 * distance keeps it visible, and RIGHT/BOTTOM mirrors this with negative values.
	 */
	public boolean checkVisibilityOnFinish(int curValue, int visibleValue) {
		if (side == LEFT || side == TOP) {
			if (curValue > visibleValue)
				return false;
			if (curValue < visibleValue || curValue < distance / 2)
				return true;
		} else {
			if (curValue < visibleValue)
				return false;
			if (curValue > visibleValue || curValue > -distance / 2)
				return true;
		}
		return false;
	}

	/**
	 * Get animation duration and value to set for current view to ensure its correct visibility.
	 * @param curValue view position
	 * @param visible true if the view should stay visible
	 * @param speed duration for the full drag distance
	 * @return first value is result position, second value is duration
	 */
	public Pair<Integer, Integer> onDragEnd(int curValue, boolean visible, int speed) {
		int targetValue = 0;
		int deltaValue = 0;
		if (side == LEFT || side == TOP) {
			if (visible) {
				targetValue = 0;
				deltaValue = curValue - targetValue;
			} else {
				targetValue = distance;
				deltaValue = targetValue - curValue;
			}
		} else {
			if (visible) {
				targetValue = 0;
				deltaValue = targetValue - curValue;
			} else {
				targetValue = -distance;
				deltaValue = curValue - targetValue;
			}
		}
		// Duration scales with the remaining distance: speed 400, distance 800, delta 200 gives
		// 100. A zero distance gives zero duration.
		speed = distance != 0 ? speed * deltaValue / distance : 0; 
		// A positive fling velocity can shorten the animation to the time the fling would need to
		// cover the remaining delta.
		if (horizontal() ? velocityX > 0 : velocityY > 0) {
			int timeToClose = (int) (deltaValue / (horizontal() ? velocityX : velocityY));
			speed = Math.min(speed, timeToClose);
		}
		
		return new Pair<Integer, Integer>(targetValue, speed);
	}
	
	public static int oppositeSide(int side) {
		switch (side) {
			case LEFT: return RIGHT;
			case TOP: return BOTTOM;
			case RIGHT: return LEFT;
			case BOTTOM: return TOP;
		}
		// Unknown sides fall back to TOP.
		return TOP;
	}

}
