/*
 * Maps lookup names to Typefaces loaded from the app's assets. Each FONTS entry is a name and
 * asset path; init loads every entry into mTypefaces, and findFont reads that map. A name with
 * BOLD_PREFIX added is the bold variant of the plain name. Before init runs, or when an asset
 * fails to load, the map lacks the name and lookups fall back to the default Typeface. Several
 * names point at the same file, and each name gets its own Typeface loaded from it.
 */
package com.cybetec.util.font;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

public final class Fonts {
	private static final String BOLD_PREFIX = "_b";
	/**
	 * Fonts with no BOLD_PREFIX entry, such as "Arial", "Akrobat" or "OpenSansHebrew", always
	 * resolve to their plain file, even when bold is requested.
	 */
	public static final Font[] FONTS = new Font[]{
		new Font("Alef", "fonts/Alef-Regular.ttf"),
		new Font("Alef" + BOLD_PREFIX, "fonts/Alef-Bold.ttf"),

		new Font("Arimo", "fonts/Arimo.ttf"),
		new Font("Arimo" + BOLD_PREFIX, "fonts/Arimo-Bold.ttf"),

		new Font("Arial", "fonts/arial.ttf"),
		new Font("Arial Hebrew", "fonts/arialhb.ttf"),

		new Font("Times New Roman", "fonts/times.ttf"),
		new Font("Times New Roman" + BOLD_PREFIX, "fonts/timesbd.ttf"),

		new Font("OENaPro", "fonts/OENaPro-Regular.otf"),
		new Font("OENaPro" + BOLD_PREFIX, "fonts/OENaPro-Bold.otf"),
		new Font("OENaProBold", "fonts/OENaPro-Bold.otf"),


		new Font("OpenSansHebrew", "fonts/opensanshebrew-regular-webfont.ttf"),
		new Font("OpenSansHebrewBold", "fonts/opensanshebrew-bold-webfont.ttf"),

		new Font("FbMetali", "fonts/Metali-Regular.ttf"),
		new Font("FbMetali" + BOLD_PREFIX, "fonts/Metali-Medium.ttf"),
		new Font("FbMetaliBold", "fonts/Metali-Medium.ttf"),

		new Font("ErezBlock", "fonts/OEEzerBlockPro-Light.otf"),
		new Font("ErezBlock" + BOLD_PREFIX, "fonts/OEEzerBlockPro-Regular.otf"),
		new Font("ErezBlockBold", "fonts/OEEzerBlockPro-Bold.otf"),
		new Font("ErezBlockBold" + BOLD_PREFIX, "fonts/OEEzerBlockPro-Heavy.otf"),

		new Font("OSAran", "fonts/os_aran_400ffc-webfont.ttf"),
		new Font("OSAran" + BOLD_PREFIX, "fonts/os_aran_r_600ffc-webfont.ttf"),
		new Font("OSAranBold", "fonts/os_aran_r_600ffc-webfont.ttf"),

		new Font("Akrobat", "fonts/Akrobat-Regular.otf"),
		new Font("AkrobatBold", "fonts/Akrobat-Bold.otf"),

		new Font("Roboto", "fonts/Roboto-Light.ttf"),
		new Font("Roboto" + BOLD_PREFIX, "fonts/Roboto-Regular.ttf"),
		new Font("RobotoBold", "fonts/Roboto-Medium.ttf"),
		new Font("RobotoBold" + BOLD_PREFIX, "fonts/Roboto-Bold.ttf"),

		new Font("Heebo", "fonts/Heebo-Thin.ttf"),
		new Font("Heebo" + BOLD_PREFIX, "fonts/Heebo-Regular.ttf"),
		new Font("HeeboBold", "fonts/Heebo-Bold.ttf"),
		new Font("HeeboBold" + BOLD_PREFIX, "fonts/Heebo-Black.ttf"),
	};
	
	/**
	 * Returned by findFont whenever neither the bold nor the plain name has been loaded.
	 */
	private Typeface sDefaultFont = Typeface.DEFAULT;
	private final Map<String, Typeface> mTypefaces = new HashMap<String, Typeface>();

	/**
	 * A bold request tries name + "_b" first, then the plain name, then the default. For example,
	 * findFont("Heebo", true) finds "Heebo_b" and returns Heebo-Regular.ttf. findFont("Arial",
	 * true) has no "Arial_b" entry and returns arial.ttf.
	 */
	public Typeface findFont(String name, boolean bold) {
		if (bold) {
			Typeface typeface = mTypefaces.get(name + BOLD_PREFIX);
			if (typeface != null) return typeface;
		}
		
		Typeface typeface = mTypefaces.get(name);
		if (typeface != null) return typeface;
		return sDefaultFont;
	}

	/**
	 * Must be called before findFont returns anything but the default. Every entry is tried on its
	 * own, so one missing or corrupt asset is logged and skipped without stopping the rest.
	 * Calling it again replaces the stored Typefaces with newly loaded ones.
	 */
	public void init(Context context) {
		for (int i = 0; i < FONTS.length; i++) {
			try {
				Typeface typeface = Typeface.createFromAsset(context.getAssets(), FONTS[i].source);
				mTypefaces.put(FONTS[i].name, typeface);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
