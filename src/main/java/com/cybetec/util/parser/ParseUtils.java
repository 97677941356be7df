/*
 * Reads typed values from XML attributes, raw strings and JSON, returning a caller-supplied
 * default instead of throwing when a value is missing or malformed. The XmlPullParser overloads
 * read the attribute with no namespace and pass it to the String overloads, so both paths follow
 * the same fallback rules. Dimension helpers multiply parsed integers by the shared scale factor
 * in Utils, and the color helpers accept bare hex attributes or CSS-like strings.
 */
package com.cybetec.util.parser;

import android.graphics.Color;

import com.cybetec.model.data.Template;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parsing utilities
 */
public class ParseUtils {
  /**
   * Sentinel returned by parseColor(CharSequence) when the text matches none of its formats.
   */
  public static final int COLOR_EMPTY = 0x7fffffff;

  /**
   * A missing attribute and a non-integer value both yield defaultValue: "12" gives 12, while
   * "12.5" or "" gives the default.
   */
  public static int parseInteger(XmlPullParser parser, String name, int defaultValue) {
    String attributeValue = parser.getAttributeValue(null, name);
    if (attributeValue != null) {
      return parseInteger(attributeValue, defaultValue);
    }
    return defaultValue;
  }

  public static float parseFloat(XmlPullParser parser, String name, float defaultValue) {
    String attributeValue = parser.getAttributeValue(null, name);
    if (attributeValue != null) {
      try {
        return Float.parseFloat(attributeValue);
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * Catching every exception means null input also returns defaultValue, and so does anything
   * outside the int range, such as "3000000000".
   */
  public static int parseInteger(String attributeValue, int defaultValue) {
    try {
      int value = Integer.parseInt(attributeValue);
      return value;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static float parseFloat(String attributeValue, float defaultValue) {
    try {
      float value = Float.parseFloat(attributeValue);
      return value;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static long parseLong(String attributeValue, long defaultValue) {
    try {
      long value = Long.parseLong(attributeValue);
      return value;
    } catch (Exception e) {
      return defaultValue;
    }
  }
  
  public static double parseDouble(String attributeValue, double defaultValue) {
    try {
      double value = Double.parseDouble(attributeValue);
      return value;
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static int parseDimension(XmlPullParser parser, String name) {
    return parseDimension(parser, name, 0);
  }

  /**
   * The default passes through the same multiplication, and the cast truncates toward zero, so
   * with a scale of 1.5 a value of 7 becomes 10, not 11.
   */
  public static int parseDimension(XmlPullParser parser, String name, int defaultValue) {
    return (int) (parseInteger(parser, name, defaultValue) * Utils.sDimensionScale);
  }

  /**
   * A missing or malformed string parses as 0, so the result is 0.
   */
  public static int parseDimension(String attributeValue) {
    return (int) (parseInteger(attributeValue, 0) * Utils.sDimensionScale);
  }

  public static int parseDimension(int value) {
    return (int) (value * Utils.sDimensionScale);
  }

  /**
   * The delimiter is a regular expression for String.split, so '.' or '|' need escaping; bad
   * entries become 0, and a missing attribute gives an empty list.
   */
  public static List<Integer> parseDimensionArray(XmlPullParser parser, String name, String delimiter) {
    List<Integer> values = new ArrayList<Integer>();
    String stringValue = parser.getAttributeValue(null, name);
    if (stringValue != null) {
      stringValue = stringValue.trim();
      String[] split = stringValue.split(delimiter);
      for (int i = 0; i < split.length; i++) {
        int parsedValue = parseDimension(split[i]);
        values.add(parsedValue);
      }
    }
    return values;
  }

  /**
   * Unparsable entries become defaultValue, so "1,,3" split on "," gives [1, default, 3];
   * String.split drops trailing empty entries, and a missing attribute returns an empty list.
   */
  public static List<Integer> parseIntegerArray(XmlPullParser parser, String name, String delimiter, int defaultValue) {
    List<Integer> values = new ArrayList<Integer>();
    String stringValue = parser.getAttributeValue(null, name);
    if (stringValue != null) {
      stringValue = stringValue.trim();
      String[] split = stringValue.split(delimiter);
      for (int i = 0; i < split.length; i++) {
        int parsedValue = parseInteger(split[i], defaultValue);
        values.add(parsedValue);
      }
    }
    return values;
  }

  public static int[] parseIntegerArray(XmlPullParser parser, String name, String delimiter) {
    String stringValue = parser.getAttributeValue(null, name);
    return parseIntegerArray(stringValue, delimiter);
  }

  /**
   * Unlike the list variant, null input returns null rather than an empty array; an empty string
   * still splits into one element and yields {0}.
   */
  public static int[] parseIntegerArray(String stringValue, String delimiter) {
    if (stringValue != null) {
      stringValue = stringValue.trim();
      String[] split = stringValue.split(delimiter);
      int[] values = new int[split.length];
      for (int i = 0; i < split.length; i++) {
        int parsedValue = parseInteger(split[i], 0);
        values[i] = parsedValue;
      }
      return values;
    }
    return null;
  }

  public static String parseString(XmlPullParser parser, String name, String defaultValue) {
    String stringValue = parser.getAttributeValue(null, name);
    if (stringValue != null) {
      return stringValue;
    } else {
      return defaultValue;
    }
  }

  public static String[] parseStringArray(XmlPullParser parser, String name, String delimiter) {
    String stringValue = parser.getAttributeValue(null, name);
    return parseStringArray(stringValue, delimiter);
  }

  /**
   * Only the whole string is trimmed, not each piece, so "a, b" split on "," yields "a" and " b".
   */
  public static String[] parseStringArray(String stringValue, String delimiter) {
    if (stringValue != null) {
      stringValue = stringValue.trim();
      String[] split = stringValue.split(delimiter);
      return split;
    } else {
      return null;
    }
  }

  /**
   * The value is read as bare hexadecimal with no '#', so "ff0000" gives 0x00ff0000 with a zero
   * alpha byte; values of 80000000 and above exceed the int range and return defaultValue.
   */
  public static int parseColor(XmlPullParser parser, String name, int defaultValue) {
    String stringValue = parser.getAttributeValue(null, name);
    if (stringValue != null) {
      try {
        int color = Integer.parseInt(stringValue, 16);
        return color;
      } catch (NumberFormatException e) {
        return defaultValue;
      }
    }
    return defaultValue;
  }

  /**
   * @param parser
   * @param name
   * @param defaultValue
   * @param alpha
   *          from 0xff to 0x00
   * @return
   */
  public static int parseColor(XmlPullParser parser, String name, int defaultValue, int alpha) {
    int color = parseColor(parser, name, defaultValue);
    return Color.argb(alpha, Color.blue(color), Color.green(color), Color.red(color));
  }

  public static int parseColor(XmlPullParser parser, String name, int defaultValue, String alphaName, int alphaDefault) {
    int color = parseColor(parser, name, defaultValue);
    // The alpha comes from a second attribute, parsed as decimal, with alphaDefault when that
    // attribute is absent.
    int alpha = parseInteger(parser, alphaName, alphaDefault);
    return Color.argb(alpha, Color.blue(color), Color.green(color), Color.red(color));
  }

  /**
   * Formats are tried in order: whatever Color.parseColor accepts, such as "#RRGGBB" or a color
   * name, then "rgb(r, g, b)", then "argb(a, r, g, b)"; anything else gives COLOR_EMPTY.
   */
  public static int parseColor(CharSequence charSequence) {
    try {
      int color = Color.parseColor(charSequence.toString());
      return color;
    } catch (IllegalArgumentException e) {
      // matches() requires the whole input to fit, and spaces may follow a comma but not precede
      // it, so "rgb(255, 0, 0)" matches but "rgb(255 ,0,0)" does not.
      Pattern pembedPatternRgb = Pattern.compile("rgb *\\( *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
      Matcher matcherRgb = pembedPatternRgb.matcher(charSequence);
      if (matcherRgb.matches()) {
        int color = Color.rgb(Integer.valueOf(matcherRgb.group(1)), Integer.valueOf(matcherRgb.group(2)), Integer.valueOf(matcherRgb
            .group(3)));
        return color;
      } else {
        Pattern pembedPatternArgb = Pattern.compile("argb *\\( *([0-9]+), *([0-9]+), *([0-9]+), *([0-9]+) *\\)");
        Matcher matcherArgb = pembedPatternArgb.matcher(charSequence);
        if (matcherArgb.matches()) {
          // The first group is alpha, so "argb(128, 0, 0, 255)" gives half-transparent blue.
          int color = Color.argb(Integer.valueOf(matcherArgb.group(1)), Integer.valueOf(matcherArgb.group(2)), Integer.valueOf(matcherArgb
              .group(3)), Integer.valueOf(matcherArgb.group(4)));
          return color;
        }
      }
    }
    return COLOR_EMPTY;
  }

  /**
   * Check if the string is a numeric
   * 
   * @param string
   *          string
   * @return boolean value is a numeric
   */
  public static boolean isNumber(String string) {
    // Only int-range integers count: "-7" is a number, but "4.2", "", null and "3000000000" make
    // Integer.parseInt throw NumberFormatException.
    try {
      Integer.parseInt(string);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Convenience method to retrieve a string within the json object JsonObject.optString
   * normally returns a default string but "null" if not existing
   * 
   * @param json
   *          Object from which the string needs to be retrieved
   * @param key
   *          key Name of the string to retrieve
   * @return retrieved string or null
   */
  public static String optString(JSONObject json, String key) {
    // isNull is true for a missing key and for an explicit JSON null, so both return Java null
    // instead of the text "null".
    if (!json.isNull(key)) {
      return json.optString(key, null);
    }
    return null;
  }

  /**
   * Convenience method to retrieve a string in a json array
   * 
   * @param json
   *          Array from which the string needs to be retrieved
   * @param index
   *          index of the string to retrieve
   * @return retrieved string or null
   */
  public static String optString(JSONArray json, int index) {
    if (!json.isNull(index)) {
      return json.optString(index, null);
    }
    return null;
  }

  public static String parseArticleId(XmlPullParser parser, String attributeName, Template template) {
    return parseArticleId(parser, attributeName, template, null);
  }

  /**
   * The template lookup runs only when the attribute exists; otherwise defaultValue is returned,
   * which the three-argument overload sets to null.
   */
  public static String parseArticleId(XmlPullParser parser, String attributeName, Template template, String defaultValue) {
    String articleBaseId = parseString(parser, attributeName, null);
    return articleBaseId != null ? template.getArticleIdByBaseId(articleBaseId) : defaultValue;
  }
  
  public static String parseCollection(String attributeValue) {
    return attributeValue != null ? attributeValue.toLowerCase() : null;
  }

  /**
   * Check that the animation is supported
   * 
   * @param animationType
   * @return the animation type, or 0 if it is not supported
   */
  public static int checkAnimation(int animationType) {
    // Keeps 0 to 5 and the values 7, 12 and 13, and maps every other value above 5 to 0, so 6
    // gives 0 and 12 stays 12; negative values pass through unchanged.
    if ((animationType > 5 && animationType != 7
        && animationType != 12 && animationType != 13)) {
      return 0;
    }
    return animationType;
  }
}
