/*
 * Slider node that copies these values from an article: the thumb and progress pictures, two
 * colors, a plug-in with its parameter, the click analytics event, the slider type and the
 * article's id. Later code can then work with the slider without going back to the article.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.ScreenPicture;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.plugin.GMPlugIn;

public class UINodeSlider extends UINodeView {
	
	public ScreenPicture thumbPicture;
	public ScreenPicture progressPicture;
	public int bgColor;
	public int progressColor;
	public GMPlugIn plugIn;
	public String plugInParameter;
	public int sliderType;
	public AnalyticsEventInfo event;
	/**
	 * Holds the id as read during initialisation; later changes to the article's id are not
	 * reflected here.
	 */
	public String articleId;
	
	public UINodeSlider( Rect screenRect, UINodeContainer parent, int pageNummber, BasePanel panel) {
		super( screenRect, parent, pageNummber, panel);
	}

	@Override
	protected void initFromArticle( Article article) {
		super.initFromArticle( article);
		thumbPicture = article.b.screenPicture;
		progressPicture = article.b.focusedScreenPicture;
		bgColor = article.m.focusedColor;
		progressColor = article.m.backgroundColor;
		plugIn = article.m.plugIn;
		plugInParameter = article.m.plugInParameter; 
		event = article.m.analyticsClick;
		sliderType = article.m.sliderType;
		articleId = article.id;
	}
}
