/*
 * Adds panel-only settings to the base model, read by the XML constructor after the base
 * constructor has parsed the shared attributes. The default constructor leaves them at Java
 * defaults.
 */
package com.cybetec.model.template.article;

import com.cybetec.model.template.TickerScroll;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.page.Page;
import com.cybetec.util.parser.ParseUtils;

import org.xmlpull.v1.XmlPullParser;

public class PanelModel extends BasePanelModel {
    /**
     * Marks a panel without an ID attribute; Panel skips hidden-panel registration for it.
     */
    final static int PANEL_ID_NULL = -1;
    
    public int id;
    public boolean preloadPages;
    public int playTime;
    public int minZoom;
    public int maxZoom;
    public int defaultZoom;
    public int zoomedAlignment;

    public AnalyticsEventInfo analyticsScroll;
    public AnalyticsEventInfo analyticsToEnd;

    public boolean scrollToFocused;
    public int scrollbarMode;
    
    public TickerScroll tickerScroll;
    
	/**
	 * Panel-only fields stay at Java defaults here, so id is 0 rather than PANEL_ID_NULL.
	 */
	PanelModel(Article model, Page page) {
		super(model, page);
	}
	
	PanelModel(XmlPullParser parser, BasePanel parent, Page page, float outsideZoom) {
		super(parser, parent, page, outsideZoom);
    	
	    id = ParseUtils.parseInteger(parser, "ID", PANEL_ID_NULL);
	    // Inherits the parent model's article id; top-level panels get null.
	    articleId = parent != null ? parent.m.articleId : null;
	    
	    int made = ParseUtils.parseInteger(parser, "TO", 0);
	    // Pages are preloaded when TO is 0 or absent.
	    preloadPages = made == 0;
	    playTime = ParseUtils.parseInteger(parser, "TY", 0);
    	
	    minZoom = ParseUtils.parseInteger(parser, "TW", 100);
	    maxZoom = ParseUtils.parseInteger(parser, "TZ", 100);
	    defaultZoom = ParseUtils.parseInteger(parser, "TK", 100);
	    zoomedAlignment = ParseUtils.parseInteger(parser, "TQ", Panel.ZOOM_MIDDLE_CENTER);
	    
		analyticsScroll = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "AS", null));
		analyticsToEnd = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "AE", null));
	    
	    int choiceStyle = ParseUtils.parseInteger(parser, "TF", 0);
	    // Choice styles 0 and 1 scroll to the focused item.
	    scrollToFocused = (choiceStyle <= 1);
	    
	    scrollbarMode = ParseUtils.parseInteger(parser, "TH", 0);
	    // No explicit mode: hide for carousel-like scroll types, auto-hide otherwise
	    if (scrollbarMode == 0) {
	    	// Re-reads TS, the scroll type despite the local name: TS=4 gives SCROLLBAR_HIDE,
	    	// while TS=0 gives SCROLLBAR_AUTO_HIDE.
	    	int articleType = ParseUtils.parseInteger(parser, "TS", 0);
	    	if (articleType == Panel.ST_CYCLCAROUSEL || articleType == Panel.ST_DISCO	|| articleType == Panel.ST_CENTERFOCUS
	    	    	|| articleType == Panel.ST_CAROUSEL || articleType == Panel.ST_CENTERPAGE || articleType == Panel.ST_SLIDEPAGE) {
	    		scrollbarMode = Panel.SCROLLBAR_HIDE;
	    	} else {
	    		scrollbarMode = Panel.SCROLLBAR_AUTO_HIDE;
	    	}
	    }
	    
	    tickerScroll = TickerScroll.create(ParseUtils.parseIntegerArray(parser, "DY", ";"));
	}
	
}
