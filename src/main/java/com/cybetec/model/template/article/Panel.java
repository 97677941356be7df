/*
 * A panel node in the template tree, backed by a PanelModel and a PanelBuild that the BasePanel
 * factory hooks create. createFromXml builds the panel from the current element, then reads its
 * child elements recursively: "P" elements become nested panels and any other element becomes an
 * article, each given the zoom this panel decides. The constants encode the integer values parsed
 * from attributes for scrollbar modes, paging styles, panel types, scroll types and zoom anchor
 * positions.
 */
package com.cybetec.model.template.article;

import com.cybetec.model.template.page.Page;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Panel extends BasePanel<PanelModel, PanelBuild> {
	/**
	 * Values of PanelModel.scrollbarMode; an XML value of 0 makes the model choose one of the
	 * first two.
	 */
	public static final int SCROLLBAR_HIDE = 1;
	public static final int SCROLLBAR_AUTO_HIDE = 2;
	public static final int SCROLLBAR_SHOW_ALWAYS = 3;

	/**
	 * Compared with the model's pagingStyle, as in duplicateBySize.
	 */
	public static final int PS_FIXED = 0;
	public static final int PS_DUPLICATE = 1;
	public static final int PS_FITS = 2;
	public static final int PS_DYNAMIC = 3;
	
	/**
	 * Values of the model's panelType.
	 */
	public static final int PT_STANDART = 0;
	public static final int PT_HOR = 1;
	public static final int PT_VERT = 2;
	public static final int PT_FLIP_VERT = 3;
	public static final int PT_MAP = 4;
	public static final int PT_FRAME = 5;
	
	/**
	 * Values of the panel's and model's scrollType.
	 */
	public static final int ST_CONT = 0;
	public static final int ST_PAGE = 1;
	public static final int ST_FIXPAGE = 2;
	public static final int ST_CONTPAGE = 3;
	public static final int ST_CAROUSEL = 4;
	public static final int ST_CYCLCAROUSEL = 5;
	public static final int ST_DISCO = 6;
	public static final int ST_CYCLPAGE = 7;
	public static final int ST_CENTERPAGE = 8;
	public static final int ST_ZOOMPANEL = 9;
	public static final int ST_SLIDEPAGE = 10;
	public static final int ST_CENTERFOCUS = 11;
	
	/**
	 * Nine anchor points in row order for zoomedAlignment: top row 0 to 2, middle 3 to 5, bottom 6
	 * to 8.
	 */
	public static final int ZOOM_TOP_LEFT = 0;
	public static final int ZOOM_TOP_CENTER = 1;
	public static final int ZOOM_TOP_RIGHT = 2;
	public static final int ZOOM_MIDDLE_LEFT = 3;
	public static final int ZOOM_MIDDLE_CENTER = 4;
	public static final int ZOOM_MIDDLE_RIGHT = 5;
	public static final int ZOOM_BOTTOM_LEFT = 6;
	public static final int ZOOM_BOTTOM_CENTER = 7;
	public static final int ZOOM_BOTTOM_RIGHT = 8;
	
	protected Panel(XmlPullParser parser, BasePanel parentPanel, Page parentPage, float outsideZoom) throws XmlPullParserException, IOException {
		super(parser, parentPanel, parentPage, outsideZoom);
		// Only panels with an ID are registered as hidden on the page; panels with PANEL_ID_NULL
		// are skipped.
		if (m.visible == 0 && m.id != PanelModel.PANEL_ID_NULL) {
			parentPage.model.hiddenPanels.hide(m.id, null, null);
		}
	}

	/**
	 * Reachable only through createMainComboboxPanel.
	 */
	private Panel(Article model, Page page) {
		super(model, page);
	}
	
	protected Panel(Panel copy) {
		super(copy);
	}
	
	@Override
	public BasePanel makeCopy() {
		return new Panel(this);
	}
	
	@Override
	protected PanelModel createModel(XmlPullParser parser, BasePanel parentPanel,  Page parentPage, float outsideZoom) {
		return new PanelModel(parser, parentPanel, parentPage, outsideZoom);
	}
	
	@Override
	protected PanelModel createModel(Article model, Page page) {
		return new PanelModel(model, page);
	}
	
	@Override
	protected PanelBuild createBuild(PanelBuild parameters) {
		return new PanelBuild(parameters);
	}
	
	@Override
	protected PanelBuild createBuild(PanelModel model) {
		return new PanelBuild(model);
	}
	
	@Override
	public String getArticleId() {
		return b.baseArticleId;
	}
	
	public boolean isScrollContainer() {
		// Reads the panel's own scrollType field rather than the model's.
		return this.scrollType == ST_CONT;
	}
	
	public int getPagePanelPlayTime() {
	    int result = 0;
	    int type = this.scrollType;
	    // Only paging scroll types report the model's play time; every other type returns 0.
	    if (type == ST_PAGE || type == ST_FIXPAGE
	        	|| type == ST_CYCLPAGE || type == ST_CENTERPAGE || type == ST_SLIDEPAGE) {
	    		result = m.playTime;
	    	}
	    
	    return result;
	}
	
	public String getParentArticleId(String defaultId) {
		String id = null;
		BasePanel panel = parent;
		// Walks up the parent chain to the nearest Article and uses its id; defaultId is returned
		// when no ancestor is an Article.
		while (panel != null) {
			if (panel instanceof Article) {
				Article article = (Article) panel;
				id = article.id;
				break;
			}
			panel = panel.parent;
		}
		
		return id != null ? id : defaultId;
	}
	
	public int getZoom() {
		// Example: min and max both 150 on a zoom panel give 150; min 100 and max 200, or any
		// other scroll type, give 100.
		return scrollType == ST_ZOOMPANEL && m.minZoom == m.maxZoom && m.minZoom > 100 ? m.minZoom : 100;
	}
	
	public boolean duplicateBySize() {
		// Sized duplication applies for the fits paging style or a duplicate limit of -1.
		return m.pagingStyle == PS_FITS || m.duplicateLimit == -1;
	}
	
	public static Panel createMainComboboxPanel(Article model, Page parentPage) {
		return new Panel(model, parentPage);
	}
	
	public static Panel createFromXml(XmlPullParser parser, BasePanel parentPanel, Page parentPage, float outsideZoom) throws XmlPullParserException, IOException {
	    Panel result = new Panel(parser, parentPanel, parentPage, outsideZoom);
	    // A fixed zoom above 100 replaces the inherited zoom for children rather than multiplying
	    // it: getZoom 150 passes 1.5.
	    float zoom = outsideZoom;
	    if (result.getZoom() > 100) {
	    	zoom = result.getZoom() / 100.0f;
	    }
	    
	    // Loops until this element's end tag; each recursive call consumes its child's end tag, so
	    // nextTag resumes after that child.
	    int eventType = parser.nextTag();
	    while(eventType != XmlPullParser.END_TAG) {
	    	if (eventType == XmlPullParser.START_TAG) {
		    	BasePanel newModel = "P".equals(parser.getName()) ? Panel.createFromXml(parser, result, parentPage, zoom) : Article.createFromXml(parser, result, parentPage, zoom);
		    	result.items.add(newModel);
	    	}
		    eventType = parser.nextTag();
	    }

	    // Runs after all children have been added, and itemsCount then matches items.
	    result.setVisibilityToChilds();
	    result.itemsCount = result.items.size();
	    
	    return result;
    }
	
}
