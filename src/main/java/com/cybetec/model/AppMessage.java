/*
 * Defines the app's fixed set of user messages, each pairing a display type code with a message
 * id, and resolves a message's text from a Template on first request. getDisplayText maps the id
 * to an article through the template's base-id lookup, reads tag 12 of that article's data and
 * caches it in the instance. The constants are static singletons, so the cached text is shared by
 * all callers. The first successful lookup fixes it for the life of the process, even if a
 * different template is passed later. createChild derives a message with the same type and a new
 * id.
 */
package com.cybetec.model;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;

public class AppMessage {

    /**
     * Type codes kept in the type field; this class never branches on them, so display behaviour
     * is up to whoever reads type.
     */
    public static final int TYPE_OK = 0;
    public static final int TYPE_FLASH = 1;
    public static final int TYPE_CONFIRMATION = 2;
    public static final int TYPE_STRING = 3;

    /**
     * Ids run from !M1001 to !M1064 in declaration order, one per constant; a duplicate id would
     * make two constants resolve to the same template article.
     */
    public static final AppMessage DOWNLOAD_FAILED = new AppMessage(TYPE_OK, "!M1001");
    public static final AppMessage DOWNLOAD_COLLECTION = new AppMessage(TYPE_OK, "!M1002");
    public static final AppMessage DOWNLOAD_ZIP = new AppMessage(TYPE_OK, "!M1003");
    public static final AppMessage SOCIAL_EMAIL = new AppMessage(TYPE_OK, "!M1004");
    public static final AppMessage SOCIAL_TWEET = new AppMessage(TYPE_OK, "!M1005");
    public static final AppMessage SOCIAL_SHARE = new AppMessage(TYPE_OK, "!M1006");
    public static final AppMessage CART_UNAVAILABLE = new AppMessage(TYPE_OK, "!M1007");
    public static final AppMessage CART_FILL = new AppMessage(TYPE_OK, "!M1008");
    public static final AppMessage CART_CLEAR = new AppMessage(TYPE_CONFIRMATION, "!M1009");
    public static final AppMessage SEARCH_START = new AppMessage(TYPE_FLASH, "!M1010");
    public static final AppMessage SEARCH_FINISH = new AppMessage(TYPE_FLASH, "!M1011");
    public static final AppMessage SEARCH_EMPTY = new AppMessage(TYPE_FLASH, "!M1012");
    public static final AppMessage UPLOAD_START = new AppMessage(TYPE_FLASH, "!M1013");
    public static final AppMessage UPLOAD_DONE = new AppMessage(TYPE_FLASH, "!M1014");
    public static final AppMessage UPLOAD_FAILED = new AppMessage(TYPE_OK, "!M1015");
    public static final AppMessage PHOTO_CLEAR = new AppMessage(TYPE_CONFIRMATION, "!M1016");
    public static final AppMessage PHOTO_ERROR = new AppMessage(TYPE_OK, "!M1017");
    public static final AppMessage SOCIAL_WHATSAPP = new AppMessage(TYPE_OK, "!M1018");
    public static final AppMessage VERSION_OLD = new AppMessage(TYPE_OK, "!M1019");
    public static final AppMessage PORTAL_MISMATCH = new AppMessage(TYPE_OK, "!M1020");
    public static final AppMessage PORTAL_START = new AppMessage(TYPE_FLASH, "!M1021");
    public static final AppMessage PORTAL_FINISH = new AppMessage(TYPE_FLASH, "!M1022");
    public static final AppMessage PORTAL_CONNECTION = new AppMessage(TYPE_OK, "!M1023");
    public static final AppMessage PORTAL_PASSWORD = new AppMessage(TYPE_OK, "!M1024");
    public static final AppMessage SEARCH_MISSING = new AppMessage(TYPE_OK, "!M1025");
    public static final AppMessage NOTIFICATION_OFF = new AppMessage(TYPE_FLASH, "!M1026");
    public static final AppMessage NOTIFICATION_ON = new AppMessage(TYPE_FLASH, "!M1027");
    public static final AppMessage RESTORE_START = new AppMessage(TYPE_FLASH, "!M1028");
    public static final AppMessage RESTORE_DONE = new AppMessage(TYPE_FLASH, "!M1029");
    public static final AppMessage RESTORE_ERROR = new AppMessage(TYPE_OK, "!M1030");
    public static final AppMessage PURCHASE_START = new AppMessage(TYPE_FLASH, "!M1031");
    public static final AppMessage PURCHASE_DONE = new AppMessage(TYPE_FLASH, "!M1032");
    public static final AppMessage PURCHASE_ERROR = new AppMessage(TYPE_OK, "!M1033");
    public static final AppMessage FAVORITES_ADDED = new AppMessage(TYPE_FLASH, "!M1034");
    public static final AppMessage FAVORITES_REMOVED = new AppMessage(TYPE_FLASH, "!M1035");
    public static final AppMessage PORTAL_LOGOUT = new AppMessage(TYPE_CONFIRMATION, "!M1036");
    public static final AppMessage PORTAL_DEVICE_COUNT = new AppMessage(TYPE_OK, "!M1037");
    public static final AppMessage PASSWORD_SENT = new AppMessage(TYPE_OK, "!M1038");
    public static final AppMessage PASSWORD_ERROR = new AppMessage(TYPE_OK, "!M1039");
    public static final AppMessage COMMENT_MISSING = new AppMessage(TYPE_OK, "!M1040");
    public static final AppMessage COMMENT_ADDED = new AppMessage(TYPE_OK, "!M1041");
    public static final AppMessage COMMENT_ERROR = new AppMessage(TYPE_OK, "!M1042");
    public static final AppMessage TOGGLE_PUSH = new AppMessage(TYPE_OK, "!M1043");
    public static final AppMessage EPUB_OPEN = new AppMessage(TYPE_FLASH, "!M1044");
    public static final AppMessage EPUB_STYLE = new AppMessage(TYPE_FLASH, "!M1045");
    public static final AppMessage PLUGIN_MESSAGE = new AppMessage(TYPE_OK, "!M1046");
    public static final AppMessage DOWNLOAD_STARTED = new AppMessage(TYPE_FLASH, "!M1047");
    public static final AppMessage DOWNLOAD_DONE = new AppMessage(TYPE_FLASH, "!M1048");
    public static final AppMessage DOWNLOAD_REMOVE = new AppMessage(TYPE_CONFIRMATION, "!M1049");
    public static final AppMessage DOWNLOAD_OFFLINE = new AppMessage(TYPE_OK, "!M1050");
    public static final AppMessage PARENTAL_GATE = new AppMessage(TYPE_OK, "!M1051");
    public static final AppMessage SOCIAL_INSTAGRAM = new AppMessage(TYPE_OK, "!M1052");
    public static final AppMessage SCREENSHOT_WILL_SAVE = new AppMessage(TYPE_CONFIRMATION, "!M1053");
    public static final AppMessage SCREENSHOT_SAVED = new AppMessage(TYPE_FLASH, "!M1054");
    public static final AppMessage EXIT_APP = new AppMessage(TYPE_CONFIRMATION, "!M1055");
    public static final AppMessage EPUB_WAIT = new AppMessage(TYPE_FLASH, "!M1056");
    public static final AppMessage VIDEO_COUNTRY = new AppMessage(TYPE_OK, "!M1057");
    public static final AppMessage PORTAL_USER_EXISTS = new AppMessage(TYPE_OK, "!M1058");
    public static final AppMessage CART_ADDED = new AppMessage(TYPE_FLASH, "!M1059");
    public static final AppMessage CART_DELETED = new AppMessage(TYPE_FLASH, "!M1060");
    public static final AppMessage VIDEO_SECURED = new AppMessage(TYPE_OK, "!M1061");
    public static final AppMessage PORTAL_OLD_PASSWORD = new AppMessage(TYPE_OK, "!M1062");
    public static final AppMessage PORTAL_INVALID_USER = new AppMessage(TYPE_OK, "!M1063");
    public static final AppMessage FAVORITES_REMOVE = new AppMessage(TYPE_CONFIRMATION, "!M1064");

