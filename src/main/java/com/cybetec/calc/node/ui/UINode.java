/*
 * Describes a node in a tree of UI nodes built from a template panel or article. Each node stores
 * its rectangle, its parent container and its depth in the tree. The constructor calls the
 * overridable init, which sends article-based nodes to initFromArticle and all other panels to
 * initFromPanel. Subclasses extend those hooks to copy their own settings. inFocus then combines
 * the copied static and dynamic focus settings.
 */
package com.cybetec.calc.node.ui;

import android.graphics.Rect;

import com.cybetec.calc.DynamicFocus;
import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.ExternalVisibility;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.ui.SimplePageContainer;

public class UINode extends ExternalVisibility {
	public Rect rect;
	public UINodeContainer parentNode;
	public DynamicFocus dynamicFocus;
	public String articleId;
	public boolean clearOnUpload;
	public boolean clearOnPageOpen;
	public String validMask;
	public boolean haveFocusState;
	public boolean currentFocus;
	public boolean inStaticFocus;
	public GMPlugIn plugIn;
	public PanelLink link;
	public int deep;
	
	/**
	 * init runs inside this constructor, before any subclass field initializers or subclass
	 * constructor bodies. A subclass field with an initializer is reset after init, and values a
	 * subclass constructor assigns are not yet set during init. With a null base, nothing is
	 * copied and every field keeps its default.
	 */
	public UINode(Rect rect, UINodeContainer parentNode, int deep, BasePanel base){
		this.rect = rect;
		this.parentNode = parentNode;
		this.deep = deep;
		if (base != null)
			init(base);
	}
	
	public void setPanelLink(PanelLink link) {
		this.link = link;
	}
	
	protected void init(BasePanel base) {
		// regularVisibility is copied for both kinds of base before dispatching.
		regularVisibility = base.m.regularVisibility;
		// Any base that is not an Article is cast to Panel, so any other BasePanel subtype would
		// throw here.
		if (base instanceof Article)
			initFromArticle((Article)base);
		else
			initFromPanel((Panel) base);
	}
	
	protected void initFromArticle(Article article) {
		articleId = article.id;
		inStaticFocus = article.b.inStaticFocus;
		dynamicFocus = article.b.inDynamicFocus;
		clearOnUpload = article.m.clearOnUpload;
		clearOnPageOpen = article.m.clearOnPageOpen;
		validMask = article.m.validMask;
		plugIn = article.m.plugIn;
	}
	
	protected void initFromPanel(Panel base) {
		// Only the article id is copied for panels, so inStaticFocus stays false and dynamicFocus
		// stays null. As a result, inFocus always returns false for a panel-based node.
		this.articleId = base.b.baseArticleId;
	}
	
	/**
	 * Static focus wins outright. Otherwise the node is in focus only when a dynamic focus exists
	 * and reports focus for this container. For example, inStaticFocus false with dynamicFocus
	 * null gives false.
	 */
	public boolean inFocus(SimplePageContainer simplePageContainer) {
		if (!inStaticFocus) {
			if (dynamicFocus == null || !dynamicFocus.inFocus(simplePageContainer))
				return false;
		}
		return true;
	}
}
