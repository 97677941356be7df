/*
 * Collects shared constants: push keys, notification ids, the zoom steps with the index of the
 * default step, and codes for which fields to check.
 */
package com.cybetec;

public class Constants {

    public static final String PUSH_URL = "l";
    public static final String PUSH_CMD = "l" + "l";

    /**
     * Separate ids, so a notification of one kind replaces only an earlier one of the same kind.
     */
    public static final int NOTIFICATION_ALARM = 2001;
    public static final int NOTIFICATION_BEACON = 2002;
    public static final int NOTIFICATION_PUSH = 2003;

    // zoom configuration
    public static final float[] ZOOM_ARRAY = {0.5f, 0.75f, 1.0f, 1.25f, 1.50f, 2.0f};
    /**
     * Index into ZOOM_ARRAY, so the default zoom is 1.0f.
     */
    public static final int ZOOM_DEFAULT_NUMBER = 2;

    public static final int CHECK_FIELDS_ALL = 0;
    public static final int CHECK_FIELDS_FLIPPER_HORIZONTAL = 1;
    public static final int CHECK_FIELDS_FLIPPER_VERTICAL = 2;
    public static final int CHECK_FIELDS_FLIPPER_BOTH = 3;

    public static final int CHECK_FIELDS_MASK_VISIBLE = 2;
    public static final int CHECK_FIELDS_MASK_WITHOUT_MASK = 4;
}
