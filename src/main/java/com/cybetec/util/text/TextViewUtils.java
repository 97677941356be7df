/*
 * Helpers that apply a text node's settings to an Android TextView: they pick the formatting
 * flags, gravity and font, and locate a link span under a touch. setAlignedText runs the text
 * through TextFormatter.format with flags derived from the node, then sets gravity via
 * checkTextAlignment before setting the text. findLinkSpan temporarily clears the view's gravity
 * while it probes the layout and restores it afterward.
 */
package com.cybetec.util.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.cybetec.calc.PanelLink;
import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.calc.node.ui.UINodeTextBase;
import com.cybetec.model.template.FontStyle;
import com.cybetec.util.parser.LinkSpan;

public class TextViewUtils {

    public static boolean checkLinkedPanel(final PanelLink link, final int panelIndex, final String articalId) {
        // True only for a non-null link whose article equals articalId (TextUtils.equals accepts
        // nulls) and whose panelId equals panelIndex.
        return link != null &&
                TextUtils.equals(articalId, link.article) &&
                link.panelId == panelIndex;
    }

    public static void setAlignedText(TextView textView, UINodeTextBase node, CharSequence text, boolean isTTS) {

        // Empty or null text skips formatting but still sets gravity.
        if (text == null || text.length() == 0) {
            checkTextAlignment(textView, node, text);
            textView.setText(text);
            return;
        }

        if (isTTS && !node.isHtmlText) {
            text = StringUtils.clearDirChar(text);
            text = StringUtils.applyTextReading(text, node.textStyle);
        }

        int flags = TextFormatter.JUSTIFY_WIDTH;
        // Width justification is kept only for alignment 9, 10 or 11; any other value clears it,
        // e.g. 4 leaves flags at 0 before the other options are added.
        flags &= ~(node.alignment==9||node.alignment==10||node.alignment==11?0:TextFormatter.JUSTIFY_WIDTH);
        flags |= node.wrapToHeight?TextFormatter.JUSTIFY_HEIGHT:0;
        flags |= node.truncate?TextFormatter.TRUNCATE:0;
        flags |= node.ellipsis?TextFormatter.ELLIPSIS:0;

        CharSequence seq = TextFormatter.format(text, textView.getPaint(), node.rect.width(),
                node.rect.height(), flags, node.spacing);

        checkTextAlignment(textView, node, seq);
        textView.setText(seq);
    }

    public static void setTextStyle(TextView view, UINodeTextBase node) {
        // The spacing multiplier is applied only when it differs from 1.
        if (node.spacing != 1) {
            view.setLineSpacing(0, node.spacing);
        }
        view.setIncludeFontPadding(false);
        FontStyle ft;
        // The focused style is used only for a UINodeText that supports focus and currently has
        // it.
        if (node.haveFocusState && node.currentFocus &&
                (node instanceof UINodeText)) {
            ft = ((UINodeText)node).focusedTextStyle;
        } else {
            ft = node.textStyle;
        }
        if (ft != null) {
            view.setTypeface(ft.typeface, ft.faceStyle);
            view.setTextColor(ft.color);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ft.size * node.textZoom);
        }
    }

    /**
     * Horizontal gravity comes from groups of three (0-2 left, 3-5 center, 6-8 right); other
     * values follow the text direction. Vertical gravity is top for 0, 3, 6, 9, 12, centered for
     * 1, 4, 7, 10, 13, and bottom otherwise; e.g. 10 gives center-vertical with left or right by
     * direction.
     */
    public static void checkTextAlignment(TextView view, UINodeTextBase node, CharSequence seq) {
        int alignment;
        switch (node.alignment) {
            case 6:
            case 7:
            case 8:
                alignment = Gravity.RIGHT;
                break;
            case 0:
            case 1:
            case 2:
                alignment = Gravity.LEFT;
                break;
            case 3:
            case 4:
            case 5:
                alignment = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                if (StringUtils.isRTL(seq)) {
                    alignment = Gravity.RIGHT;
                } else {
                    alignment = Gravity.LEFT;
                }
        }
        switch (node.alignment) {
            case 12:
            case 0:
            case 3:
            case 6:
            case 9:
                alignment |= Gravity.TOP;
                break;
            case 1:
            case 4:
            case 7:
            case 10:
            case 13:
                alignment |= Gravity.CENTER_VERTICAL;
                break;
            default:
                alignment |= Gravity.BOTTOM;
        }

        view.setGravity(alignment);
    }

    public static LinkSpan findLinkSpan(TextView libelNode, Spannable sl, MotionEvent e) {
        int gravity = libelNode.getGravity();
        libelNode.setGravity(Gravity.NO_GRAVITY);

        // Converts the touch point into layout coordinates by removing padding and adding scroll.
        int x = (int)e.getX();
        int y = (int)e.getY();
        x -= libelNode.getTotalPaddingLeft();
        y -= libelNode.getTotalPaddingTop();
        x += libelNode.getScrollX();
        y += libelNode.getScrollY();
        final int margin = 20;
        Layout l = libelNode.getLayout();
        // The touch point is tried first, then eight points 20 pixels around it; the first one
        // over a LinkSpan wins.
        int[][] field = new int[][]{ {x,y}, { x+margin,y },{x-margin,y},{x,y+margin},
                {x+margin,y+margin}, {x-margin,y+margin}, {x,y-margin},{x+margin,y-margin},{x-margin,y-margin}};
        LinkSpan[] spans = null;
        int i=0;
        while (spans==null && i<field.length) {
            int line = l.getLineForVertical(field[i][1]);
            int off = l.getOffsetForHorizontal(line, field[i][0]);
            LinkSpan[] s = sl.getSpans(off, off, LinkSpan.class);
            if (s.length!=0) {
                spans = new LinkSpan[1];
                spans[0] = s[0];
            }
            i++;
        }
        libelNode.setGravity(gravity);
        return (spans==null || spans.length==0) ? null : spans[0];
    }

    public static boolean isNullKeyboard(final int keyboard) {
        return keyboard == 0 || keyboard == 128;
    }
}
