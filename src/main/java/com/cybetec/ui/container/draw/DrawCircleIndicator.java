/*
 * Draws a row of circles as a position indicator, filling the circle for the current position of a
 * linked panel and outlining the rest; a matching panel change updates that position and redraws.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.cybetec.calc.node.ui.UINodeIndicatorColor;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.text.TextViewUtils;

public class DrawCircleIndicator extends DrawObjectBase<UINodeIndicatorColor>{

	private Paint paint = new Paint();
	
	public DrawCircleIndicator(UIContainerView parent, UINodeIndicatorColor n) {
		super(parent, n);
		
		paint.setColor(node.color);
		paint.setFlags(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	public void drawOnCanvas(Canvas canvas) {
		
		if(!needDraw){
			return;
		}
		
		float radius = 2*node.rect.height()/4f;
		// Centers sit three radii apart, so first to last spans 3*(count-1) radii; a 200x20 rect
		// with four circles gives radius 10, a span of 90, and centers at left+55, 85, 115 and
		// 145.
		int count = node.count*3 - 3;
		int startPosition = (int)(node.rect.left + ((node.rect.width() - radius*count)/2f));
		for (int i = 0; i < node.count; i++) {
			
			// current is 1-based, so 0 or a value above count leaves every circle outlined.
			Paint.Style style = i == node.current-1 ? Paint.Style.FILL : Paint.Style.STROKE;
			paint.setStyle(style);
			
			canvas.drawCircle(startPosition+3*radius*i, node.rect.top + radius, radius, paint);
		}
	}

	@Override
	public void onLinkedPanelChanged(int type, int index, int current, String articleId) {
		if(TextViewUtils.checkLinkedPanel(node.link, type, articleId)){
			node.current = current;
			invalidate();
		}
	}
	
}