    /**
     * These use TYPE_STRING and a separate id series, !MS001 to !MS014, but their text is resolved
     * by the same template lookup as the others.
     */
    public static final AppMessage PHOTO_SOURCE = new AppMessage(TYPE_STRING, "!MS001");
    public static final AppMessage PHOTO_CAMERA = new AppMessage(TYPE_STRING, "!MS002");
    public static final AppMessage PHOTO_LIBRARY = new AppMessage(TYPE_STRING, "!MS003");
    public static final AppMessage REFRESH_TIME = new AppMessage(TYPE_STRING, "!MS004");
    public static final AppMessage REFRESH_PULL = new AppMessage(TYPE_STRING, "!MS005");
    public static final AppMessage REFRESH_RELEASE = new AppMessage(TYPE_STRING, "!MS006");
    public static final AppMessage GENERIC_CANCEL = new AppMessage(TYPE_STRING, "!MS007");
    public static final AppMessage CLOSE_PULL = new AppMessage(TYPE_STRING, "!MS008");
    public static final AppMessage CLOSE_RELEASE = new AppMessage(TYPE_STRING, "!MS009");
    public static final AppMessage KEYBOARD_DONE = new AppMessage(TYPE_STRING, "!MS010");
    public static final AppMessage EPUB_HIGHLIGHT = new AppMessage(TYPE_STRING, "!MS011");
    public static final AppMessage EPUB_NOTE = new AppMessage(TYPE_STRING, "!MS012");
    public static final AppMessage EPUB_SEARCH = new AppMessage(TYPE_STRING, "!MS013");
    public static final AppMessage EPUB_PAGE = new AppMessage(TYPE_STRING, "!MS014");

    /**
     * The constructor accepts any int here, not only the TYPE_ values.
     */
    public final int type;
    /**
     * Base id looked up in the template to find the article that carries the text.
     */
    public final String msgId;

    /**
     * Set only by a lookup that reaches article data. If getTagValue returns null it stays null,
     * and the lookup runs again on the next call.
     */
    private String mDisplayText;

    /**
     * Public so callers can build messages beyond the constants; each new instance starts with no
     * cached text.
     */
    public AppMessage(int type, String msgId) {
        this.type = type;
        this.msgId = msgId;
    }

    /**
     * Returns the cache first, so once text is cached the template argument is ignored. Otherwise
     * it follows template, then article id, then Data, then tag 12. A null template, unknown id or
     * missing data returns null without caching, so a later call retries. For example,
     * DOWNLOAD_FAILED asks the template for the article with base id !M1001 and, if its data
     * exists, stores and returns that data's tag 12 value.
     */
    public String getDisplayText(Template template) {
        if (mDisplayText != null) {
            return mDisplayText;
        }
        if (template != null) {
            String articleId = template.getArticleIdByBaseId(msgId);
            if (articleId != null) {
                Data data = template.getData(articleId);
                if (data != null) {
                    mDisplayText = data.getTagValue(12);
                    return mDisplayText;
                }
            }
        }
        return null;
    }

    /**
     * The child has its own empty cache, so its text comes from the article for the new id, never
     * from the parent.
     */
    public AppMessage createChild(String msgId) {
        return new AppMessage(type, msgId);
    }
}
