/*
 * Holds a panel's layout, styling, content and behaviour settings. They are filled either with
 * fixed defaults taken from an article or by reading the attributes of the current XML element
 * through ParseUtils. The XML constructor reads attributes in one pass, and several values depend
 * on ones read earlier: paging style on scroll and panel type, the resize default on article type,
 * border width on border alpha, and text handling on tag type, command and font style. Parent
 * link, inspection field and forget-collection are inherited from the parent panel's model. Static
 * text is scanned for "$...$" field tokens, which FieldManager resolves into user fields.
 */
package com.cybetec.model.template.article;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.Offsets;
import com.cybetec.model.data.Picture;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.FontStyle;
import com.cybetec.model.template.Tag;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.page.Page;
import com.cybetec.util.parser.HtmlFixedParser;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public abstract class BasePanelModel {
	/**
	 * Delimits field tokens on both sides; keys passed to FieldManager are always wrapped in it.
	 */
	private static final String FIELD_LEFT = "$";

	public final int alignType;
	public final int display;
	public final int width;
	public final int widthType;
	public final int height;
	public int resizeType;
	/**
	 * Stays -1 unless the XML resize type was 4, in which case it holds the panel height as a cap.
	 */
	public int maxHeight;
	public Offsets margin;
	public Offsets padding;
	
	public int visible;
	/**
	 * True when attribute LF is 0 or absent.
	 */
	public boolean regularVisibility;
	public int align;
	public int panelType;
	public int scrollType;
	public int pagingStyle;
	public final int link;
	public final int parentLink;
	public final int inspectionTag;
	public final FieldCommon inspectionField;
	public final int contentType;
	public final int hideNoData;
	public final int visibleIfOnPage;
	public final int roundCorners;
	public final int backgroundColor;
	public final int borderColor;
	public final int borderWidth;
	public int focusedBorderColor;
	/**
	 * Raw template dimensions before conversion and zoom; only the XML constructor sets them, so
	 * they stay 0 for default-built models.
	 */
	public int templateWidth;
	public int templateHeight;
	public int duplicateLimit;
	public int articleType;
	public FontStyle fontStyle;
	public FontStyle focusedFontStyle;
	public Picture picture;
	public Picture focusedPicture;
	public int pictureMode;
	public float pictureScale;
	public int tagId;
	public int tagType;
	public int linkTo;
	public Command command;
	public FieldBase singleUserField;
	public String userFieldHint;
	public List<FieldBase> userFields;
	/**
	 * Holds the raw string for tagged or link panels, HTML-parsed text for plain static text, or
	 * text still containing field tokens when fields were found.
	 */
	public CharSequence text;
	public int focusedColor;
	public int shadowColor;
	public int shadowX;
	public int shadowY;
	public int shadowRadius;
	public boolean forgetCollection;
	public boolean sticky;
	public AnalyticsEventInfo analyticsView;
	public AnalyticsEventInfo analyticsClick;
	public String soundTap;
	public String soundLeft;
	public String soundRight;
	public String soundUp;
	public String soundDown;
	public String animationTap;
	public String articleId;
	
	/**
	 * Builds a model with fixed defaults, copying only the width from the article's model; font
	 * styles, pictures, command and fields stay null.
	 */
	public BasePanelModel(Article article, Page page) {
		width = article.m.width;
		widthType = 0;
		height = 0;
		resizeType = 1;
		maxHeight = -1;
		margin = new Offsets(null);
		padding = new Offsets(null);
		
	    alignType = 0;
		display = 15;
		visible = 7;
		regularVisibility = true;
		align = 4;
		panelType = Panel.PT_VERT;
		scrollType = Panel.ST_CONT;
		pagingStyle = 3;

		link = -1;
		parentLink = -1;
		inspectionTag = -1;
		inspectionField = null;
		contentType = -1;
		hideNoData = 0;
		visibleIfOnPage = -1;
		roundCorners = 0;
		backgroundColor = 0;
		borderColor = 0;
		borderWidth = 1;
		// Integer.MAX_VALUE is the same value the XML constructor uses when no focused border
		// colour is given.
		focusedBorderColor = Integer.MAX_VALUE;
    }
    
	/**
	 * Reads every setting from the parser's current element; outsideZoom scales width, height,
	 * margin and padding.
	 */
	public BasePanelModel(XmlPullParser parser, BasePanel parent, Page page, float outsideZoom) {
	    alignType = ParseUtils.parseInteger(parser, "LT", 0);
	    display = ParseUtils.parseInteger(parser, "LD", 15);
	    templateWidth = ParseUtils.parseInteger(parser, "LW", 0);
	    templateHeight = ParseUtils.parseInteger(parser, "LH", 0);
	    int templPixelWidth = ParseUtils.parseInteger(parser, "LP", 0);
	    // An explicit pixel width wins and ignores zoom: LP=320 gives width 320 and widthType 1;
	    // without LP, width is the converted LW times outsideZoom, truncated to int.
	    if (templPixelWidth > 0) {
	    	width = templPixelWidth;
	    	widthType = 1;
    	} else {
    	    width = (int) (ParseUtils.parseDimension(templateWidth) * outsideZoom);
        	widthType = ParseUtils.parseInteger(parser, "LY", 0);
    	}
    	height = (int) (ParseUtils.parseDimension(templateHeight) * outsideZoom);
    	margin = new Offsets(ParseUtils.parseString(parser, "LM", null));
    	// Offsets get the same zoom so margins and padding scale with width and height.
    	margin.setZoom(outsideZoom);
    	padding = new Offsets(ParseUtils.parseString(parser, "LI", null));
    	padding.setZoom(outsideZoom);
    	
    	align = ParseUtils.parseInteger(parser, "LA", 0);
    	// Children of a flip-vertical panel with no alignment get alignment 1 instead of 0.
    	if (parent != null && parent.panelType == Panel.PT_FLIP_VERT && align == 0) {
    		align = 1;
    	}
    	visible = ParseUtils.parseInteger(parser, "LV", 7);
    	int made = ParseUtils.parseInteger(parser, "LF", 0);
    	regularVisibility = made == 0;
    	
    	panelType = ParseUtils.parseInteger(parser, "TP", 0);
    	scrollType = ParseUtils.parseInteger(parser, "TS", 0);
    	pagingStyle = ParseUtils.parseInteger(parser, "TG", 0);
    	// Paging style 1 on a continuous panel is kept only for a standard panel type, and at top
    	// level only when the page type is 2 to 4; for example TP=2 gives 3, and page type 5 with
    	// no parent gives 3. Zoom panels always get 3.
    	if (scrollType == Panel.ST_CONT && pagingStyle == 1) {
    	    if (panelType != Panel.PT_STANDART) {
    	        pagingStyle = 3;
			}
    	    
        	if (parent == null && (page.m.type <= 1 || page.m.type >= 5)) {
        	    pagingStyle = 3;
        	}
    	} else if (scrollType == Panel.ST_ZOOMPANEL) {
    	    pagingStyle = 3;
    	}
    	
    	duplicateLimit = ParseUtils.parseInteger(parser, "TL", 0);
    	articleType = ParseUtils.parseInteger(parser, "DA", 0);
    	// Type 8 is mapped before the resize default is read, so it also gets resize default 0
    	// like type 2.
    	if (articleType == 8) {
    		articleType = 2;
    	}
    	resizeType = ParseUtils.parseInteger(parser, "TR", articleType == 2 ? 0 : 1);
    	// Resize type 4 is stored as type 1 with maxHeight capped at the already computed height.
    	if (resizeType == 4) {
    		resizeType = 1;
    		maxHeight = height;
    	} else {
    		maxHeight = -1;
    	}
		// Font styles must be parsed before the text below, because parseStaticText reads
		// fontStyle.
		fontStyle = parseFontStyle(parser, page, "OS", "DF");
		focusedFontStyle = parseFontStyle(parser, page, "OD", "DU");
		
		picture = Picture.create(ParseUtils.parseString(parser, "BP", null));
		focusedPicture = Picture.create(ParseUtils.parseString(parser, "BF", null));
		
		pictureMode = ParseUtils.parseInteger(parser, "BM", 1); 
		// Picture mode 0 is switched to 9 when the page model reports phase one.
		if (pictureMode == 0 && page.model.isPhaseOne()) {
			pictureMode = 9;
		}
		pictureScale = ParseUtils.parseFloat(parser, "BS", 1.0f); 
		tagId = ParseUtils.parseInteger(parser, "DT", -1);
		tagType = 0;
		// tagType stays 0 when DT is absent or the page model finds no tag for the id.
		if (tagId != -1) {
			Tag tag = page.model.findTagById(tagId);
			if (tag != null) {
				tagType = tag.type;
			}
		}
		
		linkTo = ParseUtils.parseInteger(parser, "DK", 0);
		// Unknown command numbers for which valueOf returns null fall back to NO_COMMAND, so
		// command is not null after this block.
		command = Command.valueOf(ParseUtils.parseInteger(parser, "DC", 0));
		if (command == null) {
			command = Command.NO_COMMAND;
		}
		
		// The local text shadows the field; tagged panels, internet links and web search keep the
		// raw string, while everything else goes through field and HTML parsing.
		String text = ParseUtils.parseString(parser, "DS", null);
		if (text != null) {
			if (tagType != 0 || command == Command.INTERNET_LINK_INTERNAL || command == Command.INTERNET_LINK_EXTERNAL || command == Command.WEB_SEARCH) {
				this.text = text;
			} else {
				parseStaticText(text);
			}
		}
		
		link = ParseUtils.parseInteger(parser, "DL", -1);
		// Example: with no DL and a parent whose parentLink is 5, parentLink becomes 5; an own DL
		// of 7 gives 7; at top level without DL it is -1.
		parentLink = link == -1 ? (parent != null ? parent.m.parentLink : -1) : link;

		String sInspectionField = ParseUtils.parseString(parser, "DI", null);
		// A numeric DI becomes the inspection tag; otherwise the string names a field, which is
		// looked up only while the tag is -1.
		inspectionTag = parseInspectionTag(sInspectionField);
		inspectionField = (inspectionTag == -1) ? parseInspectionField(sInspectionField, parent) : null;
		
		contentType = ParseUtils.parseInteger(parser, "LC", -1);
		
	    hideNoData = ParseUtils.parseInteger(parser, "DH", 1);
	    visibleIfOnPage = ParseUtils.parseInteger(parser, "LG", -1);
	    roundCorners = ParseUtils.parseDimension(parser, "BR");
		
	    // The same BA alpha applies to both the background and the focused background colour.
	    int alpha = ParseUtils.parseInteger(parser, "BA", 0);
	    backgroundColor = ParseUtils.parseColor(parser, "BC", -1, alpha);
	    String focusedBackground = parser.getAttributeValue(null, "BL");
	    // focusedColor is Integer.MAX_VALUE when BL is absent.
	    if (focusedBackground != null) {
	    	focusedColor = ParseUtils.parseColor(parser, "BL", -1, alpha);
	    } else {
	    	focusedColor = Integer.MAX_VALUE;
	    }
	    
	    boolean regularPanel = fontStyle != null;
	    // Type 3 panels without a font style get an opaque border by default
	    alpha = ParseUtils.parseInteger(parser, "OA", articleType == 3 && !regularPanel ? 255 : 0);
	    borderColor = ParseUtils.parseColor(parser, "OC", -16777216, alpha);
	    // Border width is 0 unless alpha is positive; for a type 3 panel with no font style and no
	    // OA, alpha is 255 and the width comes from OW, default 1.
	    borderWidth = alpha > 0 ? ParseUtils.parseDimension(parser, "OW", 1) : 0;
	    focusedBorderColor = Integer.MAX_VALUE;
	    // The focused border colour reuses the border alpha computed above.
	    if (parser.getAttributeValue(null, "OF") != null) {
	    	focusedBorderColor = ParseUtils.parseColor(parser, "OF", -16777216, alpha);
	    }

		shadowColor = ParseUtils.parseColor(parser, "SC", -16777216, "SA", 255);
		List<Integer> list = ParseUtils.parseDimensionArray(parser, "SP", ";");
		// SP must hold exactly three values; any other count leaves shadow offsets and radius at
		// 0.
		if (list.size() == 3) {
			shadowX = list.get(0);
			shadowY = list.get(1);
			shadowRadius = list.get(2);
		}
		
		// Once a parent forgets its collection, every descendant does too, whatever its own DO.
		forgetCollection = (parent != null && parent.m.forgetCollection) || (ParseUtils.parseInteger(parser, "DO", 0) == 1);
		sticky = ParseUtils.parseInteger(parser, "TT", 0) > 0;
		
		analyticsView = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "AV", null));
		analyticsClick = AnalyticsEventInfo.create(ParseUtils.parseString(parser, "AC", null));
		
		// Each sound attribute is resolved against the page model through parseArticleId.
		soundTap = ParseUtils.parseArticleId(parser, "ST", page.model);
		soundLeft = ParseUtils.parseArticleId(parser, "SL", page.model);
		soundRight = ParseUtils.parseArticleId(parser, "SR", page.model);
		soundUp = ParseUtils.parseArticleId(parser, "SU", page.model);
		soundDown = ParseUtils.parseArticleId(parser, "SD", page.model);
		
		animationTap = ParseUtils.parseString(parser, "NA", "Scroll");
	}
	
	/**
	 * Uses the primary attribute's style id, falling back to the backup attribute; returns null
	 * when neither is present, otherwise whatever the page model finds for the id.
	 */
	private FontStyle parseFontStyle(XmlPullParser parser, Page page, String tag, String backup) {
	    FontStyle result = null;
        int styleId = ParseUtils.parseInteger(parser, tag, -1);
        if (styleId == -1) {
        	styleId = ParseUtils.parseInteger(parser, backup, -1);
        }
        
        if (styleId != -1) {
            result = page.model.findFontStyleById(styleId);
        }
	    
	    return result;
    }
    
	/**
	 * Returns the integer value of the string, or -1 for null or non-numeric input.
	 */
	private int parseInspectionTag(String fieldStr) {
	    int result = -1;
	    if (fieldStr != null) {
	        try {
	        	result = Integer.parseInt(fieldStr);
	        } catch (NumberFormatException error) {
	            result = -1;
	        }
	    }
	    
	    return result;
    }
	
	/**
	 * Only non-numeric strings are looked up, and only a FieldCommon is accepted; when nothing is
	 * found, including null or numeric input, the parent's inspection field is inherited.
	 */
	private FieldCommon parseInspectionField(String fieldStr, BasePanel parent) {
	    FieldCommon result = null;
	    if (fieldStr != null) {
	    	try {
	    	    Integer.parseInt(fieldStr);
	        } catch (NumberFormatException error) {
	        	// For example "price" becomes the key "$price$".
	        	String fieldKey = FIELD_LEFT + fieldStr + FIELD_LEFT;
	        	FieldBase field = FieldManager.getInstance().getField(fieldKey);
	        	if (field != null && field instanceof FieldCommon) {
	        	    result = (FieldCommon) field;
	        	}
	        }
	    }
	    
	    if (result == null && parent != null && parent.m.inspectionField != null) {
	        result = parent.m.inspectionField;
	    }
	    
	    return result;
    }
	
	/**
	 * Normalises field tokens first; without tokens the text goes through text reading and the
	 * HTML parser, otherwise the tokens are resolved into userFields and the text keeps them.
	 */
	protected void parseStaticText(String sourceText) {
	    List<String> foundFields = new ArrayList<String>();
	    String parsedText = findFields(sourceText, foundFields);
	    
	    int fieldNum = foundFields.size();
	    if (fieldNum == 0) {
            text = HtmlFixedParser.fromHtml(StringUtils.applyTextReading(parsedText, fontStyle).toString());
	    } else {
		    userFields = new LinkedList<FieldBase>();
		    // Checked on the whole text: "$name$" is true, "Hi $name$" is false, and "$a$ $b$" is
		    // also true.
		    boolean singleField = parsedText.startsWith(FIELD_LEFT) && parsedText.endsWith(FIELD_LEFT);
		    String userFieldHint = null;
		    
		    for (String fieldId: foundFields) {
				// "$hint:field$" becomes "$field$" and remembers the hint
				if (fieldId.contains(":")) {
					// Example: "$Enter name:name$" splits into "Enter name" and "name"; the token
					// in the text becomes "$name$" and "Enter name" is kept as the hint.
					String [] parts = fieldId.substring(1, fieldId.length() - 1).split(":", -1);
					String fieldPart = FIELD_LEFT + parts[1] + FIELD_LEFT;
					userFieldHint = parts[0];
					parsedText = parsedText.replace(fieldId, fieldPart);
					fieldId = fieldPart;
				}
				
				FieldBase field = FieldManager.getInstance().getField(fieldId);
				if (field != null) {
					userFields.add(field);
				} else {
					// An unresolved field clears the hint gathered so far, so only a hint from a
					// later resolved field survives.
					userFieldHint = null;
				}
			}
		    
		    // Without resolved fields userFields is null; singleUserField is set when exactly one
		    // field resolved and the text starts and ends with the delimiter, even if another
		    // token failed to resolve.
		    fieldNum = userFields.size();
		    if (fieldNum == 0) {
		    	userFields = null;
		    } else if (fieldNum == 1 && singleField) {
		    	singleUserField = userFields.get(0);
		    	this.userFieldHint = userFieldHint;
		    }
		    
			// Text with field tokens skips the HTML parsing used for plain text.
			text = parsedText;
	    }
	}
	
    // Collects "$...$" field tokens, stripping whitespace and lower-casing the field part
    private static String findFields(String text, List<String> foundFields) {
        // Pairs consecutive delimiters into tokens and returns the text with each token replaced
        // by its normalised form; "Hi $User Name$" yields token "$username$".
        String result = text;
    	// Text without a delimiter is returned unchanged and adds no tokens.
    	if (result.contains(FIELD_LEFT)) {
		    int lastIndex = -1;
		    // Scans the unmodified input so indices stay valid while result is being rewritten.
		    for (int index = 0; index < text.length(); ++index) {
		    	if (text.charAt(index) == FIELD_LEFT.charAt(0)) {
		    		// A delimiter 200 or more characters after the open one starts a new token
		    		// instead of closing the old one.
		    		if (lastIndex == -1 || (index - lastIndex) >= 200) {
		    			lastIndex = index;
		    		} else {
					    String fieldId = text.substring(lastIndex, index + 1);
					    String saveFieldId;
	    				if (fieldId.contains(":")) {
	    					// Only the part from the last colon is normalised, so "$Your Name:User
	    					// Name$" becomes "$Your Name:username$" and the hint keeps its case
	    					// and spaces.
	    					String second = fieldId.substring(fieldId.lastIndexOf(":"));
	    					String clearSecond = second.replaceAll("\\s", "");
	    					clearSecond = clearSecond.toLowerCase();
	    					saveFieldId = fieldId.replace(second, clearSecond);
	    				} else {
		    				saveFieldId = fieldId.replaceAll("\\s", "");
	    					saveFieldId = saveFieldId.toLowerCase();
	    				}
					    foundFields.add(saveFieldId);
					    if (!saveFieldId.equals(fieldId)) {
					        // Replaces every occurrence of the original token in the result.
					        result = result.replace(fieldId, saveFieldId);
					    }
					    
			    		// Reset so the next delimiter opens a new token.
			    		lastIndex = -1;
		    		}
		    	}
		    }
    	}
    	
    	return result;
    }
    
}
