/*
 * Reshapes a text for a fixed box: it can cut it to the visible height (optionally ending at a
 * word with "..."), spread line heights over the box, and pad spaces so wrapped lines fill the
 * width. format builds a StaticLayout, trims and re-lays the text, then hands one
 * SpannableStringBuilder to justifyByHeight (which attaches MySpan) and justifyByWidth (which
 * inserts spaces). The width pass uses the static sShift counter and the lazily built sSpacers
 * cache, so it is not reentrant across threads. checkListSpans separately breaks wrapped list
 * items with indented new lines.
 */
package com.cybetec.util.text;

import android.graphics.Paint;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.LineHeightSpan;

import com.cybetec.util.parser.ListItemSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TextFormatter {
    public static final int JUSTIFY_WIDTH  = 0x01;
    public static final int JUSTIFY_HEIGHT = 0x02;
    public static final int ELLIPSIS = 0x04;
    public static final int TRUNCATE = 0x08;

    private static final String EMPTY_SPACE = "\n";
    private static final String IDENTITY_SPACE = " ";
    private static final char   SPACE_CHAR = ' ';

    private static final int    MAX_SPACES = 400;
    private static String[]     sSpacers;
    /**
     * Running count of characters inserted by the current justifyByWidth pass; it maps layout
     * offsets, taken before any edit, onto the edited builder.
     */
    private static int          sShift;    

    public static CharSequence format(CharSequence text, TextPaint paint, int width, int height, 
            int flags, float spacing) {
        if (flags == 0) {
            return text;
        }
        // Trailing newlines are stripped so empty last lines are not given a share of the height.
        if ((flags & JUSTIFY_HEIGHT) > 0) {
            int i = text.length();
            while (i > 0 && text.charAt(i-1) == '\n') {
                i--;
                text = text.subSequence(0, i);
            }
        }
        StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, 
                spacing, 0, false);
        int lines = layout.getLineCount();
        // Cutting is only tried when the layout wraps to more than one line.
        if (lines>1 && ((flags & TRUNCATE)>0 || (flags & ELLIPSIS)>0)) {
            int oldlen = text.length();
            text = StringUtils.getVisibleText(layout, height);
            int len = text.length();
            // Ellipsis ends at a word: the last space before the final two characters becomes the
            // cut point, e.g. "one two thr" gives space index 7 and "one two...".
            if (oldlen!=len && (flags & ELLIPSIS)>0 && len>3) {
                int i = text.subSequence(0, len-2).toString().lastIndexOf(" ");
                if (i>0) {
                    text = text.subSequence(0, i) + "...";
                    len = text.length();
                }
            }
            // call layout again
            if ((oldlen!=len && (flags & JUSTIFY_HEIGHT)>0) || (flags & JUSTIFY_WIDTH)>0) {
                layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_CENTER, spacing, 0, false);
            }
        }
        // A SpannableStringBuilder passed in is edited in place, not copied.
        final SpannableStringBuilder builder = (text instanceof SpannableStringBuilder) ?
                (SpannableStringBuilder)text : new SpannableStringBuilder(text);
        if ((flags & JUSTIFY_HEIGHT)>0) {
            justifyByHeight(builder, layout, height);
        }
        if ((flags & JUSTIFY_WIDTH)>0) {
            justifyByWidth(builder, layout, width, paint);
        }
        return builder;
    }

    /**
     * Entry i holds i spaces; entry 0 stays null, which replacer never reads because it returns on
     * zero. Built only on the first call, so later counts are ignored.
     */
    private static void fillSpacers(int count) {
        if (sSpacers != null) {
            return;
        }
        sSpacers = new String[count];
        StringBuilder oldstr = new StringBuilder("");
        for (int i=1; i<count; i++) {
            oldstr.append(IDENTITY_SPACE);
            sSpacers[i] = oldstr.toString();
        }
    }

    /**
     * Spreads spare height over the gaps between lines: each line after the first gets its ascent
     * pushed up by mHeight, and the first mSecondAddCount lines get one more pixel. With 10 spare
     * pixels over 4 lines, mHeight is 3 and one line gets the extra pixel. Needs at least two
     * lines, which justifyByHeight ensures.
     */
    private static class MySpan implements LineHeightSpan {
        private final int mHeight;
        private final int mSecondAddCount;
        private final int[] mLines;
        private int mCurrentLine = 0;

        MySpan(int totalh, int[] lines) {
            mHeight = totalh / (lines.length-1);
            mSecondAddCount = totalh % (lines.length-1);
            mLines = lines;
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end,
                int spanstartv, int v, Paint.FontMetricsInt fm) {
            if (mCurrentLine>0) {
                fm.ascent = mLines[mCurrentLine] - mHeight;
            }
            if (mCurrentLine < mSecondAddCount) {
                fm.ascent--;
            }
            mCurrentLine++;
            if (mCurrentLine == mLines.length) {
                mCurrentLine = 0;
            }
        }
    }

    private static void justifyByWidth(SpannableStringBuilder builder, StaticLayout layout, int w, TextPaint paint) {
        sShift = 0;
        // The last line is left ragged; widths are read before any insertion because the layout is
        // not rebuilt while spaces are added.
        final int lines = layout.getLineCount() - 1;
        final List<Float> lns = new ArrayList<>();
        for (int i=0; i<lines; i++) {
            lns.add(layout.getLineWidth(i));
        }
        fillSpacers(MAX_SPACES);

        int start_line = 0;
        for (int line=0; line<lines; line++) {
            final int line_end = layout.getLineEnd(line);
            final int end_line = line_end + sShift;
            start_line += sShift;
            // Lines ending in a newline close a paragraph and are not stretched.
            if (builder.charAt(end_line - 1) != '\n') {
                final List<Integer> spaces = findSpacePositions(builder, start_line, end_line);
                alignmentRow(builder, spaces, start_line, end_line, lns.get(line),
                        w, paint, builder.charAt(end_line - 1) == SPACE_CHAR);
            }
            start_line = line_end;
        }
    }

    private static List<Integer> findSpacePositions(final SpannableStringBuilder builder, int start, int end) {
        final List<Integer> result = new ArrayList<>();
        // The scan stops before the builder's final character.
        end = (end < builder.length()) ? end : builder.length() - 1;
        for (int i=start; i<end; i++) {
            if (builder.charAt(i) == SPACE_CHAR) {
                result.add(i);
            }
        }
        return result;
    }

    private static void replacer(SpannableStringBuilder builder, int cnt, int start, int end) {
        if (cnt == 0) {
            return;
        }
        // A zero-length replace inserts cnt spaces in front of the existing one; cnt must stay
        // below MAX_SPACES.
        builder.replace(start, start, sSpacers[cnt]);
    }
    
    private static void setEmptySpace(SpannableStringBuilder builder, int start, int end) {
        builder.replace(start, end, EMPTY_SPACE);

    }

    /**
     * A trailing space on the row is left out of the gaps and its width is removed from the
     * measured width, since it does not show. The pixels still missing, e.g. 300 - (290 - 5) = 15,
     * are split over the gaps by fillEmptySpace and each gap gets that many extra spaces; shift
     * keeps later positions correct after insertions.
     */
    private static void alignmentRow(SpannableStringBuilder builder, List<Integer> spaces, 
            int start, int end, float total_width, float need_width, TextPaint paint, boolean ends_space) {

        final int space_cnt = spaces.size();
        if (space_cnt == 0) {
            return;
        }

        final int cnt = ends_space ? space_cnt - 1 : space_cnt; 
        int endspace_width = 0;
        int[] in = new int[cnt];
        int[] out = new int[cnt];
        int shift = 0;        
        int idx = 0;
        for (Integer pos : spaces) {
            final int next = pos + 1;
            final int space_width = (int)Layout.getDesiredWidth(builder, pos, next, paint);
            if (idx == cnt) {
                endspace_width = space_width;
                break;
            } else {
                final int cons_width = measureSpace(builder, pos, next, paint);
                in[idx] = space_width;
                out[idx] = cons_width;
                idx ++;
            }
        }
        final int width = (int)(need_width - (total_width - endspace_width));
        final int[] outcnt = fillEmptySpace(in, out, width);
        idx = 0;
        for (Integer pos : spaces) {
            if (ends_space && idx == cnt) {
                // The trailing space becomes a newline, one character for one, so the line still
                // breaks at the same spot after widening.
                setEmptySpace(builder, pos+shift, pos+shift+1);
            } else {
                replacer(builder, outcnt[idx], pos + shift, pos + shift + 1);
                shift += outcnt[idx];
            }
            idx ++;
        }
        sShift += shift;
    }

    /**
     * Measures one space as it would look at that position by inserting it, measuring, and
     * deleting it again, leaving the builder as it was.
     */
    private static int measureSpace(final SpannableStringBuilder builder, int start, int end, TextPaint paint) {
        builder.replace(start, start, IDENTITY_SPACE);
        int len = (int)Layout.getDesiredWidth(builder, start, start+1, paint);
        builder.delete(start, start+1);
        return len;
    }

    /**
     * Each round picks the gap with the smallest current width whose added space still fits the
     * remaining width, counts one space for it, and lowers the budget. With in {3,3}, out {3,3}
     * and width 7: gap 0 gets one (width 4), gap 1 gets one (width 1), then nothing fits and {1,1}
     * is returned.
     */
    private static int[] fillEmptySpace(int[] inlen, int[] outlen, int width) {
        int min = Integer.MAX_VALUE;
        int size = 0;
        int rest = 0;
        int pos = 0;
        int[] result = new int[outlen.length];

        while (true) {
            min = Integer.MAX_VALUE;
            for (int i=0; i<outlen.length; i++) {
                size = outlen[i];
                rest = width - size;
                if (inlen[i] < min && rest >= 0) {
                    pos = i;
                    min = inlen[i];
                }
            }
            if (min == Integer.MAX_VALUE) {
                return result;
            }
            result[pos]++;
            inlen[pos] += size;
            width = rest;
        }
    }

    private static void justifyByHeight(SpannableStringBuilder builder, StaticLayout layout, int h) {
        int lines = layout.getLineCount();
        if (lines<=1) {
            return;
        }
        final int[] mas = new int[lines];
        for(int i=0;i<lines;i++) {
            int line = layout.getLineAscent(i);
            mas[i] = line;
            // Ascent is negative and descent positive, so this subtracts each line's height and
            // leaves the spare height; e.g. 100 with three lines of -20/5 leaves 25.
            h += line-layout.getLineDescent(i);
        }
        if (h>0) {
            builder.setSpan(new MySpan(h, mas), 0, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * For each ListItemSpan that wraps, the start of every wrapped line after its first (unless it
     * equals the span end) gets "\n\t\t" so continuation lines start indented. Offsets come from a
     * layout of txt, and builder is txt or a copy of it, so they match.
     */
    public static CharSequence checkListSpans(CharSequence txt, TextPaint paint, int w, float spacing) {
        ListItemSpan[] spans = new ListItemSpan[0];
        if (txt instanceof Spannable) {
            spans = ((Spannable)txt).getSpans(0, txt.length(), ListItemSpan.class);
        }
        if (spans.length>0) {
            StaticLayout lineLayout = new StaticLayout(txt, paint, w, Layout.Alignment.ALIGN_CENTER, spacing, 0, false);
            SpannableStringBuilder builder = (txt instanceof SpannableStringBuilder) ?
                    (SpannableStringBuilder)txt : new SpannableStringBuilder(txt);
            List<Integer> breaklinespos = new ArrayList<Integer>();
            for (ListItemSpan sp : spans) {
                Spannable spn = (Spannable)txt;
                int b = spn.getSpanStart(sp);
                int e = spn.getSpanEnd(sp);
                int firstLine = lineLayout.getLineForOffset(b);
                int lastLine = lineLayout.getLineForOffset(e);
                while (lastLine>=0 && firstLine!=lastLine) {
                    int l = lineLayout.getLineStart(lastLine);
                    if (l!=e) {
                        breaklinespos.add(l);
                    }
                    lastLine--;
                }
            }
            // Inserted from the last position back, so the three characters each insertion adds
            // shift none of the positions still to come.
            Collections.sort(breaklinespos, Collections.reverseOrder());
            for (int i: breaklinespos) {
                builder.insert(i, "\n\t\t");
            }
            return builder;
        }
        return txt;
    }
}
