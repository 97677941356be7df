/*
 * Holds one template tag read from XML: a type code (the TYPE_ constants), a numeric id (the _ID
 * constants and a few others) and a name. createFromXml fills these from attributes only when the
 * parser sits on a start tag named "Tag", then moves the parser on. In any other state it returns
 * a tag with type 0, id 0 and a null name, and it leaves the parser where it was.
 */
package com.cybetec.model.template;

import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class Tag
    {
    //  Text
	public static final int TYPE_TEXT = 0;

	//  Picture
	public static final int TYPE_PICTURE = 1;
	
	//  Video
	public static final int TYPE_VIDEO = 2;
	
	//  Audio
	public static final int TYPE_AUDIO = 3;
	
	//  HTML
	public static final int TYPE_HTML = 4;
	
	//  HTML text
    public static final int TYPE_HTML_TEXT = 5;
    
    //  List
    public static final int TYPE_LIST = 6;
	
	//  External
	public static final int TYPE_EXTERNAL = 7;
	
	//  PDF
	public static final int TYPE_PDF = 8;

	//  EPUB
	public static final int TYPE_EPUB = 9;

    //  3D viewer
    public static final int TYPE_3D_VIEWER = 10;

	//  Plain short text like intro, date, etc.
	public static final int SHORT_TEXT_ID = 1;
	
	//  Plain long text like description or content.
	public static final int LONG_TEXT_ID = 2;

	//  Main title.
	public static final int MAIN_TITLE_ID = 3;
	
	//  Secondary title.
	public static final int SECONDARY_TITLE_ID = 4;
	
	public static final int PICTURE_ID = 5;
	
	public static final int VIDEO_ID = 6;
	
	public static final int AUDIO_ID = 7;

    public static final int TIME_ID = 8; // video/audio

    public static final int SOURCE_ID = 9;

    public static final int AUTHOR_ID = 10;

    public static final int HTML_ID = 11;

    public static final int HTML_TEXT_ID = 12;
    
    public static final int CREDIT_ID = 13;
    
    public static final int PICTURE_TITLE_ID = 14;
    
    public static final int ARTICLE_URL = 15;
    
    public static final int COMMAND_ID = 16;

    public static final int PRICE_ID = 17;

    public static final int SKU_ID = 18;
	
    public static final int REMOTE_ID = 19;

    public static final int RETAIL_PRICE_ID = 20;

    public static final int SALE_PRICE_ID = 21;
	
    public static final int LOCATION_ID = 30;

    public static final int IN_STOCK = 31;

    public static final int GEO_LOCK_ID = 32;

    public static final int CURRENCY_ID = 33;
    
    public static final int VAST_ID = 28;
    
    public static final int COMMENTS_ID = 27;
    
    public static final int CONTENT_TYPE_ID = 26;

    public static final int PICTURE_FOCUSED_ID = 97;

	/**
	 * Compared with equals, so the element name must match this case exactly.
	 */
	private static final String TAG_TAG = "Tag";
	
    public int type;
    
    public int id;

    public String name;
    
	/**
	 * Private so that instances come only from createFromXml.
	 */
	private Tag()
		{
		}
	
	/**
	 * The caller must position the parser on the element. XML errors and read failures are thrown,
	 * not caught.
	 */
	public static Tag createFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
	    Tag tag = new Tag();
	    // A non-matching event or element name skips all parsing, so the returned tag keeps its
	    // default field values.
	    if (parser.getEventType() == XmlPullParser.START_TAG && TAG_TAG.equals(parser.getName()))
	        {
	        tag.id = ParseUtils.parseInteger(parser,"TagID",0);
	        tag.name = ParseUtils.parseString(parser,"Name","");
	        tag.type = ParseUtils.parseInteger(parser,"Type",0);
	        // nextTag skips whitespace and stops at the next start or end tag; for an empty <Tag/>
	        // this is its end tag. It throws if other content comes first.
	        parser.nextTag();
	        }
	    return tag;
	    }
	}
