/*
 * Shows text that the indicator node builds from its current panel; when a matching linked panel
 * changes, it stores the new panel in the node, rebuilds the text and redraws.
 */
package com.cybetec.ui.container.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.calc.node.ui.UINodeTextIndicator;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.util.text.TextViewUtils;

public class ViewTextIndicator extends AppCompatTextView implements ILinkToPanel {
    UINodeTextIndicator nodeText;

    public ViewTextIndicator(Context context, UINodeTextIndicator node) {
        super(context);
        nodeText = node;
        TextViewUtils.setTextStyle(this, node);
        TextViewUtils.setAlignedText(this, nodeText, node.buildText(), false);
    }

    @Override
    public void onLinkedPanelChanged(int _id, int panel, int createdPanelId, String parentPanelFlag) {
        if (TextViewUtils.checkLinkedPanel(nodeText.link, _id, parentPanelFlag)) {
            nodeText.current = panel;
            TextViewUtils.setAlignedText(this, nodeText, nodeText.buildText(), false);
            invalidate();
        }
    }
}
