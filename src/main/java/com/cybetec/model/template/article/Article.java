/*
 * Article is a template panel node read from XML. createFromXml builds the node, with its
 * attributes already parsed into the model m, then reads nested elements recursively into items:
 * "P" elements become Panel, all others become Article. The constructor copies id, dataType,
 * tagType and collections out of m and raises flags on the owning page's model for favourites,
 * search, media, screenshot panels and plugins. Runtime state is kept in the build b: setTagText,
 * resolveCollection, checkOnTemplateUrl and findPanelByLink write to it, while the query methods
 * read m and b for input fields, text paint, ad sizes and keyboard input type.
 */
package com.cybetec.model.template.article;

import android.graphics.Paint;
import android.text.InputType;
import android.text.TextPaint;

import com.cybetec.epub.EpubUrl;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTyped;
import com.cybetec.field.type.combo.FieldCombo;
import com.cybetec.model.LoadAd;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Picture;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.page.Page;
import com.cybetec.util.Utils;
import com.cybetec.util.text.StringUtils;
import com.google.android.gms.ads.AdSize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Article extends BasePanel<ArticleModel, ArticleBuild>
{
	public static final int	ARTICLE_TYPE_ARTICLE			= 0;
	public static final int	ARTICLE_TYPE_ITEM				= 1;
	public static final int	ARTICLE_TYPE_BUTTON				= 2;
	public static final int	ARTICLE_TYPE_INDICATOR			= 3;
	public static final int	ARTICLE_TYPE_LINE				= 4;
	public static final int	ARTICLE_TYPE_COMMERCIAL			= 5;
	public static final int	ARTICLE_TYPE_PROGRESS_BAR		= 6;

	public static final int	ARTICLE_TYPE_TICKER				= 7;
	public static final int	ARTICLE_TYPE_CHECKBOX			= 8;
	public static final int	ARTICLE_TYPE_SLIDER				= 9;
	public static final int	ARTICLE_TYPE_VIDEO_OUTPUT		= 10;

	public static final int	TEXT_TOP_LEFT					= 0;
	public static final int	TEXT_MIDDLE_LEFT				= 1;
	public static final int	TEXT_BOTTOM_LEFT				= 2;
	public static final int	TEXT_TOP_CENTER					= 3;
	public static final int	TEXT_MIDDLE_CENTER				= 4;
	public static final int	TEXT_BOTTOM_CENTER				= 5;
	public static final int	TEXT_TOP_RIGHT					= 6;
	public static final int	TEXT_MIDDLE_RIGHT				= 7;
	public static final int	TEXT_BOTTOM_RIGHT				= 8;
	public static final int	TEXT_TOP_JUSTIFY				= 9;
	public static final int	TEXT_MIDDLE_JUSTIFY				= 10;
	public static final int	TEXT_BOTTOM_JUSTIFY				= 11;
	public static final int	TEXT_TOP_AUTO					= 12;
	public static final int	TEXT_MIDDLE_AUTO				= 13;
	public static final int	TEXT_BOTTOM_AUTO				= 14;

	public static final int	DISPLAY_MODE_TEXT_TOP			= 0;
	public static final int	DISPLAY_MODE_TEXT_CENTER		= 1;
	public static final int	DISPLAY_MODE_TEXT_SCROLLBAR		= 2;
	public static final int	DISPLAY_MODE_TEXT_COLUMN		= 3;
	public static final int	DISPLAY_MODE_TEXT_TRUNCATE		= 4;
	/**
	 * Shares the value 4 with DISPLAY_MODE_TEXT_TRUNCATE, so comparisons cannot tell the two
	 * apart; the same holds for the two ellipsis modes with value 5.
	 */
	public static final int	DISPLAY_MODE_TEXT_TOP_ELLIPSIS	= 4;
	public static final int	DISPLAY_MODE_TEXT_CENTER_ELLIPSIS = 5;
	public static final int	DISPLAY_MODE_TEXT_ELLIPSIS		= 5;

	/**
	 * getInputType takes the input type from the single user field itself for this value, instead
	 * of mapping it to a fixed InputType.
	 */
	public static final int	KEYBOARD_BASE_ON_FIELD			= -1;
	public static final int	KEYBOARD_STANDART				= 0;
	public static final int	KEYBOARD_ASCII					= 1;
	public static final int	KEYBOARD_NUMBERS_PUNCTUATIONS	= 2;
	public static final int	KEYBOARD_URL					= 3;
	public static final int	KEYBOARD_NUMBER_PAD				= 4;
	public static final int	KEYBOARD_PHONE_PAD				= 5;
	public static final int	KEYBOARD_NAME_PHONE				= 6;
	public static final int	KEYBOARD_EMAIL					= 7;
	public static final int	KEYBOARD_DECIMAL_PAD			= 8;
	public static final int	KEYBOARD_TWITTER				= 9;
	public static final int	KEYBOARD_WEB_SEARCH				= 10;
	public static final int	KEYBOARD_NONE					= 11;

	public static final int	LINK_TO_PAGE					= 0;
	public static final int	LINK_TO_PANEL					= 1;
	public static final int	LINK_TO_PAGE_PREVIEW			= 2;
	public static final int	LINK_TO_SCROLL_PANEL			= 3;

	public static final int	SLIDER_TYPE_TAG					= 0;
	public static final int	SLIDER_TYPE_NOW_PLAYING			= 1;
	public static final int	SLIDER_TYPE_EPUB_LTR			= 2;
	public static final int	SLIDER_TYPE_EPUB_RTL			= 3;
	public static final int	SLIDER_TYPE_BRIGHTNESS			= 4;
	public static final int	SLIDER_TYPE_PLUGIN				= 5;
	public static final int	SLIDER_TYPE_FONT_SIZE			= 6;
	public static final int	SLIDER_TYPE_MASTER_VOLUME		= 7;

	public static final int	DATA_TYPE_ARTICLE				= 0;
	public static final int	DATA_TYPE_PLUGIN				= 1;
	public static final int	DATA_TYPE_COMBO					= 2;
	public static final int	DATA_TYPE_SUB_ARTICLE			= 3;
	public static final int	DATA_TYPE_DATA_COLLECTION		= 4;
	public static final int	DATA_TYPE_DATA_COLLECTION_ALL	= 5;
	public static final int	DATA_TYPE_CART					= 6;
	public static final int	DATA_TYPE_PARENT				= 7;
	public static final int	DATA_TYPE_FAVOURITE				= 8;
	public static final int	DATA_TYPE_SEARCH				= 9;
	public static final int	DATA_TYPE_REPLACE_COLLECTION	= 10;
	public static final int	DATA_TYPE_NEXT_ARTICLE			= 11;
	public static final int	DATA_TYPE_PREV_ARTICLE			= 12;
	public static final int	DATA_TYPE_NOW_PLAYING			= 13;
	public static final int	DATA_TYPE_DOWNLOADED_MEDIA		= 14;
	public static final int	DATA_TYPE_SELECTED_ARTICLE		= 15;
	public static final int	DATA_TYPE_BEACON				= 16;

	public static final int	AUTO_PLAY_FULLSCREEN			= 1;
	public static final int	AUTO_PLAY_WINDOW				= 2;

	public static final int	NO_AUTO_PLAY					= 0;
	public static final int	AUTO_FILTER						= 1;
	public static final int	FILTER_BY_COMMAND				= 2;
	public static final int	FILTER_DEFAULT					= 3;

	public static final int	NO_FILTER						= 0;

	public static final int	OPEN_WITHIN_THE_CONTROL			= 2;

	public static final int	USE_WEB_PAGE					= 0;
	public static final int	USE_EXTERNAL_BROWSER			= 1;

	public static final int	INDICATOR_TYPE_MAGAZINE_PAGE	= 0;
	public static final int	INDICATOR_TYPE_SECTION_PAGE		= 1;
	public static final int	INDICATOR_TYPE_FLOATING_PAGE	= 2;
	public static final int	INDICATOR_TYPE_SCROLL_PAGE_ITEM	= 3;
	public static final int	INDICATOR_TYPE_SIBLING_ARTICLES	= 4;
	public static final int	INDICATOR_TYPE_SIBLING_ARTICLES_SAME = 5;
	public static final int	INDICATOR_TYPE_NOW_PLAYING		= 6;
	public static final int	INDICATOR_TYPE_TRACK_POSITION	= 7;

	public static final int	INDICATOR_STYLE_BULLETS			= 0;
	public static final int	INDICATOR_STYLE_TEXT			= 1;
	public static final int	INDICATOR_STYLE_PICTURES	 	= 2;
	public static final int	INDICATOR_STYLE_TEXT_WO_TOTAL	= 3;

	/**
	 * May be null after parsing; checkArticleId then fills it from the nearest ancestor Article
	 * that has an id.
	 */
	public String	id;
	public int		dataType;
	public int 		tagType;

	/**
	 * The XML constructor replaces this list with the model's own list object, so additions
	 * through addCollection also change m.collections; the copy constructor instead fills this
	 * fresh list, so copies do not share it.
	 */
	public List<String> collections = new ArrayList<String>();
	
	protected Article(Article article)
	{
		super(article);

		id = article.id;
		dataType = article.dataType;
		tagType = article.tagType;
		
		// Copies the entries rather than the reference, so adding a collection to the copy leaves
		// the source article unchanged.
		collections.addAll(article.collections);
	}

	protected Article(final XmlPullParser parser, final BasePanel parent, final Page page,
			final float layoutScale) throws XmlPullParserException, IOException
	{
		super(parser, parent, page, layoutScale);

		id = m.articleId;
		dataType = m.dataType;
		tagType = m.tagType;

		collections = m.collections;

		// Only one of these page flags can be set per article, because dataType holds a single
		// value.
		if (dataType == DATA_TYPE_FAVOURITE)
			page.m.hasFavorites = true;
		else if (dataType == DATA_TYPE_SEARCH)
			page.m.hasSearch = true;
		else if (dataType == DATA_TYPE_NOW_PLAYING)
			page.m.hasMediaPlayItem = true;
		else if (dataType == DATA_TYPE_DOWNLOADED_MEDIA)
			page.m.hasMediaDownloads = true;

		switch (m.command)
		{
		case SHARE_SCREENSHOT:
		case SHARE_SCREENSHOT_FACEBOOK:
		case SHARE_SCREENSHOT_TWITTER:
		case SHARE_SCREENSHOT_INSTAGRAM:
		case SHARE_SCREENSHOT_GALLERY:
		case SHARE_SCREENSHOT_EMAIL:
			// Only a positive link id registers a screenshot panel; zero or negative means no
			// target.
			if (m.link > 0)
				page.m.addScreenshotPanel(m.link);
			break;
		}

		// The page becomes a video page only when autoplay is on and tagType is 2 or 3.
		if (m.autoPlay != NO_AUTO_PLAY
				&& (m.tagType == 3 || m.tagType == 2))
		{
			page.m.isVideoPage = true;
		}

		if (m.plugIn != null)
		{
			page.m.addPlugin(m.plugIn.getClass().getSimpleName());

			// A positive plugin refresh time overwrites the page's value, so the last parsed
			// plugin with one wins.
			if (m.plugIn.getRefreshTime() > 0)
				page.m.refreshTime = m.plugIn.getRefreshTime();

			// The plugin's default is applied only when a parameter was parsed; otherwise the
			// plugin keeps its own state.
			if (m.plugInParameter != null)
				m.plugIn.setDefault(m.plugInParameter);
		}
	}

	@Override
	protected ArticleModel createModel(XmlPullParser parser, BasePanel parent, Page page, float layoutScale)
	{
		return new ArticleModel(parser, parent, page, layoutScale);
	}

	@Override
	protected ArticleModel createModel(Article article, Page page)
	{
		return new ArticleModel(article, page);
	}

	@Override
	protected ArticleBuild createBuild(ArticleBuild build)
	{
		return new ArticleBuild(build);
	}

	@Override
	protected ArticleBuild createBuild(ArticleModel model)
	{
		return new ArticleBuild(model);
	}

	public void checkArticleId()
	{
		// Starts at the parent, not at this article, and skips panels that are not Articles; the
		// loop ends at the first inherited non-null id or at the root.
		BasePanel panel = parent;

		while (id == null && panel != null)
		{
			if (panel instanceof Article)
			{
			    id = ((Article)panel).id;
			}

			panel = panel.parent;
		}
	}

	@Override
	public BasePanel makeCopy()
	{
		return new Article(this);
	}

	@Override
	public String getArticleId()
	{
		return id;
	}

	public void setTagText(CharSequence cs)
	{
		// Stores the text even when null or empty, but a picture is built only for ITEM and
		// CHECKBOX types with non-empty text; every other case clears the picture.
		b.tagText = cs;

		if (cs != null && cs.length() > 0)
		{
			if (tagType == ARTICLE_TYPE_ITEM || tagType == ARTICLE_TYPE_CHECKBOX)
				b.tagPicture = Picture.create(cs.toString());
			else
				b.tagPicture = null;
		}
		else
		{
			b.tagPicture = null;
		}

		// Null text gives false here; otherwise the flag is true when the text belongs to the
		// "cmd" scheme.
		b.isCmdTagText = cs != null && Utils.belongToScheme(cs.toString(), "cmd");
	}

	public String getFirstCollection()
	{
		String collection = null;

		// Returns null for an empty list instead of throwing.
		if (collections.size() > 0)
			collection = collections.get(0);
		return collection;
	}

	public void addCollection(String collection)
	{
		// Duplicates are not filtered; setCollections is called with the whole list after each
		// add.
		collections.add(collection);
		setCollections(collections);
	}

	public String findPictureHash()
	{
		// Searches ancestors only, starting at the parent, and takes the tag text of the nearest
		// ITEM-type Article that has tag text; returns null when none is found before the root.
		BasePanel panel = parent;
		String hash = null;
		Article article = null;

		while (panel != null && hash == null)
		{
			if (panel instanceof Article)
			{
				article = (Article)panel;

				if (article.b.tagText != null && article.tagType == ARTICLE_TYPE_ITEM)
					hash = article.b.tagText.toString();
			}

			panel = panel.parent;
		}

		return hash;
	}

	public boolean isUserField(FieldName fieldName)
	{
		// Without a single user field every name test is false.
		if (m.singleUserField != null)
		{
			return m.singleUserField.is(fieldName);
		}
		else
		{
			return false;
		}
	}

	public boolean isComboUserField()
	{
		return m.singleUserField != null && m.singleUserField instanceof FieldCombo;
	}

	public boolean isEditUserField()
	{
		return m.singleUserField != null && m.singleUserField instanceof FieldTyped
				&& ((FieldTyped)m.singleUserField).edit;
	}

	public boolean isEditTagField()
	{
	    // A tag field counts as editable only when a hint is also present.
	    return m.singleUserField != null && m.singleUserField instanceof FieldTag &&
	            m.userFieldHint != null;
	}

	public boolean isCheckBoxField()
	{
		return m.singleUserField != null && m.singleUserField instanceof FieldCheckBox;
	}

	public boolean isRadioButtonField()
	{
		return m.singleUserField != null && m.singleUserField instanceof FieldRadioButton;
	}

	public boolean isPickerUserField()
	{
		return m.singleUserField != null && m.singleUserField instanceof FieldPicker;
	}

	public boolean isSelectPlaceUserField()
	{
		return isUserField(FieldName.ADDRESS_MULTI);
	}

	public boolean isTextColumn()
	{
		// Column mode is honoured only for plain article data; any other dataType with the same
		// display mode returns false.
		return m.displayMode == DISPLAY_MODE_TEXT_COLUMN && dataType == DATA_TYPE_ARTICLE;
	}

	public TextPaint getTextPaint(float scale)
	{
		TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

		// Without a font style the paint keeps the default typeface and size, with only
		// anti-aliasing set.
		if (m.fontStyle != null)
		{
            paint.setTypeface(m.fontStyle.styledTypeface);
            // The size is multiplied only when enlargeAllowed is exactly 1; for example size 14
            // with scale 1.5 gives 21, any other flag value keeps 14.
            paint.setTextSize(m.enlargeAllowed == 1 ? (scale * m.fontStyle.size) : m.fontStyle.size);
		}

		return paint;
	}

	public void resolveCollection(boolean dataPrior)
	{
		// Does nothing once any collection is present, so it only fills an empty list and adds at
		// most one entry.
		if (collections.size() == 0)
		{
			Data data = null;
			String dataCollection = null;

			if (id != null)
			{
				data = page.model.getData(id);

				if (data != null && data.firstCollection != null)
					dataCollection = data.firstCollection;
			}

			// dataPrior chooses which source wins when both exist: with data collection "a" and
			// base collection "b", true adds "a" and false adds "b"; if only one exists it is used
			// either way.
			if (dataPrior)
			{
				if (dataCollection != null)
				{
					addCollection(dataCollection);
				}
				else if (b.baseCollection != null)
				{
					addCollection(b.baseCollection);
				}
			}
			else
			{
				if (b.baseCollection != null)
				{
					addCollection(b.baseCollection);
				}
				else if (dataCollection != null)
				{
					addCollection(dataCollection);
				}
			}
		}
	}

	public void checkOnTemplateUrl()
	{
		// Runs only when an id exists and neither URL is set yet, so an earlier resolution is
		// never overwritten.
		if (id != null && b.templateUrl == null && b.epubUrl == null)
		{
			Data data = page.model.getData(id);

			if (data != null)
			{
				String s = data.getTagValueEvenIfSecured(11);

				if (s != null)
				{
					// The epub link is tried first; the same string is parsed as a template URL
					// only when it is not an epub link.
					b.epubUrl = EpubUrl.fromHtmlLink(s);

					if (b.epubUrl == null)
						b.templateUrl = TemplateUrl.fromHtmlLink(s);
				}
			}
		}
	}

	public boolean isPlayMediaButton()
	{
		return m.command == Command.PLAY_FOREGROUND || m.command == Command.PLAY_BACKGROUND
				|| m.command == Command.PLAY_PAUSE || m.command == Command.PLAY_RESUME;
	}

	public String getAdID()
	{
		String adId = null;

		if (b.tagText != null)
		{
			String s = b.tagText.toString();

			// The prefix check ignores case, but substring keeps the original case, so "AD:Xy1"
			// yields "Xy1".
			if (s.toLowerCase().startsWith("ad:"))
			{
				adId = s.substring(3);
			}
		}

		// The ad style's id is a fallback used only when the tag text gave no "ad:" id.
		if (adId == null && m.adStyle != null)
		{
			adId = m.adStyle.adId;
		}

		return adId;
	}

	public LoadAd creteLoadAd(String adId)
	{
		LoadAd loadAd = new LoadAd(adId, page.m.id, id);
		loadAd.firstAdSize = resolveAdSize();

		// Only the two large formats get a smaller fallback size; any other first size leaves
		// secondAdSize unset here.
		if (loadAd.firstAdSize == LoadAd.BANNER_LARGE)
			loadAd.secondAdSize = LoadAd.BANNER_SMALL;
		else if (loadAd.firstAdSize == LoadAd.LIVEBOX_LARGE)
			loadAd.secondAdSize = LoadAd.LIVEBOX_SMALL;

		return loadAd;
	}

	public AdSize resolveAdSize()
	{
		// The order of tests matters: exact matches for CUSTOM and the two strips come first, so a
		// template sized exactly like them is never treated as a banner or cube.
		if (m.templateWidth == LoadAd.CUSTOM.getWidth() && m.templateHeight == LoadAd.CUSTOM.getHeight())
		{
			return LoadAd.CUSTOM;
		}
		else if (m.templateWidth == LoadAd.STRIP_100.getWidth()
				&& m.templateHeight == LoadAd.STRIP_100.getHeight())
		{
			return LoadAd.STRIP_100;
		}
		else if (m.templateWidth == LoadAd.STRIP_200.getWidth()
				&& m.templateHeight == LoadAd.STRIP_200.getHeight())
		{
			return LoadAd.STRIP_200;
		}
		else if (m.templateHeight <= LoadAd.BANNER_SMALL.getHeight())
		{
			// isWide compares the built width with the large banner width scaled by
			// Utils.sDimensionScale, so a small template still becomes the large banner when the
			// panel is laid out wide enough.
			boolean isWide = b.width >= LoadAd.BANNER_LARGE.getWidth() * Utils.sDimensionScale;

			return m.templateWidth <= LoadAd.BANNER_SMALL.getWidth() && !isWide ? LoadAd.BANNER_SMALL
					: LoadAd.BANNER_LARGE;
		}
		else if (m.templateWidth >= LoadAd.CUBE.getWidth() && m.templateHeight >= LoadAd.CUBE.getHeight())
		{
			return LoadAd.CUBE;
		}
		else
		{
			// Remaining templates fall to livebox sizes, chosen by the same width test as banners.
			boolean isWide = b.width >= LoadAd.LIVEBOX_LARGE.getWidth() * Utils.sDimensionScale;

			return m.templateWidth <= LoadAd.LIVEBOX_SMALL.getWidth() && !isWide ? LoadAd.LIVEBOX_SMALL
					: LoadAd.LIVEBOX_LARGE;
		}
	}

	public int getInputType()
	{
		switch (m.keyboardType)
		{
		case KEYBOARD_BASE_ON_FIELD:
				// Requires the single user field to be a FieldTyped; a null or other field type
				// makes this cast fail.
				return ((FieldTyped)m.singleUserField).inputType;
		case KEYBOARD_STANDART:
			return InputType.TYPE_CLASS_TEXT;
		case KEYBOARD_ASCII:
			return InputType.TYPE_CLASS_TEXT;
		case KEYBOARD_NUMBERS_PUNCTUATIONS:
			return InputType.TYPE_CLASS_NUMBER;
		case KEYBOARD_URL:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		case KEYBOARD_NUMBER_PAD:
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		case KEYBOARD_PHONE_PAD:
			return InputType.TYPE_CLASS_PHONE;
		case KEYBOARD_NAME_PHONE:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
		case KEYBOARD_EMAIL:
		// Twitter shares the email address keyboard.
		case KEYBOARD_TWITTER:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		case KEYBOARD_DECIMAL_PAD:
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
		case KEYBOARD_WEB_SEARCH:
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;
		case KEYBOARD_NONE:
			// With no keyboard, only a password variation of a typed field survives, returned
			// without a class flag; every other case returns 0.
			if (m.singleUserField != null && m.singleUserField instanceof  FieldTyped &&
				(((FieldTyped)m.singleUserField).inputType & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0)
				return InputType.TYPE_TEXT_VARIATION_PASSWORD;
			else
				return 0;
		// Unknown keyboard values fall back to plain text.
		default:
			return InputType.TYPE_CLASS_TEXT;
		}
	}

	public boolean hasText()
	{
		// Either the tag text or the ordinary text counts; both must be empty for false.
		return StringUtils.isNotEmpty(b.tagText) || StringUtils.isNotEmpty(b.text);
	}
	
	public Panel findPanelByLink()
	{
		// Searches below this panel first and only then looks upward more widely for the link
		// target.
		Panel panel = findPanelDown(link);
		
		if (panel == null) panel = findPanelUpWidely(link);
		
		if(panel != null)
		{
			// Records which article the found panel is based on, and clears it when no panel
			// matches so an old value does not remain.
			b.linkedPanelArticle = panel.b.baseArticleId;
		}
		else
		{
			b.linkedPanelArticle = null;
		}
		
		return panel;
	}

	public static Article createFromXml(final XmlPullParser parser, final BasePanel parent, final Page page,
			final float layoutScale) throws XmlPullParserException, IOException
	{
		// The constructor reads this element's attributes; the loop below then consumes its
		// children up to its own end tag.
		Article article = new Article(parser, parent, page, layoutScale);

		int eventType = parser.nextTag();

		// Each recursive call consumes its child's end tag, so the END_TAG seen here belongs to
		// this article.
		while (eventType != XmlPullParser.END_TAG)
		{
			if (eventType == XmlPullParser.START_TAG)
			{
			    BasePanel panel;

				if ("P".equals(parser.getName()))
				{
					panel = Panel.createFromXml(parser, article, page, layoutScale);
				}
				else
				{
					panel = Article.createFromXml(parser, article, page, layoutScale);
				}

				article.items.add(panel);
			}

			eventType = parser.nextTag();
		}

		// Runs after all children are added so visibility and itemsCount cover the whole child
		// list.
		article.setVisibilityToChilds();
		article.itemsCount = article.items.size();

		// Sub-articles skip pushing their collections here; other articles push theirs only when
		// the list is not empty.
		if (article.dataType != DATA_TYPE_SUB_ARTICLE && article.collections.size() > 0)
		{
			article.setCollections(article.collections);
		}

		if (article.dataType == Article.DATA_TYPE_COMBO)
		{
			// The page model receives a copy, so later changes to this parsed article do not reach
			// the registered combo article.
			page.model.addComboArticle((Article)article.makeCopy());
		}

		return article;
	}
}
