/*
 * Abstract RelativeLayout base for content panels: it forwards the three standard view
 * constructors to the superclass and declares the callback through which a panel reports a tapped
 * item with its position.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.dorlebex.sdk.api.structure.AdItem;

public abstract class AbstractContentPanel extends RelativeLayout {

    public AbstractContentPanel(Context context) {
        super(context);
    }

    public AbstractContentPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbstractContentPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public interface ContentItemClickListener {

        void onItemClick(AdItem item, int position);
    }
}
