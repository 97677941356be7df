/*
 * Builds a text style from a Style XML element: id, name, scaled size, underline, colour with
 * alpha, text direction and a resize flag. Bold and italic flags decide a typeface style, the face
 * is resolved through the app's font registry, and a styled typeface is derived that adds only the
 * styles the resolved font does not already have. The parser must sit on the Style start tag;
 * otherwise the fields keep their defaults and the parser is not moved.
 */
package com.cybetec.model.template;

import android.graphics.Color;
import android.graphics.Typeface;

import com.cybetec.module.application.GaiaApp;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class FontStyle {
    /**
     * Values stored in textReading; TEXT_READING_AUTO (-1) is used when the element has no
     * TextReading attribute.
     */
    public static final int TEXT_READING_LTR = 0;
    public static final int TEXT_READING_RTL = 1;
    public static final int TEXT_READING_AUTO = -1;

    private static final String TAG_STYLE = "Style";

    public int id;
    public String name;
    public float size;
    public Typeface typeface;
    public boolean patched;
    public boolean underline;
    public int faceStyle;
    public int color;
    public Typeface styledTypeface;
    public int textReading;
    public boolean fontResize;

    private FontStyle() {
    }

    public static FontStyle createFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        FontStyle fontStyle = new FontStyle();

        if (parser.getEventType() == XmlPullParser.START_TAG && TAG_STYLE.equals(parser.getName())) {
            fontStyle.id = ParseUtils.parseInteger(parser, "StyleID", 0);
            fontStyle.name = ParseUtils.parseString(parser, "Name", null);
            // The parsed dimension is multiplied by the global Utils.sFontScale, so size already
            // includes that scale.
            fontStyle.size = ParseUtils.parseDimension(parser, "Size") * Utils.sFontScale;
            fontStyle.underline = ParseUtils.parseInteger(parser, "Underline", 0) > 0;

            final boolean bold = ParseUtils.parseInteger(parser, "Bold", 0) > 0;
            final boolean italics = ParseUtils.parseInteger(parser, "Italic", 0) > 0;

            if (bold && italics) {
                fontStyle.faceStyle = Typeface.BOLD_ITALIC;
            } else if (bold) {
                fontStyle.faceStyle = Typeface.BOLD;
            } else if (italics) {
                fontStyle.faceStyle = Typeface.ITALIC;
            } else {
                fontStyle.faceStyle = Typeface.NORMAL;
            }

            // The platform-specific FaceAndroid attribute wins; Face is read only when FaceAndroid
            // is absent, and both may be null when passed to findFont.
            String faceName = ParseUtils.parseString(parser, "FaceAndroid", null);
            if (faceName == null) {
                faceName = ParseUtils.parseString(parser, "Face", null);
            }
            fontStyle.typeface = GaiaApp.module().getFonts().findFont(faceName, bold);
            // only apply the styles the typeface doesn't already carry
            fontStyle.faceStyle &= ~fontStyle.typeface.getStyle();
            // Example: Bold and Italic both set gives BOLD_ITALIC (3); if the resolved font is
            // already bold (style 1), 3 & ~1 leaves ITALIC (2), so only italic is added, and when
            // nothing is left the resolved typeface is used as is.
            fontStyle.styledTypeface = fontStyle.faceStyle == Typeface.NORMAL ? fontStyle.typeface : Typeface.create(fontStyle.typeface, fontStyle.faceStyle);

            fontStyle.patched = "FbMetali".equals(faceName) || "FbMetaliBold".equals(faceName);
            // Colour defaults to black, with its alpha taken from FontAlpha and defaulting to 255,
            // fully opaque.
            fontStyle.color = ParseUtils.parseColor(parser, "Color", Color.BLACK, "FontAlpha", 255);

            fontStyle.textReading = ParseUtils.parseInteger(parser, "TextReading", TEXT_READING_AUTO);
            // Resizing is on unless FontResize is present and not positive.
            fontStyle.fontResize = ParseUtils.parseInteger(parser, "FontResize", 1) > 0;

            parser.nextTag();    // Skip "Style" tag

        }

        return fontStyle;
    }
}
