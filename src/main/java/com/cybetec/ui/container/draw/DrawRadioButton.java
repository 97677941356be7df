/*
 * Connects a radio-button node's field to the container's field handling. It matches keys against
 * the field name, hands over the node's field for upload and signals a dynamic focus change on
 * update. It draws nothing itself.
 */
package com.cybetec.ui.container.draw;

import android.graphics.Canvas;

import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.field.type.FieldBase;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFieldView;

public class DrawRadioButton extends DrawObjectBase<UINodeRadioButton> implements IFieldView {
    public DrawRadioButton(UIContainerView parent, UINodeRadioButton node) {
        super(parent, node);

    }

    @Override
    public void onUpdate() {
        // An update does not redraw this object; it notifies the parent container through
        // ContainerUtils instead.
        ContainerUtils.dynamicFocusChanged(mParent, 14);
    }

    @Override
    public boolean hasKey(String key) {
        // Key matching ignores case, so "Name" and "NAME" both match a field named name.
        return node.field.name.equalsIgnoreCase(key);
    }

    @Override
    public String passField(boolean rewind) {
        return null;
    }

    @Override
    public void clearFieldOnUpload() {
        if (node.clearOnUpload) {
            clear();
        }
    }

    private void clear() {

    }

    @Override
    public void clearFieldOnPageOpen() {
        if (node.clearOnPageOpen) {
            clear();
        }
    }

    @Override
    public void drawOnCanvas(Canvas canvas) {
    }

    public void resetValue(int localImage) {
    }

    @Override
    public FieldBase getFieldToUpload() {
        // Returns the node's own field object rather than a value derived from it.
        return node.field;
    }
}
