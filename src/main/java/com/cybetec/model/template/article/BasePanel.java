/*
 * Represents one node of a page template tree: a parsed model m, a per-instance build b, child
 * nodes in items and a back link in parent. A node is made in one of three ways: from XML through
 * the abstract createModel/createBuild hooks, as a wrapper around a single Article, or as a copy.
 * A copy shares m, gets its own b and deep-copies the children through makeCopy. Most public
 * methods recurse: setters push a value down the subtree, often acting only on Article nodes and
 * sometimes stopping at certain data types, while finders search down in pre-order or walk up the
 * parent chain.
 */
package com.cybetec.model.template.article;

import com.cybetec.calc.DynamicFocus;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.page.Page;
import com.cybetec.plugin.GMPlugIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class BasePanel<M extends BasePanelModel, B extends BasePanelBuild> {
	/**
	 * Bit flags, so several can be combined in one int.
	 */
	public static final int VISIBLE_FIRST_PAGE = 0x01;
	public static final int VISIBLE_MIDDLE_PAGE = 0x02;
	public static final int VISIBLE_LAST_PAGE = 0x04;
	public static final int VISIBLE_LOGGED_IN_PORTAL = 0x20;
	public static final int VISIBLE_NEW_EDITION_EXISTS = 0x10;
	public static final int VISIBLE_DOWNLOAD_IN_PROGRESS = 0x08;
	public static final int VISIBLE_LOGGED_IN_FB = 0x800;

	/**
	 * One bit per screen rotation; they can be combined.
	 */
	public static final int DISPLAY_0 = 0x01;
	public static final int DISPLAY_90 = 0x02;
	public static final int DISPLAY_180 = 0x04;
	public static final int DISPLAY_270 = 0x08;

	public static final int CUSTOM_VISIBILITY = 0x80000;

	/**
	 * Values 0x01 to 0x0A are separate codes whose bits overlap (3 equals 1|2), while 0x40 and
	 * above are single bits; setVisibilityToChilds relies on this split at 7.
	 */
	public static final int HIDE_IF_NO_DATA = 0x01;
	public static final int HIDE_IF_DATA_PRESENT = 0x02;
	public static final int SHOW_EVEN_IF_SECURED = 0x03;
	public static final int SHOW_IF_HAS_MORE_ARTICLES = 0x06;
	public static final int HIDE_IF_IN_CART = 0x08;
	public static final int SHOW_IF_IN_CART = 0x07;
	public static final int HIDE_IF_HAS_MORE_ARTICLES = 0x05;
	public static final int HIDE_ANDROID = 0x80;
	public static final int ONE_PAGE_EXISTS = 0x1000;
	public static final int DOWNLOADS_EMPTY = 0x2000;
	public static final int CONNECTION_IS_OFFLINE = 0x4000;
	public static final int AD_IS_AVAILABLE = 0x8000;
	public static final int BEACON_AVAILABLE = 0x10000;
	public static final int SHOW_IN_DRAFT_TEMPLATE = 0x20000;
	// visibility for custom country template
	public static final int SHOW_IN_COUNTRY = 0x09; 
	public static final int SHOW_OUT_COUNTRY = 0x0A;
	
	public static final String TAG_PANEL = "P";
	public static final String TAG_ARTICLE = "A";

	public static final int ALIGN_TYPE_NORMAL = 0;
	public static final int ALIGN_TYPE_FLOATING = 1;
	public static final int ALIGN_TYPE_AUTO_HIDE = 2;
	public static final int ALIGN_TYPE_SNAP = 3;

	public static final int ALIGN_TOP = 0;
	public static final int ALIGN_BOTTOM = 1;
	public static final int ALIGN_LEFT = 2;
	public static final int ALIGN_RIGHT = 3;
	public static final int ALIGN_ALL = 4;
	public static final int ALIGN_CENTER_VERTICAL = 5;
	public static final int ALIGN_CENTER_HORIZONTAL = 6;
	public static final int ALIGN_CENTER = 7;

	public static final int RESIZE_TYPE_FIXED = 0;
	public static final int RESIZE_TYPE_DATA = 1;
	public static final int RESIZE_TYPE_PARENT = 2;
	public static final int RESIZE_TYPE_PROPORTIONALLY = 3;
	public static final int RESIZE_TYPE_MAX = 4;

	public static final int PIC_FIT_WIDTH = 0;
	public static final int PIC_STRETCH = 1;
	public static final int PIC_CROP = 2;
	public static final int PIC_FIT_TOP_LEFT = 3;
	public static final int PIC_FIT_BOTTOM_RIGHT = 4;
	public static final int PIC_TOP_LEFT = 5;
	public static final int PIC_MIDDLE_LEFT = 6;
	public static final int PIC_BOTTOM_LEFT = 7;
	public static final int PIC_TOP_CENTER = 8;
	public static final int PIC_MIDDLE_CENTER = 9;
	public static final int PIC_BOTTOM_CENTER = 10;
	public static final int PIC_TOP_RIGHT = 11;
	public static final int PIC_MIDDLE_RIGHT = 12;
	public static final int PIC_BOTTOM_RIGHT = 13;
	public static final int PIC_FIT_PROPORTIONAL = 14;
	public static final int PIC_RESPONSIVE = 15;

	public static final int SHOW_ONLY_IF_SECURED = 0x04;

	public static final int SHOW_ALWAYS = 0; /* panel should never be hidden */

	public static final int FAVOURITES_EMPTY = 0x0400;

	public static final int SEARCH_EMPTY = 0x0200;

	public static final int CART_EMPTY = 0x0100;

	public static final int HIDE_IOS = 0x0040;

	/**
	 * Shared by reference with every copy made by the copy constructor, so mutating it, as
	 * setVisibilityToChilds does, affects the original and all copies.
	 */
	public final M m;
	/**
	 * Per-instance state; each copy gets its own through createBuild.
	 */
	public final B b;
	public List<BasePanel> items = new ArrayList<BasePanel>();
	public BasePanel<?, ?> parent;
	public Page page;
	/**
	 * These start as the model's values but live on the node, so a node can change them without
	 * touching the shared model.
	 */
	public int align;
	public int panelType;
	public int scrollType;
	public int link;
	public List<FieldBase> userFields;
	/**
	 * Number of direct children recorded at construction; later changes to items do not update it.
	 */
	public int itemsCount;

	/**
	 * Called from the BasePanel constructor before subclass field initializers run, so
	 * implementations cannot rely on subclass instance fields.
	 */
	protected abstract M createModel(XmlPullParser parser, BasePanel parent, Page page, float min_width);

	protected abstract M createModel(Article initialArticle, Page page);

	protected abstract B createBuild(M model);

	protected abstract B createBuild(B build);

	public abstract BasePanel makeCopy();

	public abstract String getArticleId();

	/**
	 * This constructor adds no children and does not set itemsCount.
	 */
	protected BasePanel(XmlPullParser xmlParser, BasePanel parent, Page page, float minWidth) throws XmlPullParserException, IOException {
		this.parent = parent;
		this.page = page;
		this.m = createModel(xmlParser, parent, page, minWidth);
		this.b = createBuild(m);

		// A tagType 4 node with RESIZE_TYPE_DATA, or a tagId 19 node, raises a flag on the page
		// model as it is parsed.
		if (m.tagType == 4 && m.resizeType == RESIZE_TYPE_DATA) {
			page.m.hasBigHTML = true;
		}

		if (m.tagId == 19) {
			page.m.isHasRemoteVideo = true;
		}

		this.align = m.align;

		panelType = m.panelType;
		scrollType = m.scrollType;
		link = m.link;
		userFields = m.userFields;
	}

	/**
	 * Wraps one article: parent stays null, link is -1, and the article becomes the only child so
	 * the visibility flags can be pushed to it; itemsCount ends at 1.
	 */
	protected BasePanel(Article initialArticle, Page page) {
		this.page = page;
		this.m = createModel(initialArticle, page);
		this.b = createBuild(m);

		panelType = m.panelType;
		scrollType = m.scrollType;
		align = m.align;
		link = -1;

		items.add(initialArticle);

		setVisibilityToChilds();

		itemsCount = items.size();
	}

	protected BasePanel(BasePanel<M, B> panel) {
		this.parent = panel.parent;
		this.page = panel.page;
		this.m = panel.m; //todo maybe copy model?
		this.b = createBuild(panel.b);

		align = panel.align;
		panelType = panel.panelType;
		scrollType = panel.scrollType;
		link = panel.link;

		// The list is new, but it holds the same FieldBase objects.
		if (panel.userFields != null)
			this.userFields = new LinkedList<>(panel.userFields);

		// Each child copies itself through makeCopy and is re-parented to this copy, so the
		// original tree is left unchanged.
		for (BasePanel item : panel.items) {
			BasePanel items = item.makeCopy();
			items.parent = this;
			this.items.add(items);
		}
		itemsCount = panel.items.size();
	}

	public void updateArticleId() {
		if (this instanceof Article)
			((Article) this).checkArticleId();

		for (BasePanel item : items)
			item.updateArticleId();
	}

	/**
	 * Checks this node and then its ancestors only; siblings and descendants are not searched.
	 */
	public Panel findPanelUp(int panelId) {
		if (this instanceof Panel && ((Panel) this).m.id == panelId)
			return (Panel) this;
		if (parent != null)
			return parent.findPanelUp(panelId);
		return null;
	}

	/**
	 * Checks this node, each sibling's subtree, and then repeats from the parent. Starting at C
	 * under B under A, it visits C, B's other subtrees, B, then A's other subtrees and A. The
	 * starting node's own descendants are never searched.
	 */
	public Panel findPanelUpWidely(int panelId) {
		if (this instanceof Panel && ((Panel) this).m.id == panelId)
			return (Panel) this;
		if (parent != null) {
			for (BasePanel item : parent.items) {
				if (item == this)
					continue;
				Panel res = item.findPanelDown(panelId);
				if (res != null)
					return res;
			}

			return parent.findPanelUpWidely(panelId);
		}
		return null;
	}

	/**
	 * Pre-order depth-first search that returns the first match.
	 */
	public Panel findPanelDown(int panel_id) {
		if (this instanceof Panel && ((Panel) this).m.id == panel_id)
			return (Panel) this;
		for (BasePanel item : items) {
			Panel res = item.findPanelDown(panel_id);
			if (res != null)
				return res;
		}
		return null;
	}

	/**
	 * Requires a Panel on the path to the root; without one, parent eventually is null and the
	 * call throws NullPointerException.
	 */
	public Panel getParentPanel() {
		return this instanceof Panel ? (Panel) this : parent.getParentPanel();
	}

	/**
	 * An Article with dataType 3 or 10 ends the recursion, so its subtree is skipped. An Article
	 * that already has collections keeps them, but its children are still visited.
	 */
	protected void setCollections(List<String> collectionNames) {
		if (this instanceof Article) {
			Article article = (Article) this;
			if (article.dataType == 3 || article.dataType == 10)
				return;
			if (article.collections.size() == 0)
				article.collections.addAll(collectionNames);
		}

		for (BasePanel item : items)
			item.setCollections(collectionNames);
	}

	/**
	 * An Article with dataType 3 blocks itself and its subtree; every other node, Panels included,
	 * takes the value.
	 */
	public void setBaseCollection(String baseCollection) {
		if (this instanceof Article && ((Article) this).dataType == 3) {
			return;
		}

		b.baseCollection = baseCollection;
		for (BasePanel item : items)
			item.setBaseCollection(baseCollection);
	}

	public void updatePage(Page page) {
		this.page = page;
		for (BasePanel item : items)
			item.updatePage(this.page);
	}

	/**
	 * Recurses only into Article children, so Panel children and their subtrees keep their old
	 * sku.
	 */
	public void setSku(String sku) {
		b.sku = sku;

		for (BasePanel item : items) {
			if (item instanceof Article)
				item.setSku(sku);
		}
	}

	/**
	 * Only tagType 4 articles, or tagType 2 articles with PLAY_FOREGROUND, take the url as their
	 * text and get isBrowser set; the walk still visits the whole subtree.
	 */
	public void setUrl(String url) {
		if (this instanceof Article) {
			Article article = (Article) this;
			boolean playForegroundIOSVideo = article.tagType == 2 && article.m.command == Command.PLAY_FOREGROUND;
			if (article.tagType == 4 || playForegroundIOSVideo) {
				article.b.text = url;
				article.b.isBrowser = true;
			}
		}

		for (BasePanel item : items)
			item.setUrl(url);
	}

	/**
	 * Panels only pass the value down; only Articles store it.
	 */
	public void updateStaticFocus(boolean focus) {
		if (this instanceof Article)
			((Article) this).b.inStaticFocus = focus;

		for (BasePanel item : items)
			item.updateStaticFocus(focus);
	}

	public void updateDynamicFocus(DynamicFocus dynamicFocus) {
		if (this instanceof Article)
			((Article) this).b.inDynamicFocus = dynamicFocus;

		for (BasePanel item : items)
			item.updateDynamicFocus(dynamicFocus);
	}

	public boolean isVertical() {
		return align == ALIGN_TOP || align == ALIGN_BOTTOM || align == ALIGN_CENTER_VERTICAL || align == ALIGN_CENTER;
	}

	public boolean isHorizontal() {
		return align == ALIGN_LEFT || align == ALIGN_RIGHT || align == ALIGN_CENTER_HORIZONTAL || align == ALIGN_CENTER;
	}

	/**
	 * True for the three centred alignments (values 5 to 7) or for a floating or auto-hide align
	 * type.
	 */
	public boolean isFloating() { //todo rename to isFullPanelDisplaying?
		return align >= ALIGN_CENTER_VERTICAL || m.alignType == ALIGN_TYPE_FLOATING || m.alignType == ALIGN_TYPE_AUTO_HIDE;
	}

	public void setVisibilityToChilds() {
		if (hasVisibilityFlag())
			setVisibilityToChilds(m.visible);
	}

	/**
	 * Visible values 0 and 7 count as no flag unless an inspection field is set.
	 */
	public boolean hasVisibilityFlag() {
		return m.visible != SHOW_ALWAYS && m.visible != 7 || m.inspectionField != null;
	}

	// values below 7 replace the child's visibility, larger ones are combined as flags
	private void setVisibilityToChilds(int visible) {
		for (BasePanel item : items) {
			// Skips any child that has its own flag above 7 or an inspection field. Later
			// siblings are still processed.
			if (item.m.visible > 7 || item.m.inspectionField != null)
				continue;

			// A parent value of 3 turns a child's 0 into 3; a parent value of 0x1000 turns a
			// child's 1 into 0x1001.
			if (visible < 7)
				item.m.visible = visible;
			else
				item.m.visible |= visible;

			item.m.regularVisibility = this.m.regularVisibility;
			// Recursion passes on the original value, not the child's combined one, and skipped
			// children keep their subtrees untouched.
			item.setVisibilityToChilds(visible);
		}
	}

	/**
	 * True if any node in this subtree, this one included, is an Article with tagId 13.
	 */
	public boolean hasCreditArticle() {
		if (this instanceof Article) {
			if (((Article) this).m.tagId == 13)
				return true;
		}

		for (BasePanel item : items) {
			if (item.hasCreditArticle())
				return true;
		}

		return false;
	}

	/**
	 * Returns the nearest single user field, starting with this node and walking up.
	 */
	public FieldBase getUserField() {
		if (this instanceof Article && ((Article) this).m.singleUserField != null)
			return ((Article) this).m.singleUserField;
		if (parent != null)
			return parent.getUserField();
		return null;
	}

	/**
	 * Returns the first Panel in pre-order with a non-zero pagingStyle.
	 */
	public Panel findDupPanel() {
		if (this instanceof Panel && ((Panel) this).m.pagingStyle != 0)
			return (Panel) this;

		for (BasePanel basePanel : items) {
			Panel result = basePanel.findDupPanel();
			if (result != null)
				return result;
		}
		return null;
	}

	public Article findCommandArticle(Command aCommand) {
		if (this instanceof Article) {
			if (((Article) this).m.command == aCommand)
				return (Article) this;
		}

		for (BasePanel panel : items) {
			Article article = panel.findCommandArticle(aCommand);
			if (article != null)
				return article;
		}

		return null;
	}

	/**
	 * plugIn is set by ArticleModel.parseCollections; the search walks up to the nearest Article
	 * that has one.
	 */
	public GMPlugIn findPlugin() {
		GMPlugIn plugin = this instanceof Article ? ((Article) this).m.plugIn : null;

		return plugin != null ? plugin : parent != null ? parent.findPlugin() : null;
	}

	/**
	 * Scales the model height by build width over model width: a 200×100 model laid out 400 wide
	 * gives 200. The product is truncated to an int.
	 */
	public int getProportionallyHeight() {
		return (int) (m.height * ((float) b.width / (float) m.width));
	}

	/**
	 * Starts at the parent, so this node itself is never returned; yields the nearest ancestor
	 * Article with dataType above 0.
	 */
	public String findParentDataArticleId() {
		if (parent != null) {
			if (parent instanceof Article && ((Article) parent).dataType > 0)
				return ((Article) parent).id;

			return parent.findParentDataArticleId();
		}
		return null;
	}

	/**
	 * Returns the first Article in pre-order with articleType 5.
	 */
	public Article findCommercialArticle() {
		if (this instanceof Article) {
			if (((Article) this).m.articleType == 5)
				return (Article) this;
		}

		for (BasePanel item : items) {
			Article article = item.findCommercialArticle();
			if (article != null)
				return article;
		}

		return null;
	}

	public boolean isVerticalPanel() {
		return panelType == Panel.PT_VERT || panelType == Panel.PT_FLIP_VERT;
	}

	public boolean isHorizontalPanel() {
		return panelType == Panel.PT_HOR;
	}

	/**
	 * Covers all six paged scroll types; isSmartPagePanel is this set minus the two that
	 * isCyclicPagePanel covers.
	 */
	public boolean isPageContainer() {
		return scrollType == Panel.ST_PAGE || scrollType == Panel.ST_FIXPAGE || scrollType == Panel.ST_CONTPAGE
				|| scrollType == Panel.ST_CYCLPAGE || scrollType == Panel.ST_CENTERPAGE || scrollType == Panel.ST_SLIDEPAGE;
	}

	public boolean isCarousel() {
		return scrollType == Panel.ST_CAROUSEL || scrollType == Panel.ST_CYCLCAROUSEL || scrollType == Panel.ST_DISCO
				|| scrollType == Panel.ST_CENTERFOCUS;
	}

	public boolean isSmartPagePanel() {
		return scrollType == Panel.ST_PAGE || scrollType == Panel.ST_FIXPAGE || scrollType == Panel.ST_CONTPAGE || scrollType == Panel.ST_SLIDEPAGE;
	}

	public boolean isCyclicPagePanel() {
		return scrollType == Panel.ST_CYCLPAGE || scrollType == Panel.ST_CENTERPAGE;
	}

	public boolean isContPagePanel() {
		return scrollType == Panel.ST_CONTPAGE;
	}

	/**
	 * Counts direct children only.
	 */
	public int getAlignAllChildCount() {
		int res = 0;
		for (BasePanel basePanel : items) {
			if(basePanel.align == ALIGN_ALL)
				res++;
		}
		return res;
	}
}
