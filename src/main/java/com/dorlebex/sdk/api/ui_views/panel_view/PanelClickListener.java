/*
 * Reacts to a panel click by telling the panel's listener, if any, then animating the clicked
 * view.
 */
package com.dorlebex.sdk.api.ui_views.panel_view;

import android.view.View;

import com.dorlebex.sdk.api.general.animations.AnimationUtils2;

class PanelClickListener implements View.OnClickListener {

	final PanelView2 panelView;

	PanelClickListener(PanelView2 view) {
		this.panelView = view;
	}

	@Override
	public void onClick(final View view) {

		if (panelView.listener != null) {
			panelView.listener.onTap();
		}

		// Only exactly 1 enables animation; other values skip it.
		if (panelView.animationEnabled == 1) {
			AnimationUtils2.animateClick(view, panelView.panelType, new AnimationEndListener(this));
		}
	}
}
