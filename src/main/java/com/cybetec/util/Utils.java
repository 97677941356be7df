/*
 * Holds static helpers used across the app. The two scale fields are process-wide state, written
 * once when the activity starts and read by layout code. The link helpers build on each other:
 * belongToScheme tests a scheme, replaceScheme swaps or adds one through buildUrl, and
 * replaceAppScheme2Cmd uses both to map deep links to command links. The launcher helpers build
 * the activity intent, attach a command to it and wrap it in a pending intent whose request code
 * comes from the shared Random. The remaining helpers stand alone.
 */
package com.cybetec.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cybetec.MagazineActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Shared helpers of the app: the template scale factors, command and scheme handling of links,
 * launcher intents, the client search pattern, and small file, list, JSON and colour helpers.
 */
public class Utils {

    /** Screen pixels per template unit; set by MagazineActivity when it starts. */
    public static float sDimensionScale = 1.0f;
    /** Extra factor applied to template font sizes; set by MagazineActivity when it starts. */
    public static float sFontScale = 1.0f;

    /**
     * One generator is shared by getRandomInt and getRandomNumber, so request codes and random
     * numbers come from the same sequence.
     */
    private static final Random sRandom = new Random();

    /**
     * True when the link (a String, android.net.Uri or java.net.URI) starts with the given scheme
     * followed by ':', ignoring case.
     */
    public static boolean belongToScheme(Object uri, String scheme) {
        String s = uri.toString();
        // The length test comes first so charAt cannot run past the end, and a bare "cmd" fails
        // because a scheme needs its colon. Only the exact prefix counts, so "cmdx:" has 'x' at
        // index 3 and is not "cmd".
        return s.length() > scheme.length() && s.charAt(scheme.length()) == ':'
                && s.regionMatches(true, 0, scheme, 0, scheme.length());
    }

    /**
     * Joins a scheme and the rest of a link: ("cmd", "plugin/1") gives "cmd://plugin/1".
     */
    public static String buildUrl(String scheme, String path) {
        return scheme + "://" + path;
    }

    /**
     * Puts the given scheme in place of the link's own one; a link without a scheme gets it in
     * front: ("app://12/a", "cmd") and ("12/a", "cmd") both give "cmd://12/a".
     */
    public static String replaceScheme(String url, String scheme) {
        int colon = url.indexOf(':');
        if (colon > 0 && Pattern.matches("[A-Za-z][A-Za-z0-9+.\\-]*", url.substring(0, colon))) {
            return scheme + url.substring(colon);
        }
        return buildUrl(scheme, url);
    }

    /**
     * Turns a deep link in the app's own scheme (its package name) into the command link of the
     * same form, e.g. "<package>://12/article?news" into "cmd://12/article?news". A command link
     * is returned as it is; any other link, or null, gives null.
     */
    public static String replaceAppScheme2Cmd(Context context, String url) {
        if (url == null) {
            return null;
        }
        // The app-scheme test runs first. A link already in the command scheme fails it and is
        // returned unchanged below.
        if (belongToScheme(url, context.getPackageName())) {
            return replaceScheme(url, "cmd");
        }
        return belongToScheme(url, "cmd") ? url : null;
    }

