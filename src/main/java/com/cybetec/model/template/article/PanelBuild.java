/*
 * Per-build panel state; the copy constructor carries over the overflow sizes and start scroll,
 * while baseArticleId, externalCollection and isDynamicShowHidePanel start at their defaults.
 */
package com.cybetec.model.template.article;

public class PanelBuild extends BasePanelBuild {
	public String baseArticleId;
	public int overHeight;
	public int overWidth;
	public int startScroll;
	public String externalCollection;
	public boolean isDynamicShowHidePanel;
	
	PanelBuild(PanelModel model) {
		super(model);
	}
	
	PanelBuild(PanelBuild copy) {
	    super(copy);
		overHeight = copy.overHeight;
		overWidth = copy.overWidth;
		startScroll = copy.startScroll;
	}
	
}
