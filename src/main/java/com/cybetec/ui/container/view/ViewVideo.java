/*
 * Base for video hosts: subclasses supply playVideo, and startVideo first makes sure the node has
 * a URI. With a URI it plays at once; otherwise the node's plugin is asked for the remote video,
 * and either the returned URL is stored and startVideo runs again, or a fetch request runs behind
 * a waiting dialog and startVideo is retried when the fetch reports an update. Gaining focus with
 * run set triggers autoplay, which prefers the node's click node over starting directly.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.net.Uri;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.TaskRunMode;

public abstract class ViewVideo extends FrameLayout implements ILifeCycle, IFocus {
	private UIContainerView mParent;
	public UINodeVideo nodeMedia;

	public ViewVideo(Context context, UIContainerView parent, UINodeVideo node) {
		super(context);
		mParent = parent;
		nodeMedia = node;
	}

	protected abstract void playVideo();

	public void startVideo() {
		if (nodeMedia.uri != null) {
			playVideo();
		} else if (nodeMedia.plugIn != null && nodeMedia.remoteId != null) {
			GMPlugIn.RemoteVideoResult videoUri = nodeMedia.plugIn.getRemoteVideoArticles(nodeMedia.articleId, nodeMedia.remoteId);
			if (videoUri.url != null) {
				// Storing the URI on the node means the recursive call, and any later one, plays
				// directly without asking the plugin again.
				nodeMedia.uri = Uri.parse(videoUri.url);
				startVideo();
			} else if (videoUri.fetchRequest != null) {
				NewManager.getInstance().showWaitingDialog(TaskRunMode.DIM);
				ExternalManagers.fetchData(videoUri.fetchRequest, new FetchListener() {
					@Override
					public void onFetchFinished(FetchResult result) {
						NewManager.getInstance().closeWaitingDialog();
						// The dialog closes whatever the result; without an update nothing is
						// played.
						if (result.update) {
							startVideo();
						}
					}
				});
			}
		}
	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public void onFocusObtained(boolean run, boolean tvAppAlignFocus) {
		if (run) {
			autoPlay();
		}
	}

	private void autoPlay() {
		if (nodeMedia.autoPlay) {
			// A click node is handled by the parent as if touched, so its actions replace the
			// direct start.
			if (nodeMedia.clickNode != null) {
				mParent.handleTouchNode(nodeMedia.clickNode);
			} else {
				startVideo();
			}
		}
	}

	@Override
	public void onDelete() {

	}
}
