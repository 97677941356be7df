/*
 * Bit flags naming the outside conditions that decide whether a node is shown, plus the data each
 * condition needs. Flags combine by OR, and some names share a bit: MEDIA_DOWNLOAD equals DOWNLOAD
 * and CART_EMPTY equals PORTAl_UPLOAD, while TEMPLATE_DOWNLOAD is 0 and sets no bit.
 */
package com.cybetec.calc.node;

import com.cybetec.field.type.FieldCommon;

public class ExternalVisibility {
    public static final int PORTAl_UPLOAD = 0x1;
    public static final int DOWNLOAD = 0x2;
    public static final int MEDIA_DOWNLOAD = DOWNLOAD;
    public static final int CART_EMPTY = PORTAl_UPLOAD;
    public static final int SUBMIT_BUTTON = 0x8;
    public static final int NEW_EDITION = 0x4;
    public static final int IF_ON_PAGE = 0x10;
    public static final int INSPECTION_FIELD = 0x20;
    public static final int PANEL = 0x40;
    public static final int TEMPLATE_DOWNLOAD = 0x0;

    public int visibleFlag;
    public int visibleIfOnPage;
    public FieldCommon inspectionField;
    public int panelFlag;
    public int panelLink;
    public String downloadKey;
    public int downloadType;
    public boolean regularVisibility = true;

    public ExternalVisibility() {}

    public ExternalVisibility(int visibleFlag) {
        this.visibleFlag = visibleFlag;
    }

    /**
     * OR keeps flags already set, so repeated calls only add bits; passing 0 changes nothing.
     */
    public void addVisibleFlag(int visibleFlag) {

        this.visibleFlag |= visibleFlag;

    }
}
