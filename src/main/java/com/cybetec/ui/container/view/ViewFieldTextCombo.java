/*
 * Shows the current choice of a combo field as plain text, with a hint when nothing is chosen. The
 * constructor creates a visibility controller only when visibleFlag is positive, applies the text
 * style and calls onUpdate for the first text. Both clear hooks reset the combo only when the
 * node's matching flag is set and then call onUpdate, so the text follows the cleared value.
 */
package com.cybetec.ui.container.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.text.TextViewUtils;

import java.util.Set;

public class ViewFieldTextCombo extends AppCompatTextView implements IFieldView, ILifeCycle
{
    VisibilityControllerView visibilityController;
    UINodeComboBox nodeCombo;

    public ViewFieldTextCombo(Context context, UINodeComboBox nodeCombo)
    {
        super(context);

        this.nodeCombo = nodeCombo;

        if (this.nodeCombo.visibleFlag > 0)
            this.visibilityController = new VisibilityControllerView(this, nodeCombo);

        TextViewUtils.setTextStyle(this, this.nodeCombo);

        onUpdate();
    }

    /**
     * The text is picked in order: the chosen item's name, then the empty-list hint when the combo
     * has no items, then the combo's own hint, then the default hint. For example, with no item
     * chosen, three items and no combo hint, the view shows the default hint resource.
     */
    public void onUpdate()
    {
        String value = null;

        if (nodeCombo.combo.getValue() != null)
            value = nodeCombo.combo.getValue().name;
        else
        {
            Set<FieldComboItem> _items = nodeCombo.combo.getValuesSet();

            if (_items == null || _items.size() <= 0)
                value = getContext().getString(R.string.cart_hint_empty);
            else if (nodeCombo.combo.getHint() != null)
                value = nodeCombo.combo.getHint();
            else
                value = getContext().getString(R.string.cart_hint_def);
        }

        // The selected item's name or the combo's hint may be null, and the view then shows empty
        // text.
        if (value == null)
            value = "";

        TextViewUtils.setAlignedText(this, nodeCombo, value, true);
        invalidate();
    }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    @Override
    public String passField(boolean copy) {
        return null;
    }

    @Override
    public boolean hasKey(String key)
    {
        // Only a combo that is also a FieldBase has a name to match, so any other combo type never
        // matches a key.
        return nodeCombo.combo instanceof FieldBase && ((FieldBase)nodeCombo.combo).name.equalsIgnoreCase(key);
    }

    @Override
    public void onDelete()
    {
        if(visibilityController != null) {
            visibilityController.destroy();
        }
    }

    @Override
    public void clearFieldOnUpload()
    {
        if (nodeCombo.clearOnUpload)
            clear();
    }

    @Override
    public void clearFieldOnPageOpen()
    {
        if (nodeCombo.clearOnPageOpen)
            clear();
    }

    private void clear()
    {
        // Combos that are not FieldBase instances are left untouched, and the text is not
        // refreshed for them.
        if (nodeCombo.combo instanceof FieldBase)
        {
            ((FieldBase)nodeCombo.combo).clear();
            onUpdate();
        }
    }

    @Override
    public FieldBase getFieldToUpload() {
        return null;
    }
}
