/*
 * Wraps a checkbox node whose field is handed over for upload; it paints nothing itself, and it
 * unchecks the field when the node asks for clearing on upload or on page open, or when its group
 * is reset.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;

import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFieldView;

public class DrawCheckbox extends DrawObjectBase<UINodeCheckbox> implements IFieldView {

	public DrawCheckbox(UIContainerView parent, UINodeCheckbox n) {
		super(parent, n);
	}
	
	@Override
	public void drawOnCanvas(Canvas canvas) {
	}

	@Override
	public void onUpdate() {
		ContainerUtils.dynamicFocusChanged(mParent, 9);
	}
	
	@Override
	public String passField(boolean upload) {
		return null;
	}

	@Override
	public boolean hasKey(String keyName) {
		// Key matching ignores case, so the field name matches the key in any letter case.
		return node.field.name.equalsIgnoreCase(keyName);
	}
	
	@Override
	public void clearFieldOnUpload(){
		if(node.clearOnUpload){
			clear();
		}
	}
	
	@Override
	public void clearFieldOnPageOpen(){
		if(node.clearOnPageOpen){			
			clear();
		}
	}

	@Override
	public FieldBase getFieldToUpload(){
		return node.field;
	}
	
	public void resetValue(int group) {
		// Only checkboxes in the given group are unchecked, and unlike clear no onUpdate follows.
		if(node.group == group){
			node.field.setChecked(false);
		}
	}
	
	/**
	 * clears the field by unchecking.
	 */
	private void clear(){
		node.field.setChecked(false);
		onUpdate();
	}

}
