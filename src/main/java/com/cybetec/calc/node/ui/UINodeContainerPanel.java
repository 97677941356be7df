/*
 * Container for a template panel that adds page id, margins, panel id, analytics events and the
 * parent's background color. init first runs the parent chain, which dispatches to the article or
 * panel hook. It then copies values that both kinds share.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.model.data.Offsets;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;

public class UINodeContainerPanel extends UINodeContainer {
	
	public int pageId;
	public Offsets margins;
	public int panelId;
	public AnalyticsEventInfo analyticsScroll;
	public AnalyticsEventInfo analyticsToEnd;
	public int parentBGColor;

	public boolean inverse;

	public UINodeContainerPanel(Rect rect, UINodeContainer parentNode, int deep, BasePanel base) {
		super(rect, parentNode, deep, base);
	}

	@Override
	protected void init(BasePanel base) {
		super.init(base);
		pageId = base.page.m.id;
		margins = base.m.margin;
		// With no parent panel, the page background is used instead. For example, a top-level
		// panel takes page.m.background.
		parentBGColor = (base.parent != null ? base.parent.m.backgroundColor : base.page.m.background);
	}
	
	protected void initFromPanel(Panel base) {
		super.initFromPanel(base);
		panelId = base.m.id;
		analyticsScroll = base.m.analyticsScroll;
		analyticsToEnd = base.m.analyticsToEnd;
	}
	
	protected void initFromArticle(Article article) {
		super.initFromArticle(article);
		// Article-based containers mark panelId with -1, which keeps them apart from panel-based
		// ones.
		panelId = -1;
	}
}
