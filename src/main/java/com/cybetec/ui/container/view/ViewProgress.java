/*
 * Builds a horizontal progress bar with a range of 0 to 100 that starts empty. Its progress moves
 * only through the visibility controller's download-progress callback, so a node whose visibleFlag
 * is not positive never gets a controller and its bar stays at 0.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.widget.ProgressBar;

import com.cybetec.calc.node.ui.UINode;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;

public class ViewProgress extends ProgressBar implements ILifeCycle
{
	VisibilityControllerView visibilityController;

	public ViewProgress(Context context, UINode node)
	{
		super(context, null, android.R.attr.progressBarStyleHorizontal);

		this.setMax(100);
		this.setProgress(0);

        if (node.visibleFlag > 0)
            this.visibilityController = new VisibilityControllerView(this, node) {
                @Override
                public void onDownloadProgressChanged(final int progress) {
                    // Posting makes setProgress run on the view's message queue, whatever thread
                    // delivered the callback.
                    ViewProgress.this.post(new Runnable() {
                        public void run() {
                            ViewProgress.this.setProgress(progress);
                        }});
                }
            };
	}

	@Override
	public void onResume() { }

	@Override
	public void onPause() { }

	@Override
	public void onDelete()
	{
		if(visibilityController != null) {
			visibilityController.destroy();
		}
	}
}