    /**
     * Closes a stream, ignoring null and close errors.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The pattern of one client search key, matched case-insensitively with find(). With subString
     * the key matches anywhere in the text; otherwise it matches whole words only, and an asterisk
     * in the key stands for any letters, so "gal*" finds "galaxy" and "*xy" finds "galaxy". Keys
     * with nothing but spaces or asterisks give null.
     */
    public static Pattern configureSearchString(String key, boolean subString) {
        // Asterisks are removed before trimming, so keys like "*", " * " or "**" are rejected
        // instead of compiling to a lone wildcard that matches empty text everywhere.
        if (key == null || key.replace("*", "").trim().isEmpty()) {
            return null;
        }
        // The limit -1 keeps empty parts at both ends, so a leading or trailing asterisk still
        // produces its wildcard. For example, "gal*" splits into ["gal", ""] and becomes
        // quote("gal") followed by the letter run.
        String[] parts = key.trim().split("\\*", -1);
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                // The wildcard takes only letters, digits and underscore of any script, so it
                // cannot run across a space into the next word.
                regex.append("[\\p{L}\\p{N}_]*");
            }
            if (!parts[i].isEmpty()) {
                // Quoting makes dots, brackets and other regex characters in the key match
                // literally.
                regex.append(Pattern.quote(parts[i]));
            }
        }
        if (!subString) {
            // The lookarounds act as word edges built on the same character class as the wildcard.
            // So "gal" alone does not match inside "galaxy", but "gal*" does.
            regex.insert(0, "(?<![\\p{L}\\p{N}_])").append("(?![\\p{L}\\p{N}_])");
        }
        // UNICODE_CASE extends case-insensitive matching beyond ASCII, for example to Greek or
        // Cyrillic letters.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }

    /**
     * The intent that brings MagazineActivity to the front (a running one gets it in onNewIntent).
     */
    public static Intent createLauncherIntent(Context context) {
        Intent intent = new Intent(context, MagazineActivity.class);
        // CLEAR_TOP with SINGLE_TOP keeps a running MagazineActivity and closes the activities
        // above it. NEW_TASK allows the start from a non-activity context such as a service or
        // receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * A launcher intent that makes MagazineActivity run the command link.
     */
    public static Intent createPushLauncherIntent(Context context, String command) {
        Intent intent = createLauncherIntent(context);
        intent.putExtra(MagazineActivity.EXTRA_COMMAND, command);
        return intent;
    }

    /**
     * Wraps a launcher intent for a notification; each call gets its own request code so that the
     * extras of one notification do not replace those of another.
     */
    public static PendingIntent createLauncherPendingIntent(Context context, Intent intent) {
        // FLAG_UPDATE_CURRENT refreshes the extras if a request code ever repeats. FLAG_IMMUTABLE
        // is required for pending intents from Android 12 on.
        return PendingIntent.getActivity(context, getRandomInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A new modifiable list holding the given items.
     */
    @SafeVarargs
    public static <T> List<T> createList(T... items) {
        // Copying out of Arrays.asList gives a list that can grow; the fixed-size view alone
        // throws on add or remove.
        return new ArrayList<T>(Arrays.asList(items));
    }

    /**
     * A new modifiable copy of the list; null gives an empty list.
     */
    public static <T> List<T> createList(List<T> list) {
        return list != null ? new ArrayList<T>(list) : new ArrayList<T>();
    }

    /**
     * An empty file named prefix...suffix in the app's external cache folder (or its internal one
     * when there is no external storage); null when it cannot be made.
     */
    public static File createTempFile(Context context, String prefix, String suffix) {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            // getExternalCacheDir returns null when shared storage is unavailable, so the internal
            // cache is used then.
            dir = context.getCacheDir();
        }
        try {
            // The platform call puts a random part between prefix and suffix, so repeated calls
            // give distinct files. It requires a prefix of at least three characters.
            return File.createTempFile(prefix, suffix, dir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes a file or a folder with everything in it.
     */
    public static void deleteDir(File dir) {
        if (dir == null) {
            return;
        }
        // listFiles returns null for a plain file, so a file goes straight to delete. Children are
        // deleted first because a folder that still has entries cannot be deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }

    /**
     * Compares two JSON arrays by content: objects key by key in any order, arrays in order,
     * numbers by value. Two nulls are equal.
     */
    public static boolean equalJsons(JSONArray a, JSONArray b) {
        return equalJsonValues(a, b);
    }

    private static boolean equalJsonValues(Object a, Object b) {
        // JSONObject.NULL is turned into Java null on both sides, so a JSON null and a Java null
        // count as the same value.
        if (a == JSONObject.NULL) {
            a = null;
        }
        if (b == JSONObject.NULL) {
            b = null;
        }
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            // The lengths are checked first so the loop can index both arrays up to the same
            // bound.
            if (x.length() != y.length()) {
                return false;
            }
            for (int i = 0; i < x.length(); i++) {
                if (!equalJsonValues(x.opt(i), y.opt(i))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a;
            JSONObject y = (JSONObject) b;
            // With equal key counts, finding every key of x in y means both objects hold the same
            // set of keys.
            if (x.length() != y.length()) {
                return false;
            }
            Iterator<String> keys = x.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // has() is needed because opt returns null for an absent key, which would
                // otherwise equal a key holding JSON null.
                if (!y.has(key) || !equalJsonValues(x.opt(key), y.opt(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared as doubles, so Integer 1 and Double 1.0 are equal, which
            // equals() would deny.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        // Strings and booleans fall through to equals. Mixed types, such as "1" against 1, give
        // false.
        return a.equals(b);
    }

    /**
     * A size for display: bytes below 1 KB, then KB, MB or GB with one decimal ("1.5 MB").
     */
    public static String formatSizeInBytes(int bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        // Worked example: 1572864 bytes gives 1536.0 KB, which is not below 1024, so one more
        // division gives 1.5 MB.
        double size = bytes / 1024.0;
        int unit = 0;
        // The unit index stops at GB, so larger values stay in GB instead of running past the
        // array.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * Any int value, e.g. a request code that should not repeat.
     */
    public static int getRandomInt() {
        // The result can be negative or zero; any int works as a request code.
        return sRandom.nextInt();
    }

    /**
     * A random non-negative int, the value of the RandomNumber field.
     */
    public static int getRandomNumber() {
        // The bound is exclusive, so values run from 0 to Integer.MAX_VALUE - 1.
        return sRandom.nextInt(Integer.MAX_VALUE);
    }

    /**
     * True for a colour whose alpha is 0.
     */
    public static boolean isColorTransparent(int color) {
        // The unsigned shift leaves only the alpha byte, as 0 to 255. So 0x00FFFFFF gives 0 and
        // counts as transparent, while 0x80000000 gives 128.
        return (color >>> 24) == 0;
    }
}
