/*
 * Stateless text helpers for hashing, empty checks, splitting, regex masks, StaticLayout measuring
 * and clipping, text direction and phonetic codes. getFirstCharacterDirectionality feeds isRTL and
 * isLTR, which getReadingCharacter uses to decide whether applyTextReading prepends a
 * right-to-left mark. splitString and soundEx2 use isEnglishLetter and isHebrewLetter to decide
 * what counts as a letter.
 */
package com.cybetec.util.text;

import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.cybetec.model.template.FontStyle;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.codec.language.Soundex;

public class StringUtils {
  private static final Soundex SOUNDEX = new Soundex();
  
  /**
   * Hashes the bytes in the platform default charset and writes each digest byte as two lowercase
   * hex digits, so 0x0a becomes "0a"; if MD5 is unavailable, the result is an empty string.
   */
  public static String md5(String string) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(string.getBytes());
      byte byteData[] = md.digest();

      StringBuffer hexString = new StringBuffer();
      for (byte element : byteData) {
        String hex = Integer.toHexString(0xff & element);
        while(hex.length() < 2){
          hex = "0" + hex; 
        }
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return "";
  }

  public static String trimString(String strinToTrim) {
    if (strinToTrim != null) {
      strinToTrim = strinToTrim.trim();
    }
    return strinToTrim;
  }

  /**
   * Splits the string to rows (separate parameters)
   * 
   * @param string
   * @return array of strings representing text in every row
   */
  public static String[] splitRowsString(String string) {
    // If any CRLF is present, only CRLF separates rows, so a lone "\n" stays inside a row; null
    // input returns null.
    String[] split = null;
    if (string != null) {
      if (string.contains("\r\n")) {
        split = string.split("\r\n");
      } else {
        split = string.split("\n");
      }
    }
    return split;
  }

