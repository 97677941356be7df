/*
 * Video node that carries the source, playback flags, an optional click node, a plug-in and an
 * article id as public fields; the constructor only passes its arguments on, so these fields start
 * at null or false.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;
import android.net.Uri;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.plugin.GMPlugIn;

public class UINodeVideo extends UINodeView {
	
	public Uri uri;
	public String remoteId;
	
	public boolean autoPlay;
	public boolean insidePage;
	public boolean external;
	public String vast;
	public TouchNode clickNode;
	
	public GMPlugIn plugIn;
	public String articleId; 
	
	public UINodeVideo( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
		
	}
}
