/*
 * Builds a NinePatchDrawable from an ordinary bitmap by writing a nine-patch chunk into a byte
 * buffer, so the stretch areas come from numbers rather than from the bitmap's border pixels.
 */
package com.cybetec.util.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Makes nine-patch drawables from plain bitmaps by writing the nine-patch chunk in code.
 */
public class NinePatchBitmapFactory {

	private static final int NO_COLOR = 0x00000001;

	/**
	 * A drawable of the bitmap in which only the columns left..right-1 and the rows top..bottom-1
	 * stretch; the parts around them keep their size. srcName names the drawable for debugging.
	 */
	public static NinePatchDrawable createNinePatchWithCapInsets(Resources res, Bitmap bitmap, int top, int left,
			int bottom, int right, String srcName) {
		// Chunk layout: flag, x-div count, y-div count, region count, two unused offsets, padding
		// (4 ints), colour offset, the x divs, the y divs, then one colour per region (3x3).
		ByteBuffer buffer = ByteBuffer.allocate(84).order(ByteOrder.nativeOrder());
		// The 84 bytes are 4 single bytes, 7 header ints (28), 4 div ints (16) and 9 colour ints
		// (36). Native byte order matches how the platform reads the chunk.
		buffer.put((byte) 1);
		buffer.put((byte) 2);
		buffer.put((byte) 2);
		buffer.put((byte) 9);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		buffer.putInt(0);
		// The arguments arrive as top, left, bottom, right, but the x divs are written before the
		// y divs. For example, a 30x30 bitmap with insets of 10 and 20 on both axes stretches only
		// its middle 10-pixel band.
		buffer.putInt(left);
		buffer.putInt(right);
		buffer.putInt(top);
		buffer.putInt(bottom);
		for (int i = 0; i < 9; i++) {
			buffer.putInt(NO_COLOR);
		}
		return new NinePatchDrawable(res, bitmap, buffer.array(), new Rect(), srcName);
	}
}
