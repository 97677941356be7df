/*
 * Paints a colored rectangle for a node, either filled or as an inset outline, with optional
 * rounded corners or a soft shadow band around its edges. The constructor fixes the paint style
 * and the drawing rectangle once, and for shadows it also builds the gradient shaders once.
 * drawOnCanvas reuses these each frame and picks only the color anew, which a plug-in may override
 * per article and focus may switch.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.ui.container.UIContainerView;

public class DrawColor  extends DrawObjectBase<UINodeColor>{
	
	private Paint paint = new Paint();
	private int shadowSize;
	private RectF rect;
	private RectF shadowCorner;
	private Shader[] gradients;
	
	public DrawColor(UIContainerView parent, UINodeColor n) {		
		super(parent, n);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
		
		
		// A width other than -1 draws an outline; the rect is inset by half the stroke because a
		// stroke straddles its path, so a width of 4 insets 2 and keeps the line inside node.rect.
		if(node.width != -1){
			paint.setStyle(Paint.Style.STROKE);
			
			paint.setStrokeWidth(node.width);
			float offset = node.width/2.0f;
			rect = new RectF(node.rect.left + offset, node.rect.top + offset, node.rect.right - offset, node.rect.bottom - offset);
		}
		else{
			rect = new RectF(node.rect);
		}
		
		
		if(node.isShadow){
			int color = node.color;
			// The shadow reaches out half the corner radius, and its start color keeps the node
			// color at two thirds of its alpha, so 255 becomes 170.
			shadowSize = node.roundCorners/2;
			int alpha = (int)(Color.alpha(color) * 2.0f / 3.0f);
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);
			color = Color.argb(alpha, red, green, blue);
			
			shadowCorner = new RectF();
			gradients = new Shader[8];
			// Edge gradients 0 to 3 run outward from the right, bottom, left and top edges, fading
			// from the shadow color to fully transparent over shadowSize pixels.
			gradients[0] = new LinearGradient(rect.right, rect.top, rect.right + shadowSize, rect.top, color, 0x00000000, Shader.TileMode.CLAMP);
			gradients[1] = new LinearGradient(rect.left, rect.bottom, rect.left, rect.bottom + shadowSize, color, 0x00000000, Shader.TileMode.CLAMP);
			
			gradients[2] = new LinearGradient(rect.left, rect.top, rect.left - shadowSize, rect.top, color, 0x00000000, Shader.TileMode.CLAMP);
			gradients[3] = new LinearGradient(rect.left, rect.top, rect.left, rect.top - shadowSize, color, 0x00000000, Shader.TileMode.CLAMP);
	
			// RadialGradient needs a positive radius, so the corner shaders 4 to 7 are made only
			// when shadowSize is above zero and stay null otherwise.
			if(shadowSize > 0){
				gradients[4] = new RadialGradient(rect.left, rect.top, shadowSize, color, 0x00000000, Shader.TileMode.CLAMP);
				gradients[5] = new RadialGradient(rect.right, rect.top, shadowSize, color, 0x00000000, Shader.TileMode.CLAMP);

				gradients[6] = new RadialGradient(rect.left, rect.bottom, shadowSize, color, 0x00000000, Shader.TileMode.CLAMP);
				gradients[7] = new RadialGradient(rect.right, rect.bottom, shadowSize, color, 0x00000000, Shader.TileMode.CLAMP);
			}
		}
	 }
	
	@Override
	public void drawOnCanvas(Canvas canvas) {
		
		if(!needDraw){
			return;
		}		
		
		int color = getColor();
		paint.setColor(color);
		// In shadow mode only the band around rect is drawn: four edge strips and four
		// quarter-circle corners, each filled through its own gradient shader instead of the plain
		// color.
		if(node.isShadow){
			paint.setShader(gradients[0]);
			canvas.drawRect(rect.right, rect.top, rect.right + shadowSize, rect.bottom, paint);
			
			paint.setShader(gradients[1]);
			canvas.drawRect(rect.left, rect.bottom, rect.right, rect.bottom + shadowSize, paint);
			
			paint.setShader(gradients[2]);
			canvas.drawRect(rect.left - shadowSize, rect.top, rect.left, rect.bottom, paint);
			
			paint.setShader(gradients[3]);
			canvas.drawRect(rect.left, rect.top - shadowSize, rect.right, rect.top, paint);
			
			paint.setShader(gradients[4]);
			shadowCorner.set(rect.left - shadowSize, rect.top - shadowSize, rect.left + shadowSize, rect.top + shadowSize);
			// Angles are degrees clockwise from the right, so 180 sweeping 90 is the top-left
			// quarter; 270, 90 and 0 give the top-right, bottom-left and bottom-right quarters.
			canvas.drawArc(shadowCorner, 180f, 90f, true, paint);
						
			paint.setShader(gradients[5]);
			shadowCorner.set(rect.right - shadowSize, rect.top - shadowSize, rect.right + shadowSize, rect.top + shadowSize);
			canvas.drawArc(shadowCorner, 270f, 90f, true, paint);
			
			paint.setShader(gradients[6]);
			shadowCorner.set(rect.left - shadowSize, rect.bottom - shadowSize, rect.left + shadowSize, rect.bottom + shadowSize);
			canvas.drawArc(shadowCorner, 90f, 90f, true, paint);
			
			paint.setShader(gradients[7]);
			shadowCorner.set(rect.right - shadowSize, rect.bottom - shadowSize, rect.right + shadowSize, rect.bottom + shadowSize);
			canvas.drawArc(shadowCorner, 0f, 90f, true, paint);
		}
		else if(node.roundCorners > 0){	
			canvas.drawRoundRect(rect, node.roundCorners, node.roundCorners, paint);
		}
		else{
			canvas.drawRect(rect, paint);		
		}
	}

	private int getColor(){
		int color;
		if (node.plugIn != null) {
			color = node.plugIn.getBackgroundColor(node.articleId);
			// Integer.MAX_VALUE means the plug-in has no color, which falls back to the node's
			// focus or normal color.
			if( color != Integer.MAX_VALUE ){
				return color;
			}
		}
		
		color = node.currentFocus ? node.focusColor : node.color;

		return color;
	}
}
