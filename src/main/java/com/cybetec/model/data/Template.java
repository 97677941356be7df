/*
 * Holds one parsed edition: its model attributes, font and ad styles, tags, pages, article data,
 * collections, currencies, search results and page combo-box state. XML is read in stages:
 * updateTemplateAttrs builds the model from the Template start tag, updateTemplateData reads
 * styles, tags and interstitials up to the Pages start tag, updateTemplatePages reads page
 * variants, and addInitData loads the first Data block. addCollectionsData and addSearchData later
 * merge more Data blocks into the same maps. Article data lives in mAllData, indexed a second time
 * by lower-cased base id, and each collection holds an ordered view over it. Most data access
 * locks on this instance, and sibling navigation follows mAllData insertion order.
 */
package com.cybetec.model.data;

import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.cybetec.BuildFlavor;
import com.cybetec.NewManager;
import com.cybetec.cart.Cart;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldTag;
import com.cybetec.model.FileUrl;
import com.cybetec.model.template.AdStyle;
import com.cybetec.model.template.FontStyle;
import com.cybetec.model.template.Interstitials;
import com.cybetec.model.template.Tag;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.Panel;
import com.cybetec.model.template.page.Page;
import com.cybetec.model.template.page.SinglePage;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.services.beacon.BeaconRegionData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.portal.PortalRights;
import com.cybetec.services.search.ServerSearch;
import com.cybetec.ui.Environment;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.thread.BackgroundThread;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Template {

	public static final int SPLASH_NONE = 0;
	public static final int SPLASH_SHADE = 1;
	public static final int SPLASH_SHOW = 2;

	public static final int LOCATION_OFF = 0;
	public static final int LOCATION_BALANCED = 1;
	public static final int LOCATION_HIGH = 2;

	public static final int LOCATION_LAUNCHED = 0;
	public static final int LOCATION_CLOSED = 1;
	public static final int LOCATION_KILLED = 2;

	public static final int ENLARGE_ONE_FINGER_DOUBLE_CLICK = 1;
	public static final int ENLARGE_ONE_FINGER_CLICK = 2;
	public static final int ENLARGE_TWO_FINGERS_CLICK = 4;

	/**
	 * isPhaseOne compares the model version with this value, so any version below 12 counts as
	 * phase one.
	 */
	public static final int VERSION_PHASE2 = 12;

	private static final String TAG_EDITION = "Template";
	private static final String TAG_FONT_STYLES = "Styles";
	private static final String TAG_AD_STYLES = "AdStyles";
	private static final String TAG_TAGS = "Tags";
	private static final String TAG_PAGES = "Pages";
	private static final String TAG_DATA = "Data";

	private static final String ARTICLE_SOUNDS = "!Sounds";
	private static final String ARTICLE_CURRENCIES = "!Currencies";
	private static final String ARTICLE_COLLECTIONS = "!Collections";
	private static final String ARTICLE_BEACONS = "!Beacons";

	/**
	 * Not read by any method here; the currency lookups use m.defaultCurrencyCode instead.
	 */
	private String defaultCurrencyCode;
	/**
	 * Keyed by the currency code in lower case; getCurrency lower-cases its argument before
	 * looking it up.
	 */
	private Map<String, Currency> mCurrenciesByCode = new HashMap<String, Currency>();
	/**
	 * Keyed by the currency article's base id, which is the same key FieldManager stores as the
	 * selected article under the currencies root.
	 */
	private Map<String, Currency> mCurrenciesById = new HashMap<String, Currency>();

	/**
	 * Set to the first style that fillFontStyles reads, and reset to null each time a Styles block
	 * is parsed.
	 */
	public FontStyle defaultFontStyle;
	private final Map<Integer, FontStyle> mFontStyles = new HashMap<Integer, FontStyle>();
	private final Map<Integer, AdStyle> mAdStyles = new HashMap<Integer, AdStyle>();
	private final Map<Integer, Tag> mTags = new HashMap<Integer, Tag>();
	/**
	 * The three id sets below are filled by fillTags from the tag type (6, 2 and 1), so they only
	 * hold ids from the most recent Tags block.
	 */
	private final Set<Integer> mListTagIds = new HashSet<Integer>();
	private final Set<Integer> mPictureTagIds = new HashSet<Integer>();
	private final Set<Integer> mVideoTagIds = new HashSet<Integer>();
	/**
	 * One SinglePage per page id, kept in the order the ids first appear in the XML; the magazine
	 * numbering methods depend on this order.
	 */
	private final List<SinglePage> mAllPages = new ArrayList<SinglePage>();
	/**
	 * Keyed by the int from getComboBoxPageId; findPageById checks this map first to decide
	 * whether an id is a combo-box page.
	 */
	private final SparseArray<Article> mComboArticles = new SparseArray<Article>();
	/**
	 * Keyed by the combo article's id, not by the int page id.
	 */
	private final Map<String, PageComboBox> mPageComboValues = new HashMap<String, PageComboBox>();
	/**
	 * Caches the page that findPageById builds for each combo-box id, so each page is built once.
	 */
	private final SparseArray<Page> mComboboxPages = new SparseArray<Page>();
	/**
	 * Insertion order matters: findNextArticleInParent and findPrevArticleInParent walk siblings
	 * in the order the articles were added. The map is wrapped as synchronized, but iteration
	 * still relies on the methods holding this instance's lock.
	 */
	private final Map<String, Data> mAllData = Collections.synchronizedMap(new LinkedHashMap<String, Data>());
	/**
	 * Lower-cased base id mapped to article id, so base-id lookups ignore case.
	 */
	private final Map<String, String> mAllArticles = new HashMap<String, String>();
	private final Map<String, DataCollection> mDataCollections = Collections.synchronizedMap(new HashMap<String, DataCollection>());
	/**
	 * Collection id mapped to a display name; the $Collection$ field reads from it.
	 */
	private final Map<String, String> mCollectionNames = new HashMap<String, String>();

	public boolean isErrorTemplate;
	public HiddenPanels hiddenPanels = new HiddenPanels();
	public TemplateModel m = new TemplateModel();
	private final Interstitials mInterstitials = new Interstitials();
	private Favorites mFavorites = new Favorites();
	/**
	 * Article ids of the current filtered or search result, in insertion order; replaced as a
	 * whole by applyComboBoxFilter.
	 */
	private final LinkedHashSet<String> mSearch = new LinkedHashSet<String>();

	/**
	 * Takes the data that ExternalManagers returns for this model, points each entry back at this
	 * template and indexes it, skipping null entries. addInitData calls it after the template's
	 * own Data block has been indexed.
	 */
	private void restoreExternalData() {
		List<Data> datas = ExternalManagers.updateEditionModel(this);
		for (Data data : datas) {
			if (data != null) {
				data.model = this;
				addDataToMap(data);
			}
		}
	}

	/**
	 * A later article with the same base id (ignoring case) replaces the earlier id in
	 * mAllArticles, while both stay in mAllData.
	 */
	private void addDataToMap(Data data) {
		mAllData.put(data.id, data);
		if (data.baseId != null) {
			mAllArticles.put(data.baseId.toLowerCase(), data.id);
		}
	}

	void removeDataFromMap(Data data) {
		mAllData.remove(data.id);
		if (data.baseId != null) {
			mAllArticles.remove(data.baseId.toLowerCase());
		}
	}

	/**
	 * An article counts as already present if either its id or its lower-cased base id is known.
	 * The parse loops use this to skip duplicates, so the first copy read is the one kept.
	 */
	private boolean containsData(Data data) {
		return (mAllData.containsKey(data.id) || ((data.baseId != null)
				&& mAllArticles.containsKey(data.baseId.toLowerCase())));
	}

	/**
	 * A null id returns null without touching the map.
	 */
	public synchronized Data getData(String articleID) {
		return articleID != null ? mAllData.get(articleID) : null;
	}

	public String getParentArticleId(String articleID) {
		String result = null;
		Data data = getData(articleID);
		if (data != null) {
			result = data.parentId;
		}
		return result;
	}

	public String getFirstCollection(String articleID) {
		String result = null;
		Data data = getData(articleID);
		if (data != null) {
			result = data.firstCollection;
		}
		return result;
	}

	/**
	 * Matches case-insensitively because both the stored keys and the argument are lower-cased.
	 */
	public synchronized String getArticleIdByBaseId(String baseID) {
		return baseID != null ? mAllArticles.get(baseID.toLowerCase()) : null;
	}

	public synchronized Data getDataByBaseId(String baseId) {
		return getData(getArticleIdByBaseId(baseId));
	}

	public synchronized String getArticleBaseId(String articleId) {
		String result = null;
		Data data = getData(articleId);
		if (data != null) {
			result = data.baseId;
		}
		return result;
	}

	/**
	 * Empties styles, tags, pages, article data, collections and currencies. Interstitials,
	 * favorites, the search set and combo-box state are left as they are.
	 */
	public synchronized void destroy() {
		mFontStyles.clear();
		mAdStyles.clear();
		mTags.clear();
		mListTagIds.clear();
		mPictureTagIds.clear();
		mVideoTagIds.clear();
		mAllData.clear();
		mDataCollections.clear();
		mAllPages.clear();
		mAllArticles.clear();

		mCurrenciesByCode.clear();
		mCurrenciesById.clear();
	}

	/**
	 * Skips events until the Template start tag, builds the model from its attributes and moves to
	 * the next tag. updateTemplateData reads m.security, so this has to run first.
	 */
	public void updateTemplateAttrs(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser == null) {
			return;
		}

		int type = parser.getEventType();
		while (!((type == XmlPullParser.START_TAG) && TAG_EDITION.equals(parser.getName()))) {
			type = parser.nextTag();
		}

		m = new TemplateModel(parser);

		parser.nextTag();
	}

	public boolean isPhaseOne() {
		return (m.version < VERSION_PHASE2);
	}

	/**
	 * Reads child blocks until the Pages start tag and leaves the parser on that tag, where
	 * updateTemplatePages can pick it up. Styles and tags are cleared first so a repeated call
	 * replaces them. The list, picture and video tag-id sets are not cleared, so they keep ids
	 * from earlier calls.
	 */
	public void updateTemplateData(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser == null) {
			return;
		}

		mFontStyles.clear();
		mAdStyles.clear();
		mTags.clear();

		int type = parser.getEventType();
		while (!(type == XmlPullParser.START_TAG && TAG_PAGES.equals(parser.getName()))) {
			if (type == XmlPullParser.START_TAG) {
				if (TAG_FONT_STYLES.equals(parser.getName())) {
					fillFontStyles(parser);
				} else if (TAG_AD_STYLES.equals(parser.getName())){
					fillAdStyles(parser);
				} else if (TAG_TAGS.equals(parser.getName())) {
					fillTags(parser);
				} else if ("Interstitials".equals(parser.getName())) {
					mInterstitials.update(parser, this);
				}
			}
			type = parser.nextTag();
		}

		// The security attribute is a semicolon-separated list. Each entry becomes one
		// SecuredItem, and the whole array is handed to Portal in a single call.
		if (m.security != null) {
			final String ss[] = m.security.split(";");
			PortalRights.SecuredItem sec[] = new PortalRights.SecuredItem[ss.length];
			for (int i = 0; i < ss.length; i++) {
				sec[i] = new PortalRights.SecuredItem(ss[i], this);
			}
			Portal.getInstance().updateSecuredData(sec);
		}
	}

	/**
	 * Expects the parser on the Styles start tag and returns at once otherwise. It steps to the
	 * first child, lets FontStyle parse each entry, and stops when it reaches the closing Styles
	 * tag. A style with a repeated id replaces the earlier one in the map, but defaultFontStyle
	 * stays the first one read.
	 */
	private void fillFontStyles(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		defaultFontStyle = null;
		if (!(type == XmlPullParser.START_TAG && TAG_FONT_STYLES.equals(parser.getName()))) {
			return;
		}
		// Moves into the first child. On entry type is still the start-tag event, so the loop body
		// always runs at least once.
		parser.nextTag();
		while (!(type == XmlPullParser.END_TAG && TAG_FONT_STYLES.equals(parser.getName()))) {
			FontStyle fs = FontStyle.createFromXml(parser);
			if (fs != null) {
				mFontStyles.put(fs.id, fs);
				if (defaultFontStyle == null) {
					defaultFontStyle = fs;
				}
			}
			type = parser.nextTag();
		}
	}

	public FontStyle findFontStyleById(int id) {
		return mFontStyles.get(id);
	}

	/**
	 * Follows the same pattern as fillFontStyles: it starts on the AdStyles tag, lets AdStyle
	 * parse each child, and a repeated id keeps the last style read.
	 */
	private void fillAdStyles(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		if (!(type == XmlPullParser.START_TAG && TAG_AD_STYLES.equals(parser.getName()))) {
			return;
		}
		parser.nextTag();
		while (!(type == XmlPullParser.END_TAG && TAG_AD_STYLES.equals(parser.getName()))) {
			AdStyle as = AdStyle.createFromXml(parser);
			if (as != null) {
				mAdStyles.put(as.id, as);
			}
			type = parser.nextTag();
		}
	}

	public AdStyle findAdStyleById(int id) {
		return mAdStyles.get(id);
	}

	public Interstitials getInterstitials() {
		return mInterstitials;
	}

	/**
	 * Besides indexing each tag by id, it files the id by tag type into the list, video or picture
	 * sets and registers the tag with FieldManager so it can be used as a field.
	 */
	private void fillTags(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		if (!(type == XmlPullParser.START_TAG && TAG_TAGS.equals(parser.getName()))) {
			return;
		}
		parser.nextTag();
		while (!(type == XmlPullParser.END_TAG && TAG_TAGS.equals(parser.getName()))) {
			Tag tag = Tag.createFromXml(parser);
			if (tag != null) {
				mTags.put(tag.id, tag);
				if (tag.type == 6) {
					mListTagIds.add(tag.id);
				} else if (tag.type == 2) {
					mVideoTagIds.add(tag.id);
				} else if (tag.type == 1) {
					mPictureTagIds.add(tag.id);
				}
				FieldManager.getInstance().addTagField(tag);
			}
			type = parser.nextTag();
		}
	}

	public Tag findTagById(int id) {
		return mTags.get(id);
	}

	public boolean isListTagId(int id) {
		return mListTagIds.contains(id);
	}

	public boolean isVideoTagId(int id) {
		return mVideoTagIds.contains(id);
	}

	/**
	 * Linear scan that returns the first tag whose name matches exactly, with case significant.
	 * Used to resolve the tag name in a $Base:Tag$ placeholder.
	 */
	private Tag findTagByName(String name) {
		for (Tag tag : mTags.values()) {
			if (tag.name.equals(name)) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Clears the page list and then scans until the closing Template tag, parsing every Pages
	 * block it meets. A second Pages block adds to the pages from the first.
	 */
	public void updateTemplatePages(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser == null) {
			return;
		}

		mAllPages.clear();

		int type = parser.getEventType();
		while (!(type == XmlPullParser.END_TAG && TAG_EDITION.equals(parser.getName()))) {
			if (type == XmlPullParser.START_TAG && TAG_PAGES.equals(parser.getName())) {
				fillPages(parser);
			}
			type = parser.nextTag();
		}
	}

	private void fillPages(XmlPullParser parser) throws XmlPullParserException, IOException {
		int type = parser.getEventType();
		if (!(type == XmlPullParser.START_TAG && TAG_PAGES.equals(parser.getName()))) {
			return;
		}
		parser.nextTag();
		while (!(type == XmlPullParser.END_TAG && TAG_PAGES.equals(parser.getName()))) {
			Page page = Page.createFromXml(parser, this);
			if (page != null) {
				addPage(page);
			}
			type = parser.nextTag();
		}
	}

	/**
	 * Variants that share a page id are grouped into one SinglePage. The first variant seen for an
	 * id fixes that id's position in mAllPages.
	 */
	private void addPage(Page page) {
		if (page == null) {
			return;
		}
		SinglePage sp = findPageById(page.m.id);
		if (sp == null) {
			sp = new SinglePage();
			sp.id = page.m.id;
			mAllPages.add(sp);
		}
		sp.addPage(page);
	}

	private SinglePage findPageById(int id) {
		for (int i = 0; i < mAllPages.size(); i ++) {
			final SinglePage sp = mAllPages.get(i);
			if (sp.id == id) {
				return sp;
			}
		}
		return null;
	}

	/**
	 * For combo-box ids the page is built once and cached. It is the linked page when the article
	 * has a link, otherwise the model's comboPage, otherwise a new page generated from the
	 * article. The result of makeCopy gets the combo-box flags. For the last two sources, the
	 * duplicate panel's items are replaced by this one article. For any other id, the variant
	 * matching os, type and the model group is returned, or null.
	 */
	public Page findPageById(int id, int os, int type) {
		Page page = null;

		final Article article = mComboArticles.get(id);
		if (article != null) {//it is combobox page
			page = mComboboxPages.get(id, null);
			if (page == null) {
				boolean createCombo = false;
				if (article.link != -1) {
					// Recursive call with the linked id. If that id is also a combo-box id, it
					// resolves and caches that page first.
					page = findPageById(article.link, os, type);
				} else if (m.comboPage != 0) {
					createCombo = true;
					page = findPageById(m.comboPage, os, type);
				} else {
					createCombo = true;
					page = Page.createComboboxPage(id, article, this);
				}
				if (page != null) {
					page = page.makeCopy();
					page.b.isComboBox = true;
					page.b.comboboxPageId = article.page.m.id;
					page.b.comboboxLevel = article.m.comboLevel;
					page.b.comboboxFilter = article.m.comboFilter;
					mComboboxPages.put(id, page);
					if (createCombo) {
						// Narrows the duplicating panel to this combo article so the shared or
						// generated page shows only its own entries.
						final Panel combo = page.panel.findDupPanel();
						combo.items.clear();
						combo.items.add(article);
						combo.itemsCount = 1;
					}
				}
			}
		} else {
			SinglePage sp = findPageById(id);
			if (sp != null) {
				page = sp.findPage(os, type, m.group);
			}
		}

		return page;
	}

	/**
	 * Counts pages whose variant for this os, type and group exists and has type 0; these are the
	 * magazine pages the numbering methods below work with.
	 */
	public int getMagazinePagesCount(int os, int type) {
		int count = 0;
		for (int i = 0; i < mAllPages.size(); i++) {
			final SinglePage sp = mAllPages.get(i);
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.type == 0)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Compares the page's collection in lower case with the argument as given, so the argument
	 * must already be lower case to match.
	 */
	public int getMagazinePagesCount(int os, int type, String collection) {
		int count = 0;
		for (int i = 0; i < mAllPages.size(); i++) {
			final SinglePage sp = mAllPages.get(i);
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.type == 0) && TextUtils.equals(collection, p.m.collection != null ? p.m.collection.toLowerCase() : null)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Returns a 1-based position among magazine pages, or 0 when the id is not a magazine page.
	 * For example, with pages A (type 0), B (type 1) and C (type 0), C is number 2.
	 */
	public int getMagazinePageNumber(int id, int os, int type) {
		int number = 0;
		int count = 0;
		for (int i = 0; i < mAllPages.size(); i++) {
			final SinglePage sp = mAllPages.get(i);
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.type == 0)) {
				count++;
				if (sp.id == id) {
					number = count;
					break;
				}
			}
		}
		return number;
	}

	/**
	 * Same numbering as above, limited to magazine pages whose lower-cased collection equals the
	 * argument.
	 */
	public int getMagazinePageNumber(int id, int os, int type, String collection) {
		int number = 0;
		int count = 0;
		for (int i = 0; i < mAllPages.size(); i++) {
			final SinglePage sp = mAllPages.get(i);
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.type == 0) && TextUtils.equals(collection, p.m.collection != null ? p.m.collection.toLowerCase() : null)) {
				count++;
				if (sp.id == id) {
					number = count;
					break;
				}
			}
		}
		return number;
	}

	/**
	 * Walks forward and remembers the last magazine page id seen before reaching id. With A (type
	 * 0), B (type 1), C, the result for C is A's id. It is 0 when no magazine page comes first or
	 * id is absent, and the type of id itself is not checked.
	 */
	public int findPrevMagazinePageById(int id, int os, int type) {
		int prev = 0;
		int lastMagazine = 0;
		for (int i = 0; i < mAllPages.size(); i ++) {
			final SinglePage sp = mAllPages.get(i);
			if (sp.id == id) {
				prev = lastMagazine;
				break;
			}
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.type == 0)) {
				lastMagazine = sp.id;
			}
		}
		return prev;
	}

	/**
	 * Mirror of findPrevMagazinePageById. It walks backwards, so the remembered id is the nearest
	 * magazine page after id, or 0.
	 */
	public int findNextMagazinePageById(int id, int os, int type) {
		int next = 0;
		int lastMagazine = 0;
		for (int i = mAllPages.size() - 1; i >= 0; i--) {
			final SinglePage sp = mAllPages.get(i);
			if (sp.id == id) {
				next = lastMagazine;
				break;
			}
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.type == 0)) {
				lastMagazine = sp.id;
			}
		}
		return next;
	}

	/**
	 * Inverse of getMagazinePageNumber: number 1 gives the first magazine page's id, and a number
	 * out of range gives 0.
	 */
	public int findMagazinePageByNumber(int number, int os, int type) {
		int id = 0;
		int count = 0;
		for (int i = 0; i < mAllPages.size(); i++) {
			final SinglePage sp = mAllPages.get(i);
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.type == 0)) {
				count++;
				if (number == count) {
					id = sp.id;
					break;
				}
			}
		}
		return id;
	}

	/**
	 * Matches on the model's own page number field rather than on position. It returns the page
	 * id, or -1 when no variant for this os and type carries that number.
	 */
	public int findPageByPageNumber(int number, int os, int type) {
		for (int i = 0; i < mAllPages.size(); i++) {
			final SinglePage sp = mAllPages.get(i);
			final Page p = sp.findPage(os, type, m.group);
			if ((p != null) && (p.m.number == number)) {
				return p.m.id;
			}
		}
		return -1;
	}

	/**
	 * Returns the group unchanged when the page id is unknown.
	 */
	public int getNextPageGroup(int id, int group) {
		final SinglePage sp = findPageById(id);
		return sp != null ? sp.findNextGroup(group) : group;
	}

	/**
	 * Drops article data and collections but keeps styles, tags and pages, so a new Data block can
	 * be loaded against the same template.
	 */
	public void resetAllData() {
		mAllData.clear();
		mAllArticles.clear();
		mDataCollections.clear();
	}

	/**
	 * Finds the first Data block and indexes each new article, skipping duplicates. It notes the
	 * first articles whose base ids are the sounds, currencies and beacons roots, and collects
	 * order pairs per collection. The roots are processed only after the whole block is read,
	 * because they look up their children in mAllData. Each collection's pairs are then sorted and
	 * appended. Any ids that the cache checks add to needDownloadArticles are fetched by a
	 * background search, after which the caches are checked again.
	 */
	public void addInitData(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser == null) {
			return;
		}

		final Map<String, List<Pair<Integer, Data>>> artOrders = new HashMap<String, List<Pair<Integer,Data>>>();

		int type = parser.getEventType();
		String soundsId = null, currenciesId = null, beaconsId = null;
		boolean repeat = true;
		// Exits after the first Data block is read; events before it are skipped one tag at a
		// time.
		while (repeat) {
			if (type == XmlPullParser.START_TAG && TAG_DATA.equals(parser.getName())) {
				type = parser.nextTag();
				while (!(type == XmlPullParser.END_TAG && TAG_DATA.equals(parser.getName()))) {
					final TemplateData data = new TemplateData(parser, this);
					// Each article is checked and inserted under the instance lock, so readers
					// never see a half-applied insert. Parsing itself happens outside the lock.
					synchronized(this) {
						if (!containsData(data)) {
							addDataToMap(data);
							if (data.baseId != null) {
								if ((soundsId == null) && data.baseId.equals(ARTICLE_SOUNDS)) {
									soundsId = data.id;
								}
								if ((currenciesId == null) && data.baseId.equals(ARTICLE_CURRENCIES)) {
									currenciesId = data.id;
								}
								if ((beaconsId == null) && data.baseId.equals(ARTICLE_BEACONS)) {
									beaconsId = data.id;
								}
							}
							data.orderData(artOrders);
						}
					}
					type = parser.nextTag();
				}
				repeat = false;
			} else {
				type = parser.nextTag();
			}
		}

		if (soundsId != null) {
			initSounds(soundsId);
		}
		if (currenciesId != null) {
			initCurrencies(currenciesId);
		}
		if (beaconsId != null) {
			initBeacons(beaconsId);
		}

		final Set<String> needDownloadArticles = new HashSet<String>();
		synchronized(this) {
			for (Map.Entry<String, List<Pair<Integer, Data>>> entry : artOrders.entrySet()) {
				final List<Pair<Integer, Data>> articles = entry.getValue();
				Collections.sort(articles, comparator);

				final List<Data> result = new ArrayList<Data>();
				for (Pair<Integer, Data> pair : articles) {
					result.add(pair.second);
				}
				addDataToCollection(entry.getKey(), result, -1, -1, -1);
			}
			artOrders.clear();
			// Favorites, cart products and media each check their stored articles against the data
			// now loaded, using needDownloadArticles for ids that still need fetching.
			checkCacheData(needDownloadArticles);
		}

		// External data is merged after the template's own collections are built, and addDataToMap
		// replaces entries that share an id.
		restoreExternalData();

		if (needDownloadArticles.size() > 0) {
			LogSystem.d("Need to download missing articles: " + needDownloadArticles); //$NON-NLS
			final ServerSearch task = new ServerSearch(needDownloadArticles);
			new BackgroundThread(new Runnable() {

				@Override
				public void run() {
					task.startSearch();
				}
			}, new CompleteListener() {

				@Override
				public void complete() {
					// Runs after the background search, with a null set, so the caches look again
					// at the now larger data without queueing more downloads.
					checkCacheData(null);
				}
			}).start(true);
		}
	}

	private void checkCacheData(Set<String> updateArticles) {
		mFavorites.checkDatas(this, updateArticles);
		Cart.getInstance().getProducts().checkDatas(this, updateArticles);
		MediaManager.getInstance().checkDatas(this, updateArticles);
	}

	/**
	 * Each child of the sounds root supplies a file URL from tag 7. Values that FileUrl rejects
	 * are dropped, and the rest are loaded in one batch, or not at all if none remain.
	 */
	private void initSounds(String id) {
		final List<Data> sounds = getChildArticles(id);
		final List<FileUrl> urls = new ArrayList<FileUrl>();
		for (Data soundData : sounds) {
			final FileUrl url = FileUrl.create(soundData.getTagValue(7));
			if (url != null) {
				urls.add(url);
			}
		}
		if (!urls.isEmpty()) {
			NewManager.getInstance().loadFiles(urls);
		}
	}

	/**
	 * Each child of the currencies root is indexed twice: by lower-cased code for getCurrency and
	 * by base id for the selection kept in FieldManager. A later child with the same code or base
	 * id replaces the earlier one.
	 */
	private void initCurrencies(String id) {
		final List<Data> currencies = getChildArticles(id);
		for (Data currencyData : currencies) {
			final Currency currency = new Currency(currencyData);
			mCurrenciesByCode.put(currency.code.toLowerCase(), currency);
			mCurrenciesById.put(currencyData.baseId, currency);
		}
	}

	/**
	 * The uuid is read once from the beacons root's tag 8 and shared by every region built from
	 * its children.
	 */
	private void initBeacons(String id) {
		final List<Data> beacons = getChildArticles(id);
		final ArrayList<BeaconRegionData> regions = new ArrayList<BeaconRegionData>();
		final String uuid = getData(id).getTagValue(8);
		for (Data beaconData : beacons) {
			regions.add(new BeaconRegionData(uuid, beaconData));
		}
		NewManager.getInstance().updateBeaconRegions(regions);
	}

	/**
	 * A null code means the edition's default currency. Lookup ignores case because keys were
	 * stored lower-cased.
	 */
	public Currency getCurrency(String code) {
		if (code == null) { //default edition currency
			code = m.defaultCurrencyCode;
		}
		final String key = code.toLowerCase();
		return mCurrenciesByCode.get(key);
	}

	/**
	 * Uses the currency article selected in FieldManager under the currencies root, and falls back
	 * to the default currency when nothing valid is selected.
	 */
	public Currency getDisplayCurrency() {
		final String articleId = FieldManager.getInstance().getSelectedArticle(ARTICLE_CURRENCIES);
		Currency tmp = mCurrenciesById.get(articleId);
		if (tmp == null) {
			tmp = getCurrency(m.defaultCurrencyCode);
		}
		return tmp;
	}

	/**
	 * Turns a currency code into the base id of its article by comparing object identity, then
	 * records that base id as the selection under the currencies root. An unknown code changes
	 * nothing.
	 */
	public void setCurrency(String code) {
		final Currency currency = getCurrency(code);
		if (currency != null) {
			for (Map.Entry<String, Currency> entry : mCurrenciesById.entrySet()) {
				if (currency == entry.getValue()) {
					FieldManager.getInstance().selectArticle(ARTICLE_CURRENCIES, entry.getKey());
					break;
				}
			}
		}
	}

	public String formatMoney(float value) {
		return formatMoneyWithCurrency(value, m.defaultCurrencyCode, true);
	}

	/**
	 * Compares by identity, which works because each code and each base id maps to one Currency
	 * object built in initCurrencies.
	 */
	public boolean isMatchAppCurrency(String currencyCode) {
		return (getCurrency(currencyCode) == getDisplayCurrency());
	}

	/**
	 * Returns null if either currency is unknown. With convert set, the value is shown in the
	 * display currency and converted only when the two differ. Without it, the value is formatted
	 * in its own currency.
	 */
	public String formatMoneyWithCurrency(float value, String currencyCode, boolean convert) {
		final Currency currency = getCurrency(currencyCode);
		final Currency displayCurrency = getDisplayCurrency();
		if ((currency != null) && (displayCurrency != null)) {
			if (convert) {
				return displayCurrency.format(currency != displayCurrency ? currency.convertValueTo(value, displayCurrency) : value);
			}
			return currency.format(value);
		}
		return null;
	}

	/**
	 * Merges one Data block into collectionId and returns how many articles were ordered into that
	 * collection from this block. loadPage Integer.MAX_VALUE first clears the collection's loaded
	 * parts. Both 0 and MAX_VALUE clear its initial data before adding. Any other loadPage is
	 * stored as that part using the Count and Articles attributes of the Data tag. Collections
	 * other than collectionId that appear in the block are appended whole, with part -1.
	 */
	public int addCollectionsData(XmlPullParser parser, String collectionId, int loadPage) throws XmlPullParserException, IOException {
		if (parser == null) {
			return 0;
		}

		if (loadPage == Integer.MAX_VALUE && collectionId != null) {
			final DataCollection dc = mDataCollections.get(collectionId);
			if (dc instanceof TemplateDataCollection) {
				((TemplateDataCollection)dc).clearParts();
			}
		}

		final Map<String, List<Pair<Integer, Data>>> artOrders = new HashMap<String, List<Pair<Integer,Data>>>();

		int type = parser.getEventType();
		while (!(type == XmlPullParser.START_TAG && TAG_DATA.equals(parser.getName()))) {
			type = parser.nextTag();
		}

		int maxArt = ParseUtils.parseInteger(parser, "Count", 0);
		int maxCArt = ParseUtils.parseInteger(parser, "Articles", -1);
		boolean clearData = (loadPage == 0 || loadPage == Integer.MAX_VALUE);
		type = parser.nextTag();
		while (!(type == XmlPullParser.END_TAG && TAG_DATA.equals(parser.getName()))) {
			final TemplateData data = new TemplateData(parser, this);
			synchronized(this) {
				if (!containsData(data)) {
					addDataToMap(data);
					data.orderData(artOrders);
				} else if (collectionId != null && data.parentId == null) {//change orders in collection for exist data
					final Data d = getData(data.id);
					if (d != null) {
						List<Pair<Integer, Data>> order = artOrders.get(collectionId);
						if (order == null) {
							order = new ArrayList<Pair<Integer,Data>>();
							artOrders.put(collectionId, order);
						}
						final Integer idx = data.getOrderIndex(collectionId);
						order.add(new Pair<Integer, Data>(idx, d));
					}
				}
			}
			type = parser.nextTag();
		}
		checkCacheData(null);
		synchronized(this) {
			// An empty list guarantees the requested collection is cleared and given its part even
			// when the block holds none of its articles.
			if ((collectionId != null) && !artOrders.containsKey(collectionId)) {
				artOrders.put(collectionId, new ArrayList<Pair<Integer,Data>>());
			}
			int result = 0;
			for (Map.Entry<String, List<Pair<Integer, Data>>> entry : artOrders.entrySet()) {
				String key = entry.getKey();
				final List<Pair<Integer, Data>> articles = entry.getValue();
				Collections.sort(articles, comparator);

				final List<Data> artList = new ArrayList<Data>();
				for (Pair<Integer, Data> pair : articles) {
					artList.add(pair.second);
				}
				if ((collectionId != null) && TextUtils.equals(collectionId, key)) {
					if (clearData) {
						clearInitDataCollection(collectionId);
					}
					addDataToCollection(collectionId, artList, loadPage, maxArt, maxCArt);
					result = artList.size();
				} else {
					addDataToCollection(key, artList, -1, -1, -1);
				}
			}
			artOrders.clear();
			return result;
		}
	}

	/**
	 * Indexes and orders new articles the same way as the other loaders. It then returns the ids
	 * named in the Data tag's semicolon-separated Results attribute, in that order. Base ids that
	 * still resolve to no article are left out.
	 */
	public Set<String> addSearchData(XmlPullParser parser) throws XmlPullParserException, IOException {
		final Set<String> resultList = new LinkedHashSet<String>();
		if (parser == null) {
			return resultList;
		}

		final Map<String, List<Pair<Integer, Data>>> artOrders = new HashMap<String, List<Pair<Integer,Data>>>();
		String values = null;

		int type = parser.getEventType();
		while (!(type == XmlPullParser.START_TAG && TAG_DATA.equals(parser.getName()))) {
			type = parser.nextTag();
		}

		values = ParseUtils.parseString(parser, "Results", null);

		type = parser.nextTag();
		while (!(type == XmlPullParser.END_TAG && TAG_DATA.equals(parser.getName()))) {
			final TemplateData data = new TemplateData(parser, this);
			synchronized(this) {
				if (!containsData(data)) {
					addDataToMap(data);
					data.orderData(artOrders);
				}
			}
			type = parser.nextTag();
		}

		synchronized(this) {
			for (Map.Entry<String, List<Pair<Integer, Data>>> entry : artOrders.entrySet()) {
				final List<Pair<Integer, Data>> articles = entry.getValue();
				Collections.sort(articles, comparator);

				final List<Data> artList = new ArrayList<Data>();
				for (Pair<Integer, Data> pair : articles) {
					artList.add(pair.second);
				}
				addDataToCollection(entry.getKey(), artList, -1, -1, -1);
			}
			artOrders.clear();
		}

		if (values != null) {
			String[] baseIds = values.split(";");
			for (String baseId : baseIds) {
				final String articleId = getArticleIdByBaseId(baseId);
				if (articleId != null) {
					resultList.add(articleId);
				}
			}
		}
		return resultList;
	}

	/**
	 * Sorts order pairs by index, with every negative index placed after every non-negative one.
	 * For example, indexes 3, -1, 0, -2 sort to 0, 3, -2, -1.
	 */
	private static Comparator<Pair<Integer, Data>> comparator = new Comparator<Pair<Integer, Data>>(){
		@Override
		public int compare(Pair<Integer, Data> a1, Pair<Integer, Data> a2) {
			if ((a1.first < 0) && (a2.first >= 0))
				return 1;
			else if ((a1.first >= 0) && (a2.first < 0))
				return -1;
			return a1.first.compareTo(a2.first);
		}
	};

	/**
	 * Each collection listed on the article gets it. A missing collection is created as a
	 * SimpleDataCollection. An existing collection of any other kind is left without it, though
	 * the article is still indexed.
	 */
	public synchronized void addExternalData(Data data) {
		data.model = this;
		addDataToMap(data);

		for (String collectionId : data.collections) {
			DataCollection dc = mDataCollections.get(collectionId);
			if (dc == null) {
				dc = new SimpleDataCollection(this, data);
				mDataCollections.put(collectionId, dc);
			} else if (dc instanceof SimpleDataCollection) {
				((SimpleDataCollection)dc).addData(data);
			}
		}
	}

	/**
	 * Only SimpleDataCollections drop the article; other collection kinds keep their lists.
	 */
	public synchronized void removeExternalData(Data data) {
		removeDataFromMap(data);
		for (String collectionId : data.collections) {
			DataCollection dc = mDataCollections.get(collectionId);
			if (dc != null) {
				if (dc instanceof SimpleDataCollection) {
					((SimpleDataCollection)dc).removeData(data);
				}
			}
		}
	}

	/**
	 * Unindexes every article the collection currently reports as ready and then drops the
	 * collection. An article that is also in another collection stays in that collection's list,
	 * but getData no longer finds it.
	 */
	public void removeCollection(String collectionid) {
		DataCollection dc = mDataCollections.get(collectionid);
		if (dc != null) {
			for (Data data : dc.getReadyData()) {
				removeDataFromMap(data);
			}
		}
		mDataCollections.remove(collectionid);
	}

	private List<Data> getDataCollection(String collectionId) {
		if (collectionId != null) {
			final DataCollection dc = mDataCollections.get(collectionId);
			if (dc != null) {
				return dc.getReadyData();
			}
		}
		return null;
	}

	private Collection<Data> getAllData() {
		return mAllData.values();
	}

	/**
	 * Each key becomes a pattern through Utils.configureSearchString. Keys it rejects are skipped,
	 * and with no patterns left the result is empty. Within one collection, children of each
	 * listed article are searched as well. A match is reported as the id of its top ancestor, so
	 * duplicates collapse in the ordered set.
	 */
	public synchronized Set<String> searchFor(String[] keys, String collectionId, boolean pageSearch) {
		final Set<String> resultList = new LinkedHashSet<String>();

		final int keysNum = keys.length;
		final List<Pattern> patterns = new LinkedList<Pattern>();
		for (int i = 0; i < keysNum; i++) {
			final Pattern pattern = Utils.configureSearchString(keys[i], pageSearch);
			if (pattern != null) {
				patterns.add(pattern);
			}
		}

		if (patterns.size() > 0) {
			final Collection<Data> list = (collectionId != null) ? getDataCollection(collectionId) : getAllData();
			if (list != null) {
				for (Data data : list) {
					String resArt = getSearchResultArticle(data, patterns);
					if (resArt != null) {
						resultList.add(resArt);
					}

					if (collectionId != null) {
						for (Data child : getChildArticles(data.id)) {
							resArt = getSearchResultArticle(child, patterns);
							if (resArt != null) {
								resultList.add(resArt);
							}
						}
					}
				}
			}
		}

		return resultList;
	}

	/**
	 * Climbs from a matching article to its root and returns the root's id, or null if the root
	 * has type 1. If a parent id is not in mAllData, the climb stops there, d is null and that
	 * parent id is returned.
	 */
	private String getSearchResultArticle(Data data, List<Pattern> patterns) {
		if (data.isPatternMatched(patterns)) {
			Data d = data;
			String resultId = d.id;
			while (d != null) {
				String parentId = d.parentId;
				if (parentId == null) {
					break;
				}
				resultId = parentId;
				d = getData(parentId);
			}
			if (d != null && d.type == 1) {
				return null;
			} else {
				return resultId;
			}
		}
		return null;
	}

	/**
	 * Returns a 1-based position among siblings with the same parent, together with the sibling
	 * count. Two top-level articles count as siblings because two null parents compare equal. With
	 * siblings X, Y, Z, Y gives (2, 3). An id not found among them gives a position equal to the
	 * count, and an unknown id gives (0, 0).
	 */
	public synchronized Pair<Integer, Integer> getArticlePosition(String articleId, boolean checkCollection) {
		int pos = 0;
		int count = 0;

		if (articleId != null) {
			final Data data = getData(articleId);
			if (data != null) {
				Collection<Data> list = null;
				if (checkCollection) {
					list = getDataCollection(data.firstCollection);
				}
				if (list == null) {
					list = getAllData();
				}

				boolean posFound = false;
				for (Data d : list) {
					if (TextUtils.equals(data.parentId, d.parentId)) {
						if (!posFound) {
							pos ++;
						}
						count ++;
						if (data.id.equals(d.id)) {
							posFound = true;
						}
					}
				}
			}
		}
		return new Pair<Integer, Integer>(pos, count);
	}

	public synchronized List<Data> getArticlesByCollection(List<String> collections, boolean firstOnly, boolean onlyActions) {
		final List<Data> collectionData = new ArrayList<Data>();
		for (String collectionId : collections) {
			final List<Data> tmpList = getArticlesByCollection(collectionId, firstOnly, onlyActions);
			collectionData.addAll(tmpList);
		}
		return collectionData;
	}

	/**
	 * firstOnly keeps top-level articles and onlyActions drops type-1 articles. With neither flag
	 * set, the whole list is copied.
	 */
	public synchronized List<Data> getArticlesByCollection(String collectionId, boolean firstOnly, boolean onlyActions) {
		final List<Data> collectionData = new ArrayList<Data>();
		final Collection<Data> collection = getDataCollection(collectionId);
		if (collection != null) {
			if (firstOnly || onlyActions) {
				for (Data data : collection) {
					if ((!firstOnly || (data.parentId == null))
							&& (!onlyActions || (data.type != 1))) {
						collectionData.add(data);
					}
				}
			} else {
				collectionData.addAll(collection);
			}
		}
		return collectionData;
	}

	public synchronized int getCollectionCount(String id){
		int count = 0;
		if (id != null) {
			final DataCollection dc = mDataCollections.get(id);
			if (dc != null) {
				count = dc.getArticlesCount();
			}
		}
		return count;
	}

	public List<Data> getArticlesByCollection(String collectionId, boolean firstOnly) {
		final List<String> collections = new ArrayList<String>();
		collections.add(collectionId);
		return getArticlesByCollection(collections, firstOnly, false);
	}

	/**
	 * A null or empty collection list searches all data. Otherwise results are concatenated in
	 * list order, so an article in two listed collections appears twice, and a null parent gives
	 * an empty list.
	 */
	public synchronized List<Data> getChildArticles(List<String> collections, String parentId) {
		if (collections == null || collections.size() == 0) {
			return getChildArticles(parentId);
		} else {
			final List<Data> childs = new ArrayList<Data>();
			if (parentId != null) {
				for (String collectionId : collections) {
					final List<Data> tmpList = getChildArticles(collectionId, parentId);
					childs.addAll(tmpList);
				}
			}
			return childs;
		}
	}

	/**
	 * An empty or null collectionId means all data. A null parent gives an empty list, so
	 * top-level articles are never returned here.
	 */
	public synchronized List<Data> getChildArticles(String collectionId, String parentId) {
		final List<Data> childs = new ArrayList<Data>();
		if (parentId != null) {
			final Collection<Data> collection = TextUtils.isEmpty(collectionId) ? getAllData() :getArticlesByCollection(collectionId, false, false);
			for (Data data : collection) {
				if ((data.parentId != null) && data.parentId.equals(parentId)) {
					childs.add(data);
				}
			}
		}
		return childs;
	}

	public synchronized List<Data> getChildArticles(String parentId) {
		return getChildArticles((String) null, parentId);
	}

	/**
	 * Filters top-level articles of a collection by a case-insensitive prefix on tag tagId. If the
	 * filter article has tag 9, its siblings' tag-3 values become prefixes to exclude. Otherwise
	 * only articles starting with the filter's own tag-3 value are kept. For example, with tag 3
	 * set to "ab", a text of "Abc" is kept. checkOne stops after the first match.
	 */
	public List<Data> getFilteredArticles(String collectionId, int tagId, String filterArticleId, boolean checkOne) {
		final List<Data> filterSet = new ArrayList<Data>();
		final Collection<Data> collection = getDataCollection(collectionId);
		List<String> restrictList = null;
		String limitValue = null;
		final Data filterArticle = getData(filterArticleId);
		if (filterArticle.getTagValue(9) != null) {//limit list
			restrictList = new ArrayList<String>();
			final List<Data> list = getChildArticles(filterArticle.parentId);
			for (Data childData : list) {
				if (childData != filterArticle) {
					restrictList.add(childData.getTagValue(3).toLowerCase());
				}
			}
		} else {
			limitValue = filterArticle.getTagValue(3).toLowerCase();
		}

		if (collection != null) {
			for (Data data : collection) {
				if (data.parentId != null) {
					continue;
				}
				final String text = data.getTagValue(tagId);
				// Articles without the filtered tag are never included, not even in exclusion
				// mode.
				if (text == null) {
					continue;
				}
				final String ltext = text.toLowerCase();
				boolean insert = true;
				if (limitValue != null) {
					insert = ltext.startsWith(limitValue);
				} else if (restrictList != null) {
					for (String restrictText : restrictList) {
						if (ltext.startsWith(restrictText)) {
							insert = false;
							break;
						}
					}
				}
				if (insert) {
					filterSet.add(data);
					if (checkOne) {
						break;
					}
				}
			}
		}

		return filterSet;
	}

	/**
	 * Returns the first article in collection order that has no parent, or null.
	 */
	public synchronized String getFirstArticleOfCollection(String collectionId) {
		final List<Data> data = getDataCollection(collectionId);
		if (data != null) {
			for (Data d : data){
				if (d.parentId == null) {
					return d.id;
				}
			}
		}
		return null;
	}

	/**
	 * Articles that belong to a collection move through that collection's ready list. Any other
	 * article moves among its siblings in mAllData order.
	 */
	public synchronized String findNextReadyArticle(String articleId, boolean continuous) {
		String collectionId = getFirstCollection(articleId);
		return collectionId != null ? findNextReadyArticleInCollection(articleId, collectionId, continuous) : findNextArticleInParent(articleId, continuous);
	}

	public synchronized String findNextArticle(String articleId, String collectionId, boolean continuous) {
		return collectionId != null ? findNextArticleInCollection(articleId, collectionId, continuous) : findNextArticleInParent(articleId, continuous);
	}

	/**
	 * Only child articles have a next sibling here. With continuous set, the last sibling wraps to
	 * the first, unless the article itself is the first, as when it is the only child. With
	 * siblings A, B, C, next of C gives A.
	 */
	public synchronized String findNextArticleInParent(String articleId, boolean continuous) {
		String nextId = null;
		Data article = getData(articleId);
		if (article != null && article.parentId != null) {
			boolean isNext = false;
			String firstChild = null;
			final Set<Map.Entry<String, Data>> entry = mAllData.entrySet();
			for (Map.Entry<String, Data> dataEntry : entry) {
				final Data data = dataEntry.getValue();
				if (data.parentId != null && data.parentId.equals(article.parentId)) {
					if (firstChild == null) {
						firstChild = data.id;
					}
					if (isNext) {
						nextId = data.id;
						break;
					}
					if (data.id.equals(articleId)) {
						isNext = true;
					}
				}
			}
			if (continuous && nextId == null && firstChild != null && !TextUtils.equals(firstChild, articleId)) {
				nextId = firstChild;
			}
		}
		return nextId;
	}

	public synchronized String findNextArticleInCollection(String articleId, String collectionId, boolean continuous) {
		String nextId = null;
		final DataCollection dc = mDataCollections.get(collectionId);
		if (dc != null) {
			nextId = dc.findNextArticle(articleId, continuous);
		}
		return nextId;
	}

	public synchronized String findNextReadyArticleInCollection(String articleId, String collectionId, boolean continuous) {
		String nextId = null;

		final DataCollection dc = mDataCollections.get(collectionId);
		if (dc != null) {
			nextId = dc.findNextReadyArticle(articleId, continuous);
		}

		return nextId;
	}

	/**
	 * Index arithmetic on the given list. With [a, b, c], next of c is a when continuous and null
	 * otherwise, and an id not in the list gives null.
	 */
	public synchronized String findNextArticleInList(String articleId, List<String> list, boolean continuous) {
		String nextId = null;
		int idInd = list.indexOf(articleId);
		if (idInd >= 0 ) {
			idInd ++;
			if (idInd >= list.size()) {
				if (continuous) {
					idInd = 0;
				} else {
					return null;
				}
			}
			nextId = list.get(idInd);
		}
		return nextId;
	}

	public synchronized String findPrevReadyArticle(String articleId, boolean continuous) {
		String collectionId = getFirstCollection(articleId);
		return collectionId != null ? findPrevReadyArticleInCollection(articleId, collectionId, continuous) : findPrevArticleInParent(articleId, continuous);
	}

	public synchronized String findPrevArticle(String articleId, String collectionId, boolean continuous) {
		return collectionId != null ? findPrevArticleInCollection(articleId, collectionId, continuous) : findPrevArticleInParent(articleId, continuous);
	}

	/**
	 * The previous sibling in mAllData order. For the first sibling with continuous set, it keeps
	 * scanning and returns the last sibling. With siblings A, B, C, previous of A gives C, and an
	 * only child gives null. A top-level or unknown article gives null.
	 */
	public synchronized String findPrevArticleInParent(String articleId, boolean continuous) {
		String prevId = null;
		Data article = getData(articleId);
		if (article != null && article.parentId != null) {
			boolean isLast = false;
			String lastId = null;
			final Set<Map.Entry<String, Data>> entry = mAllData.entrySet();
			for (Map.Entry<String, Data> dataEntry : entry) {
				final Data data = dataEntry.getValue();
				if (data.parentId != null && data.parentId.equals(article.parentId)) {
					if (data.id.equals(articleId)) {
						if (continuous && prevId == null) {
							// first child: wrap around to the last sibling
							isLast = true;
							continue;
						}
						return prevId;
					}
					prevId = data.id;
					if (isLast) {
						lastId = data.id;
					}
				}
			}
			return lastId;
		}
		return prevId;
	}

	public synchronized String findPrevArticleInCollection(String articleId, String collectionId, boolean continuous) {
		String prevId = null;
		final DataCollection dc = mDataCollections.get(collectionId);
		if (dc != null) {
			prevId = dc.findPrevArticle(articleId, continuous);
		}
		return prevId;
	}

	public synchronized String findPrevReadyArticleInCollection(String articleId, String collectionId, boolean continuous) {
		String prevId = null;

		final DataCollection dc = mDataCollections.get(collectionId);
		if (dc != null) {
			prevId = dc.findPrevReadyArticle(articleId, continuous);
		}

		return prevId;
	}

	/**
	 * Mirror of findNextArticleInList. With [a, b, c], previous of a is c when continuous.
	 */
	public synchronized String findPrevArticleInList(String articleId, List<String> list, boolean continuous){
		String prevId = null;
		int idInd = list.indexOf(articleId);
		if (idInd >= 0) {
			idInd--;
			if (idInd < 0) {
				if (continuous) {
					idInd = list.size() - 1;
				} else {
					return null;
				}
			}
			prevId = list.get(idInd);
		}
		return prevId;
	}

	/**
	 * True when firstArt comes before secondArt in the collection. It is also true when neither is
	 * found or the collection is missing.
	 */
	public synchronized boolean getArticleOrder(String firstArt, String secondArt, String collectionId) {
		final Collection<Data> collection = getDataCollection(collectionId);
		if (collection != null) {
			for (Data data : collection) {
				if (data.id.equals(firstArt)) {
					return true; //first
				}
				if (data.id.equals(secondArt)) {
					return false; //second
				}
			}
		}
		return true;
	}

	/**
	 * For a child article, images are gathered from its parent and the parent's children, so all
	 * siblings share one set. Only the picture tag ids from fillTags are read, and duplicates
	 * collapse in insertion order.
	 */
	public Set<String> findImagesForArticle(String articleId) {
		final Set<String> result = new LinkedHashSet<String>();
		if (articleId != null) {
			Data data = getData(articleId);
			if (data != null && data.parentId != null) {
				final Data parent = getData(data.parentId);
				if (parent != null) {
					data = parent;
				}
			}
			if (data != null) {
				final List<String> images = data.getTagValues(mPictureTagIds);
				result.addAll(images);

				final List<Data> childs = getChildArticles(data.id);
				for (Data child : childs) {
					final List<String> childImages = child.getTagValues(mPictureTagIds);
					result.addAll(childImages);
				}
			}
		}
		return result;
	}

	/**
	 * Falls back to the model's publisher URL when the article is unknown or has no URL.
	 */
	public String publishGetURL(String articleId) {
		String url = null;
		final Data data = getData(articleId);
		if (data != null) {
			url = data.getUrl();
		}
		return url != null ? url : m.publisherUrl;
	}

	/**
	 * Expands $Name$ and $Base:Tag$ placeholders. A string with fewer than two '$' is returned
	 * unchanged. After splitting on '$', even-indexed pieces are literal text and odd ones are
	 * field names, so "Hi $Name$!" splits into "Hi ", "Name" and "!" and the middle piece is
	 * replaced by its value. An empty piece, from "$$", becomes a literal "$". A piece of 200 or
	 * more characters is kept literally with its leading '$', and the next piece is then treated
	 * as a field.
	 */
	public String formatStringWithFields(String str, String articleId, String collectionInfo, boolean requestDescription) {
		if (str == null || !str.contains("$")) {
			return str;
		}

		if (str.indexOf("$") == str.lastIndexOf("$")) {
			return str;
		}

		final StringBuilder result = new StringBuilder();

		final String[] fields = str.split("\\$");
		boolean needNext = false;
		for (int i = 0; i < fields.length; i++) {
			String val = fields[i];
			if (!needNext) {
				needNext = true;
			} else {
				if (val.length() == 0) {
					needNext = false;
					val = "$";
				} else if (val.length() >= 200) {
					val = "$" + val;
				} else {
					needNext = false;
					String valStr = "";
					if (val.length() > 0) {
						final int pos = val.indexOf(":");
						// A name without a colon is resolved as a field of the current article.
						if (pos == -1) {
							valStr = getArticleTagValue(val, articleId, collectionInfo, requestDescription);
						} else  if (pos < val.length() - 2) {
							final String tagName = val.substring(pos + 1);
							String articleBaseId = null;
							if (pos > 0) {
								articleBaseId = val.substring(0, pos);
							}
							valStr = getSubArticleTagValue(tagName, articleId, articleBaseId, requestDescription);
						}
					}
					if (valStr != null) {
						val = valStr;
					} else {
						// When a field resolves to null, the placeholder is put back in full so
						// the text is unchanged.
						val = "$" + val + "$";
					}
				}
			}
			if (val != null) {
				result.append(val);
			}
		}
		return result.toString();
	}

	/**
	 * A few names are built in: ArticleID gives the article's base id, MainArticleID gives its
	 * root's base id, Collection gives the display name from mCollectionNames, ShareApp gives the
	 * package name and LastScrollPage gives the environment's page. Any other name is looked up as
	 * a static field "$name$". An unknown field or a missing value there gives an empty string,
	 * while the built-in names can return null.
	 */
	private String getArticleTagValue(String tagName, String articleId, String collectionInfo, boolean requestDescription) {
		String fieldVal = null;
		if ("ArticleID".equalsIgnoreCase(tagName)) {
			final Data data = getData(articleId);
			if (data != null) {
				fieldVal = data.baseId;
			}
			// Only in that build flavor, an article without a base id falls back to the last
			// article id that the plug-in stored.
			if (fieldVal == null && BuildFlavor.SPORT_1.isCurrent()) {
				fieldVal = GMPlugInCharltonLink.lastArticleId;
				LogSystem.d(LogSystem.Tag.ANALYTICS, "Westbrook article from push: " + fieldVal); //$NON-NLS
			}
		} else if ("Collection".equalsIgnoreCase(tagName)) {
			if (collectionInfo != null) {
				fieldVal = collectionInfo;
			} else {
				final Data data = getData(articleId);
				if (data != null) {
					fieldVal = data.firstCollection;
				}
			}
			if (fieldVal != null) {
				// The collection id is replaced by its registered display name, giving null when
				// none was registered.
				fieldVal = mCollectionNames.get(fieldVal);
			}
		} else if ("MainArticleID".equalsIgnoreCase(tagName)) {
			Data data = null;
			// Climbs parent links to the root. If an id along the way is unknown, data ends up
			// null and so does the result.
			while (true) {
				data = getData(articleId);
				if (data != null && data.parentId != null) {
					articleId = data.parentId;
				} else {
					break;
				}
			}
			if (data != null) {
				fieldVal = data.baseId;
			}
		} else if ("ShareApp".equalsIgnoreCase(tagName)) {
			fieldVal = DeviceUtils.sPackageName;
		} else if ("LastScrollPage".equalsIgnoreCase(tagName)) {
			fieldVal = String.valueOf(Environment.getInstance().lastScrollPage);
		} else {
			final FieldBase field = FieldManager.getInstance().getStaticField("$" + tagName + "$");
			if (field != null) {
				if (field instanceof FieldTag) {
					final FieldTag fieldTag = (FieldTag) field;
					final Data data = getData(articleId);
					if (data != null) {
						fieldVal = fieldTag.getTagValue(data);
						// A tag field the article does not carry falls back to the field's own
						// value string.
						if (fieldVal == null) {
							fieldVal = fieldTag.getValueString(null);
						}
						if (fieldVal != null) {
							fieldVal = checkArticleTagValue(fieldTag.tagType, fieldVal, requestDescription);
						}
					}
				} else if (field instanceof FieldCommon) {
					fieldVal = ((FieldCommon)field).getString();
				}
			}
			if (fieldVal == null) {
				fieldVal = "";
			}
		}
		return fieldVal;
	}

	/**
	 * Joins the values of one named tag across the children of parentId, separated by two HTML
	 * line breaks in description mode or two newlines otherwise. The fourth argument picks a
	 * collection to scan, with null meaning all data. If that collection does not exist or the tag
	 * name is unknown, the result is an empty string, not null.
	 */
	private synchronized String getSubArticleTagValue(String tagName, String parentId, String articleId, boolean requestDescription) {
		final StringBuilder articleTagValuesList = new StringBuilder();
		Collection<Data> list = null;
		int count = 0;
		Tag tag = findTagByName(tagName);

		if (tag != null) {
			if (articleId != null) {
				list = getDataCollection(articleId);
			} else {
				list = getAllData();
			}

			if (list != null) {
				for (Data data : list) {
					if (data.parentId != null && data.parentId.equals(parentId)) {
						final String fieldVal = data.getTagValue(tag.id);
						if (fieldVal != null) {
							final String value = checkArticleTagValue(tag.type, fieldVal, requestDescription);
							if (value != null) {
								if (count > 0) {
									articleTagValuesList.append(requestDescription ? "<br/><br/>" : "\n\n"); //$NON-NLS
								}
								articleTagValuesList.append(value);
								count ++;
							}
						}
					}
				}
			}
		}
		return articleTagValuesList.toString();
	}

	/**
	 * In description mode, type-0 text gets <br> for each newline, types 2 and 3 become links,
	 * type 4 becomes a link only if java.net.URL accepts it, and type 8 is dropped. In plain mode
	 * types 1 and 8 are dropped. A null result makes callers skip or restore the value.
	 */
	private String checkArticleTagValue(int tagType, String fieldVal, boolean requestDescription) {
		String value = null;
		if (requestDescription) {
			switch (tagType) {
			case 0:
				value = fieldVal.replaceAll("\n", "<br>"); //$NON-NLS
				break;
			case 2:
			case 3:
				value = String.format("<a href='%1$s'>%2$s</a>", fieldVal, fieldVal); //$NON-NLS
				break;
			case 4:
				try {
					new URL(fieldVal);
					value = String.format("<a href='%1$s'>%2$s</a>", fieldVal, fieldVal); //$NON-NLS
				} catch (MalformedURLException urlEx) {
					value = fieldVal;
				}
				break;
			case 8:
				value = null;
				break;
			default:
				value = fieldVal;
			}
		} else {
			if (tagType == 1 || tagType == 8) {
				value = null;
			} else {
				value = fieldVal;
			}
		}
		return value;
	}

	public float findPrice(String articleId) {
		final Data data = getData(articleId);
		return data != null ? data.getPrice() : 0;
	}

	/**
	 * Reads the tag in this order: the article's own value, including secured values, then the
	 * same tag on the replacement article for its first collection, then the default. The chosen
	 * text has its $fields$ expanded in this article's context.
	 */
	private String getArticleTagValue(String articleId, int tagId, String defaultValue) {
		String value = null;
		final Data data = getData(articleId);
		if (data != null) {
			value = data.getTagValueEvenIfSecured(tagId);
			if (value == null && data.firstCollection != null) {
				final List<String> collectionList = new ArrayList<String>();
				collectionList.add(data.firstCollection);
				final String artId = getReplaceCollectionArtId(collectionList);
				if (artId != null) {
					final Data tmpData = getData(artId);
					if (tmpData != null) {
						value = tmpData.getTagValueEvenIfSecured(tagId);
					}
				}
			}
		}

		if (value == null) {
			value = defaultValue;
		}

		if (value != null) {
			value = formatStringWithFields(value, articleId, null, false);
		}

		return value;
	}

	public String getArticleVast(String articleId) {
		return getArticleTagValue(articleId, 28, m.vast);
	}

	public String getArticleGeoLock(String articleId) {
		return getArticleTagValue(articleId, 32, m.geoLock);
	}

	/**
	 * The geo-lock value is a semicolon-separated list of allowed countries. For example, "DE;FR"
	 * with country "US" counts as locked. An empty country or empty list never locks, and only the
	 * ends of the whole list are trimmed, not each entry.
	 */
	public boolean isArticleGeoLocked(String articleId) {
		final String country = FieldManager.getInstance().getCommonField(FieldName.COUNTRY).getString();
		final String articleGeoLock = getArticleGeoLock(articleId);
		if (!TextUtils.isEmpty(country) && !TextUtils.isEmpty(articleGeoLock)) {
			return (!Arrays.asList(articleGeoLock.trim().split(";")).contains(country));//country not in list
		}
		return false;
	}

	/**
	 * Looks among the children of the collections root for one in the given collections and
	 * returns the first found, or null. An empty list returns null at once.
	 */
	public String getReplaceCollectionArtId(List<String> collectionId) {
		if (collectionId.size() > 0) {
			final String id = getArticleIdByBaseId(ARTICLE_COLLECTIONS);
			if (id != null) {
				final List<Data> list = getChildArticles(collectionId, id);
				if (list.size() > 0) {
					return list.get(0).id;
				}
			}
		}
		return null;
	}

	public Set<String> getSearch() {
		return mSearch;
	}

	public void addToSearch(Set<String> values) {
		mSearch.addAll(values);
	}

	public void clearSearch() {
		mSearch.clear();
	}

	/**
	 * Splits on single spaces, so "a  b" yields "a", "" and "b". A string of only spaces yields no
	 * keys and returns null.
	 */
	public String[] getSearchEntries() {
		final String searchStr = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
		String[] keys = null;
		if (searchStr != null && searchStr.length() > 0) {
			keys = searchStr.split(" "); //$NON-NLS
			if (keys.length == 0) {
				keys = null;
			}
		}
		return keys;
	}

	public Favorites getFavorites() {
		return mFavorites;
	}

	private void clearInitDataCollection(String id) {
		final DataCollection dc = mDataCollections.get(id);
		if (dc instanceof TemplateDataCollection) {
			((TemplateDataCollection)dc).clearInitData();
		}
	}

	/**
	 * loadPage -1 adds the list as whole data, and any other value adds it as that part with the
	 * page and article counts. An existing collection that is not a TemplateDataCollection is left
	 * unchanged.
	 */
	private void addDataToCollection(String id, List<Data> data, int loadPage, int cPage, int cArt) {
		DataCollection dc = mDataCollections.get(id);
		if (dc == null) {
			if (loadPage == -1) {
				dc = new TemplateDataCollection(this, data);
			} else {
				dc = new TemplateDataCollection(this);
				((TemplateDataCollection)dc).addPartData(data, loadPage, cPage, cArt);
			}
			mDataCollections.put(id, dc);
		} else if (dc instanceof TemplateDataCollection) {
			if (loadPage == -1) {
				((TemplateDataCollection)dc).addData(data);
			} else {
				((TemplateDataCollection)dc).addPartData(data, loadPage, cPage, cArt);
			}
		}
	}

	/**
	 * -1 means the collection is unknown or not loaded in parts.
	 */
	public int getNextCollectionPart(String collectionId) {
		final DataCollection dc = mDataCollections.get(collectionId);
		if (dc != null && dc instanceof TemplateDataCollection) {
			return ((TemplateDataCollection)dc).getNextPartToLoad();
		}
		return -1;
	}

	public int getPrevCollectionPart(String collectionId) {
		final DataCollection dc = mDataCollections.get(collectionId);
		if (dc != null && dc instanceof TemplateDataCollection) {
			return ((TemplateDataCollection)dc).getPrevPartToLoad();
		}
		return -1;
	}

	void addCollectionName(String collectionId, String name) {
		mCollectionNames.put(collectionId, name);
	}

	/**
	 * Runs a server search for the one article on a background thread and calls listener when it
	 * finishes.
	 */
	public void downloadArticle(String articleId, CompleteListener listener) {
		final ServerSearch task = new ServerSearch(articleId);
		new BackgroundThread(new Runnable() {
			@Override
			public void run() {
				task.startSearch();
			}
		}, listener).start(true);
	}

	/**
	 * Records the article as the selected child under its parent's base id in FieldManager. This
	 * only works when both have base ids and the article has a parent.
	 */
	public boolean selectArticle(String articleId) {
		if (articleId != null) {
			final Data data = getData(articleId);
			if (data != null && data.baseId != null && data.parentId != null) {
				final Data parentData = getData(data.parentId);
				if (parentData != null && parentData.baseId != null) {
					FieldManager.getInstance().selectArticle(parentData.baseId, data.baseId);
					return true;
				}
			}
		}
		return false;
	}

	public boolean isArticleSelected(String articleId) {
		if (articleId != null) {
			final Data data = getData(articleId);
			if (data != null && data.baseId != null && data.parentId != null) {
				final Data parentData = getData(data.parentId);
				if (parentData != null && parentData.baseId != null) {
					return (TextUtils.equals(FieldManager.getInstance().getSelectedArticle(parentData.baseId), data.baseId));
				}
			}
		}
		return false;
	}

	/**
	 * Uses the combo parent id when set, else the article id, parsed as an int. When parsing
	 * fails, the default 0 passed to ParseUtils applies.
	 */
	public static int getComboBoxPageId(Article page) {
		return ParseUtils.parseInteger(page.b.comboParentId != null ? page.b.comboParentId : page.id, 0);
	}

	/**
	 * Registers the article as a combo-box page under its int id, resetting align to 0. The
	 * PageComboBox is created only once per article id, so its base id and filter type stay as
	 * first registered.
	 */
	public void addComboArticle(Article page) {
		final int id = getComboBoxPageId(page);
		page.align = 0;
		mComboArticles.put(id, page);
		final PageComboBox cb = mPageComboValues.get(page.id);
		if (cb == null) {
			final String baseId = getArticleBaseId(page.id);
			final PageComboBox newPCB = new PageComboBox(baseId, page.m.comboFilter);
			mPageComboValues.put(page.id, newPCB);
		}
	}

	public PageComboBox getPageComboBox(String id) {
		return mPageComboValues.get(id);
	}

	/**
	 * The combo box is found through the button's parent article, and the button's base id becomes
	 * the value at level.
	 */
	public boolean setPageComboBoxValue(int level, String buttonId) {
		final Data buttonData = getData(buttonId);
		final PageComboBox pcb = mPageComboValues.get(buttonData.parentId);
		return pcb != null ? pcb.setValue(level, buttonData.baseId) : false;
	}

	public boolean isPageComboBoxCurrentValue(int level, String buttonId) {
		final Data buttonData = getData(buttonId);
		final PageComboBox pcb = mPageComboValues.get(buttonData.parentId);
		if (pcb != null) {
			final String value = pcb.getValue(level);
			return (value != null && value.equals(buttonData.baseId));
		} else {
			return false;
		}
	}

	public String getPageComboBoxValue(String comboBoxId, int level) {
		final PageComboBox pcb = mPageComboValues.get(comboBoxId);
		return pcb != null ? getArticleIdByBaseId(pcb.getValue(level)) : null;
	}

	public boolean applyComboBoxFilter(String comboboxPageId) {
		final PageComboBox pcb = mPageComboValues.get(comboboxPageId);
		return pcb != null ? applyComboBoxFilter(pcb) : false;
	}

	/**
	 * Walks values from the deepest level up and uses the first one whose article belongs to a
	 * collection. The search set becomes that collection's top-level articles, or empty when none
	 * is found. It returns true only if the set changed, compared by the string form of both sets
	 * in order.
	 */
	private boolean applyComboBoxFilter(PageComboBox pcb) {
		final Set<String> oldSet = getSearch();
		final Set<String> newSet = new LinkedHashSet<String>();
		if (pcb.values != null) {
			String collectionId = null;
			int valIndex = pcb.values.length - 1;
			while (collectionId == null && valIndex >= 0) {
				final String value = pcb.values[valIndex];
				final String valueId = getArticleIdByBaseId(value);
				collectionId = getFirstCollection(valueId);
				valIndex--;
			}

			if (collectionId != null) {
				final List<Data> articleList = getArticlesByCollection(collectionId, true);
				for (Data data : articleList) {
					newSet.add(data.id);
				}
			}
		}
		if (!oldSet.toString().equals(newSet.toString())) {
			clearSearch();
			addToSearch(newSet);
			return true;
		}
		return false;
	}

	/**
	 * Keeps a chain of selected values, one per level, starting at 1. Level 1 is read from
	 * FieldManager's selection for id, and deeper levels come from values.
	 */
	public class PageComboBox {

		private int filterType;
		String[] values;
		private String id;
		private int currentLevel;

		PageComboBox(String mId, int mFType) {
			id = mId;
			filterType = mFType;
		}

		/**
		 * A level may be at most one deeper than the current one. Setting a level drops every
		 * deeper value. For example, with values [a, b] at level 2, setValue(1, c) leaves [c] at
		 * level 1, and setValue(3, x) gives [a, b, x]. Repeating the current value returns false
		 * without changes. Filter type 1 reapplies the search filter.
		 */
		boolean setValue(int level, String value) {
			if (level <= currentLevel + 1) {
				String oldValue = currentLevel >= level ? getLevelValue(level) : null;
				if (TextUtils.equals(value, oldValue)) {
					return false;
				}
				final String[] newValues = new String[level];
				if (values != null) {
					for (int i = 0; i < level - 1; i ++) {
						newValues[i] = values[i];
					}
				}
				newValues[level - 1] = value;
				values = newValues;
				currentLevel = level;
				FieldManager.getInstance().selectArticle(id, value);
				if (filterType == 1) {
					applyComboBoxFilter(this);
				}
				return true;
			}
			return false;
		}

		/**
		 * Gives null for levels deeper than the current one or when nothing is selected.
		 */
		String getValue(int level) {
			checkDefault();
			return currentLevel > 0 && level <= currentLevel ? getLevelValue(level) : null;
		}

		private String getLevelValue(int level) {
			return level == 1 ? FieldManager.getInstance().getSelectedArticle(id) : values[level - 1];
		}

		public int getCurrentLevel() {
			checkDefault();
			return currentLevel;
		}

		/**
		 * When no level is set yet, it seeds level 1 from FieldManager's current selection for id,
		 * so a selection made elsewhere is picked up.
		 */
		private void checkDefault() {
			if (values == null || currentLevel == 0) {
				final String firstVal = FieldManager.getInstance().getSelectedArticle(id);
				if (firstVal != null) {
					values = new String[] {firstVal};
					currentLevel = 1;
				}
			}
		}
	}

}