  /**
   * value must not be null; null elements in the collection never match.
   */
  public static boolean containsIgnoreCase(Collection<String> collection, String value) {
    for (String strValue : collection) {
      if (value.equalsIgnoreCase(strValue)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Check whethers list1 and list2 intersect with each other
   * 
   * @param list1
   * @param list2
   * @return true if they are intersecting and false otherwise
   */
  public static boolean intersect(List<String> list1, List<String> list2) {
    // The comparison uses equals and is case-sensitive; a null list on either side counts as no
    // intersection.
    if (list1 != null && list2 != null) {
      for (String value : list1) {
        if (list2.contains(value)) {
          return true;
        }
      }
    }
    return false;
  }

  public static boolean isEmpty(CharSequence str) {
    return TextUtils.isEmpty(str);
  }
  
  public static boolean isNotEmpty(CharSequence str) {
    return !isEmpty(str);
  }
  
  public static boolean isNotEmpty(Editable str) {
    return str != null && !isEmpty(str.toString());
  }

  /**
   * The literal text "null" in any case also counts as empty.
   */
  public static boolean isEmptyOrNull(String input) {
    return input == null || input.length() == 0 || "null".equalsIgnoreCase(input);
  }

  /**
   * The whole input must match, because matches() is used, so mask "[0-9]+" accepts "123" but
   * rejects "12a". A null mask accepts anything, and an invalid mask rejects everything.
   */
  public static boolean checkValidToMask(String ch, String maskOfInput) {
    boolean isOk = false;
    if (maskOfInput != null) {
      try {
        Pattern pattern_singleLine = Pattern.compile(maskOfInput, Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
        isOk = pattern_singleLine.matcher(ch).matches();
      } catch (PatternSyntaxException e) {
        e.printStackTrace();
      }
    } else {
      isOk = true;
    }
    return isOk;
  }

  /**
   * The -1 limit keeps trailing empty pieces, so "a,b,," gives four elements instead of two.
   */
  public static String[] split(String string, String delimiter, boolean retainBlank) {
    String[] split;
    if (retainBlank) {
      split = string.split(delimiter, -1);
    } else {
      split = string.split(delimiter);
    }
    return split;
  }

  public static Pair<CharSequence, CharSequence> getVisibleText(CharSequence text, int width, int height, TextPaint paint,
      float lineSpacing) {
    StaticLayout textLayout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacing, 0.0f, false);
    int lineCount = textLayout.getLineCount();
    int firstVisibleLine = 0;
    int firstVisibleLineTop = 0;
    int lastVisibleLine;

    // skip leading lines that contain only a line break
    for (int i = firstVisibleLine; i < lineCount; i++) {
      CharSequence lineStr = text.subSequence(textLayout.getLineStart(i), textLayout.getLineEnd(i));
      if (lineStr.length() == 1 && lineStr.toString().charAt(0) == '\n') {
        firstVisibleLine = i + 1;
        firstVisibleLineTop = textLayout.getLineBottom(i);
      } else {
        break;
      }
    }
    for (lastVisibleLine = firstVisibleLine; lastVisibleLine < lineCount; lastVisibleLine++) {
      if (textLayout.getLineBottom(lastVisibleLine) > height + firstVisibleLineTop) {
        break;
      }
    }
    // The loop stops at the first overflowing line, or at lineCount if all lines fit, so stepping
    // back one gives the last line that fits.
    lastVisibleLine--;

    CharSequence visibleText;
    CharSequence invisibleText;
    // Reached when every line is a bare newline.
    if (firstVisibleLine >= lineCount) {
      visibleText = "";
      invisibleText = "";
    } else {
      int start = textLayout.getLineStart(firstVisibleLine);
      int end = textLayout.getLineEnd(lastVisibleLine);
      int invisibleStart = textLayout.getLineEnd(lastVisibleLine);
      int invisibleEnd = text.length();
      visibleText = text.subSequence(start, end);
      invisibleText = text.subSequence(invisibleStart, invisibleEnd);
    }
    Pair<CharSequence, CharSequence> pair = new Pair<CharSequence, CharSequence>(visibleText, invisibleText);
    return pair;
  }

  /**
   * Find visible text by given height.
   * 
   * @param tempStaticLayout
   * @param maxHeight
   * @return visible text
   */
  public static CharSequence getVisibleText(StaticLayout tempStaticLayout, int maxHeight) {
    // When the text overflows, whole lines are kept up to the last one whose bottom is within
    // maxHeight; if even the first line is too tall, the result is empty.
    if (tempStaticLayout.getHeight() <= maxHeight) {
      return tempStaticLayout.getText();
    }
    int numOfLines = tempStaticLayout.getLineCount();
    int lastLine = 0;
    // find last line that fits into the given height
    for (int i = 0; i <= numOfLines; i++) {
      if (tempStaticLayout.getLineBottom(i) > maxHeight) { // check against original height
        lastLine = i - 1;
        break;
      }
    }
    if (lastLine >= 0) {
      CharSequence originalMessage = tempStaticLayout.getText();
      return originalMessage.subSequence(0, tempStaticLayout.getLineEnd(lastLine));
    } else {
      return "";
    }
  }

  /**
   * get text height
   * 
   * @param text
   * @param width
   * @param paint
   * @param lineSpacing
   * @return
   */
  public static int getTextHeight(CharSequence text, int width, TextPaint paint, float lineSpacing) {
    int textHeight = 0;
    // The height depends on width, paint and the spacing multiplier; centre alignment does not
    // change it.
    StaticLayout textLayout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, lineSpacing, 0.0f, false);
    textHeight += textLayout.getHeight();
    return textHeight;
  }

  /**
   * Calculate the width of a line with StyleSpan
   * 
   * @param text
   * @return
   */
  public static int getTextWidth(CharSequence text, TextPaint paint) {
    int width = 0;
    // A SpannableStringBuilder that has spans is laid out 10000 pixels wide and its line widths
    // are summed, so style spans are measured; everything else uses paint.measureText alone.
    if (text instanceof SpannableStringBuilder) {
      SpannableStringBuilder SpannableStringBuilder = (SpannableStringBuilder) text;
      Object[] spans = SpannableStringBuilder.getSpans(0, SpannableStringBuilder.length(), Object.class);
      // if spans are empty, we need to measure the text by lower cost (measureText)
      if (spans != null && spans.length > 0) {
        StaticLayout textLayout = new StaticLayout(text, paint, 10000, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        int lines = textLayout.getLineCount();
        for (int i = 0; i < lines; i++) {
          // The compound assignment truncates to int after each addition.
          width += textLayout.getLineWidth(i);
        }
        return width;
      }
    }
    width = (int) paint.measureText(text, 0, text.length());
    return width;
  }

  /**
   * Skips weak and neutral characters such as digits and spaces, so "12 abc" gives left-to-right;
   * text with no strong character gives DIRECTIONALITY_UNDEFINED.
   */
  public static byte getFirstCharacterDirectionality(CharSequence text) {
    final int length = text.length();
    for (int i = 0; i < length; i++) {
      byte directionality = Character.getDirectionality(text.charAt(i));
      switch (directionality) {
      case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
      case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
      case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
        return directionality;
      }
    }
    return Character.DIRECTIONALITY_UNDEFINED;
  }

  public static boolean isRTL(CharSequence text) {
    byte directionality = getFirstCharacterDirectionality(text);
    return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
  }

  public static boolean isLTR(CharSequence text) {
    byte directionality = getFirstCharacterDirectionality(text);
    return directionality == Character.DIRECTIONALITY_LEFT_TO_RIGHT;
  }

  public static CharSequence clearDirChar(CharSequence text) {
    if (text != null && text.length() > 0) {
      // strip a leading left-to-right or right-to-left override character
      if (text.charAt(0) == '\u202d' || text.charAt(0) == '\u202e') {
        // Only the first character is checked, so a single leading override is removed.
        return TextUtils.substring(text, 1, text.length());
      }
    }
    return text;
  }
  
  public static CharSequence applyTextReading(CharSequence text, FontStyle fontStyle) {
    String textReading = getReadingCharacter(text, fontStyle);
    if (textReading != null) text = TextUtils.concat(textReading, text);
    return text;
  }

  /**
   * A missing style counts as textReading -1. A value of 1 always adds the mark, unless the style
   * is patched, in which case the mark is added only for text that starts left-to-right. A value
   * of -1 adds the mark only for text that starts right-to-left, and any other value adds nothing.
   */
  private static String getReadingCharacter(CharSequence text, FontStyle fontStyle) {
    int textReading = fontStyle != null ? fontStyle.textReading : -1;
    boolean patched = fontStyle != null ? fontStyle.patched : false;
    
    // "\u200f" is the right-to-left mark
    if (textReading == 1) {
      if (patched) {
        return isLTR(text) ? "\u200f" : null;
      }
      return "\u200f";
    } else if (textReading == -1) {
      return isRTL(text) ? "\u200f" : null;
    }
    return null;
  }

  /**
   * Spaces inside the text are kept, so " a b&nbsp; " becomes "a b".
   */
  public static String removeAllSpaces(String input) {
    String output = null;
    if (input != null) {
      // remove leading and trailing White space characters
      output = input.trim();
      // remove non-breaking space entities
      output = output.replaceAll("&nbsp;", "");
    }
    return output;
  }
  
  public static String[] parseStringToWords(String string) {
    string = "This is a sentence.  This is a question, right?  Yes!  It is.";
    String[] strArr = string.split("[ .,;?!]+");
    return strArr;
  }
  
  /**
   * Collects runs of English or Hebrew letters, each with its start index and the index just past
   * its end; digits, apostrophes and all other characters end a run. For "ab, c" the result is
   * ("ab", 0, 2) and ("c", 4, 5).
   */
  public static Word[] splitString(String string) {
    List<Word> strList = new ArrayList<Word>();
    char ch;
    StringBuilder word = null;
    int start = -1;

    for (int i = 0; i < string.length(); i++) {
      ch = string.charAt(i);

      if (StringUtils.isEnglishLetter(ch) || StringUtils.isHebrewLetter(ch)) {
        if (word == null) {
          word = new StringBuilder();
          start = i;
        }
        word.append(ch);

        // No separator closes a run that reaches the end of the string, so it is added here.
        if (i == string.length() - 1) {
          strList.add(new Word(word.toString(), start, i + 1));
        }
      } else {
        if (word != null) {
          strList.add(new Word(word.toString(), start, i));
          word = null;
          start = -1;
        }
      }
    }
    
    Word[] strArr = new Word[strList.size()];
    strArr = strList.toArray(strArr);
    return strArr;
  }

  /**
   * String to phonetic representation
   * 
   * @param string
   *          String of English characters
   * @return Phonetic representation of the String
   */
  public static String soundEx(String string) {
    return SOUNDEX.soundex(string);
  }

  /**
   * Codes each word separately: the first letter is kept, later consonants map to digits, and
   * vowels together with H, W and Y become '0', which is never written. Characters outside A-Z
   * break words, and one space is written between coded words. Codes are neither padded nor cut,
   * so "Rob Roy" gives "R1 R".
   */
  public static String soundEx1(String string) {
    StringBuilder phoneticValue = new StringBuilder();
    string = string.toUpperCase();
    char[] alphabet = string.toCharArray();
    char prevCh = ' ';

    for (char ch : alphabet) {
      if (ch < 'A' || ch > 'Z') ch = ' ';
      
      // keep the first letter of each word as is
      if (prevCh == ' ' && ch != ' ') {
        phoneticValue.append(ch);
        prevCh = ch;
        continue;
      }
      
      if (ch != ' ') {
        switch (ch) {
        case 'B':
        case 'F':
        case 'P':
        case 'V':
          ch = '1'; 
          break;        
        case 'C':
        case 'G':
        case 'J':
        case 'K':
        case 'Q':
        case 'S':
        case 'X':
        case 'Z':
          ch = '2';
          break;
        case 'D':
        case 'T':
          ch = '3';
          break;
        case 'L':
          ch = '4';
          break;
        case 'M':
        case 'N':
          ch = '5';
          break;
        case 'R':
          ch = '6';
          break;
        default:
          ch = '0';
          break;        
        }
      }
      
      // remove repeats or paddings
      if (ch != prevCh && ch != '0') {
        phoneticValue.append(ch);
      }

      prevCh = ch;
    }

    return phoneticValue.toString();
  }

  /**
   * Works like soundEx1 on lower-cased text, but it also codes Hebrew letters, and b, f, p, v map
   * to '2' while c, g, s and similar letters map to '1', so "robert" gives "r263".
   */
  public static String soundEx2(String string) {
    StringBuilder phoneticValue = new StringBuilder();
    string = string.toLowerCase();
    char[] alphabet = string.toCharArray();
    char prevCh = ' ';

    for (char ch : alphabet) {
      if (!isEnglishLetter(ch) && !isHebrewLetter(ch)) ch = ' ';
      
      // keep the first letter of each word as is
      if (prevCh == ' ' && ch != ' ') {
        phoneticValue.append(ch);
        prevCh = ch;
        continue;
      }
      
      if (ch != ' ') {
        switch (ch) {
        case 'b':
        case 'f':
        case 'p':
        case 'v':
        case 'ב':
        case 'פ':
        case 'ף':
        case 'ח':
        case 'כ': 
        case 'ך': 
          ch = '2'; 
          break;        
        case 'c':
        case 'g':
        case 'j':
        case 'k':
        case 'q':
        case 's':
        case 'x':
        case 'z':
        case 'ג':
        case 'ק':
        case 'ש':
        case 'ס':
        case 'ץ':
        case 'צ':
        case 'ז':
          ch = '1';
          break;
        case 't':
        case 'd':
        case 'ת':
        case 'ט':
        case 'ד':
          ch = '3';
          break;
        case 'l':
        case 'ל':
          ch = '4';
          break;
        case 'm':
        case 'n':
        case 'מ':
        case 'ם':
        case 'ן':
        case 'נ':
          ch = '5';
          break;
        case 'r':
        case 'ר':
          ch = '6';
          break;
        default:
          ch = '0';
          break;        
        }
      }
      
      // remove repeats or paddings
      if (ch != prevCh && ch != '0') {
        phoneticValue.append(ch);
      }

      prevCh = ch;
    }

    return phoneticValue.toString();
  }

  public static String getEmptyIfNull(String title) {
    return (title == null)? "" : title;
  }
  
  public static boolean isEnglishLetter(char ch) {
    return ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z'));
  }

  /**
   * The alef-to-tav range includes the final letter forms but not the vowel points.
   */
  public static boolean isHebrewLetter(char ch) {
    return (ch >= 'א' && ch <= 'ת');
  }
}
