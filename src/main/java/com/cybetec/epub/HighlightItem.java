/*
 * Highlight stored as a cached page position plus a colour, optional notes and a BookRegion. It is
 * serialized with its own separator after the position fields of CachePageItem. Its id combines
 * the file index with the region's start and end. checkClick hit-tests the highlight's screen
 * rectangles held in rectList.
 */
package com.cybetec.epub;

import android.graphics.Rect;

import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

class HighlightItem extends CachePageItem {
    int color;
    BookRegion region;
    List<Rect> rectList = new ArrayList<Rect>();

    String id;
    String notes;

    HighlightItem(Page page, BookRegion region, int color) {
        super(page);
        this.region = region;
        this.color = color;

        createId();
    }

    HighlightItem(String token) {
        super(token);
        if (token != null) {
            // The superclass constructor calls this overridden separator too, so both split on the
            // same string. Fields 0 and 1 are its file index and offset, and the -1 limit keeps an
            // empty notes field in place.
            String values[] = token.split(separator(), -1);
            color = ParseUtils.parseInteger(values[2], 0);
            notes = values[3];
            // The region is read without formatting because its stored token already holds the
            // trimmed prefix and suffix.
            region = BookRegion.fromToken(values[4], false);

            createId();
        }
    }

    @Override
    public String toToken() {
        // Null notes are written as empty so that the field positions stay fixed.
        return super.toToken() + separator() + color + separator() + StringUtils.getEmptyIfNull(notes)
                + separator() + region.token;
    }

    private void createId() {
        // File 2 with region 120 to 145 gives the id "2~120~145".
        id = fileIndex + "~" + region.start + "~" + region.end;
    }

    @Override
    public String getId() {
        return id;
    }

    boolean checkClick(int x, int y) {
        for (Rect rect : rectList) {
            if (rect.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected String separator() {
        return "§~§";
    }
}
