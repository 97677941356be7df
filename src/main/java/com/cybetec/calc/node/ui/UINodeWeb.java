/*
 * Web node that keeps URL, zoom, color, browser and video settings; initialisation from an article
 * fills only the color, the external-browser value and the resize flag.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;

public class UINodeWeb extends UINodeView {
	
	/**
	 * Video handling codes numbered 0 to 4; this class only declares them.
	 */
	public static final int VIDEO_INSIDE = 0;
	public static final int VIDEO_INSIDE_AUTOPLAY = 1;
	public static final int VIDEO_OPEN_INTERNAL = 2;
	public static final int VIDEO_OPEN_EXTERNAL = 3;
	public static final int VIDEO_OPEN_FS = 4;
	
	public String url;
	public float textZoom = 1;
	public int color;
	public int externalBrowser;
	public int videoMode;
	public boolean isVideo;
	public boolean sport1Page;
	public boolean resizeByData; 
	
	public UINodeWeb( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}
	
	@Override
	protected void initFromArticle( Article article) {
		super.initFromArticle( article);
		color = article.m.backgroundColor;
		externalBrowser = article.m.externalBrowser;
		// True only when the article's resize type is exactly 1; any other value leaves it false.
		resizeByData = article.m.resizeType == 1;
	}
}
