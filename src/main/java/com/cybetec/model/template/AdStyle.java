package com.cybetec.model.template;

import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//<AdStyle StyleID="33" />
//Android-specific inline ad properties.
// Name -  Name of AdStyle entity
// Provider - The Ad Provider for this Daily Ad
// AndroidAdID - Android AdMob Ad Unit ID
// Size - The Size of the Daily Ad.
public final class AdStyle {
    public int id;
    public String name;
    public String provider;
    public int size;
    public String adId;

    private AdStyle() {
    }

    public static AdStyle createFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        AdStyle result = new AdStyle();

        // Leaves every field at its default when the parser is not on an AdStyle start tag, so
        // callers always get a non-null object.
        if (parser.getEventType() == XmlPullParser.START_TAG && "AdStyle".equals(parser.getName())) {
            result.id = ParseUtils.parseInteger(parser, "StyleID", 0);
            result.name = ParseUtils.parseString(parser, "Name", null);
            result.provider = ParseUtils.parseString(parser, "Provider", null);
            result.size = ParseUtils.parseInteger(parser, "Size", 0);
            result.adId = ParseUtils.parseString(parser, "AndroidAdID", null);
            // Moves past the tag so the caller's loop resumes at the next element.
            parser.nextTag();
        }
        return result;
    }
}
