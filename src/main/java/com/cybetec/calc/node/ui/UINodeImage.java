/*
 * Draw node for a picture with an optional focused picture. It holds gravity, scale type, scale
 * factor, rounding, rotation and other display flags.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.template.article.BasePanel;

public class UINodeImage extends UINodeDrawObject {
	public ScreenPicture picture;
	public ScreenPicture focusedPicture;
	
	/**
	 * Vertical and horizontal gravity share one set of numbers: TOP and LEFT are both 0, BOTTOM
	 * and RIGHT are both 1, and CENTER is 2 on either axis.
	 */
	public int vertGravity = CENTER;
	public int horGravity = CENTER;
	public int scaleType = NONE;
	/**
	 * This defaults to -1 and is reset after init like the other initializers here.
	 */
	public float pictureScale = -1;
	public int roundCorners;
	public int rotation;
	public boolean isStatic = true;
	public boolean visibleWhileVideoLoading;
	public boolean responsive;

	public static final int TOP = 0;
	public static final int BOTTOM = 1;
	public static final int CENTER = 2;
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	/**
	 * Scale types are numbered from 0 to 4, separate from the gravity values.
	 */
	public static final int FIT = 0;
	public static final int STRETCH = 1;
	public static final int CROP = 2;
	public static final int NONE = 3;
	public static final int REPEAT = 4;

	public UINodeImage(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}
}
