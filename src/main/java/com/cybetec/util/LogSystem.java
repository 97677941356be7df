package com.cybetec.util;

import android.util.Log;

import com.cybetec.BuildConfig;
import com.cybetec.TemplateMode;

/**
 * Routes log messages to Logcat under per-area tags. Errors are always written. Debug messages are
 * written only when their tag is enabled and the build's TEMPLATE is DRAFT.
 */
public class LogSystem {

    public enum Tag {
        DEFAULT(true, "gaya_def"),
        DOWNLOAD(true, "gaya_download"),
        PAGE_BUILDER(true, "gaya_page_builder"),
        /**
         * Disabled, so debug output under this tag never appears; errors under it still do.
         */
        IMAGE_LOADING(false, "gaya_image_loading"),
        ANALYTICS(true, "gaya_analytics"),
        MODULE(true, "gaya_module"),
        NETWORK(true, "gaya_network");

        private final boolean enabled;
        private final String tag;

        Tag(boolean enabled, String tag) {
            this.enabled = enabled;
            this.tag = tag;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getTag() {
            return tag;
        }
    }

    public static void e(Tag tag, String msg) {
        write(tag, msg, true);
    }

    public static void e(String msg) {
        e(Tag.DEFAULT, msg);
    }

    public static void d(Tag tag, String msg) {
        write(tag, msg, false);
    }

    public static void d(String msg) {
        d(Tag.DEFAULT, msg);
    }

    private static void write(Tag tag, String msg, boolean error) {
        // Example: d(Tag.NETWORK, …) logs only in a DRAFT build, d(Tag.IMAGE_LOADING, …) never
        // logs, and any e(…) call always logs.
        boolean display = error || (tag.isEnabled() && BuildConfig.TEMPLATE == TemplateMode.DRAFT);
        if (display) {
            if (error) {
                Log.e(tag.getTag(), msg);
            } else {
                Log.d(tag.getTag(), msg);
            }
        }
    }
}
