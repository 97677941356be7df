/*
 * Pairs a font's lookup name with the asset path of its font file.
 */
package com.cybetec.util.font;

public class Font {
	public final String name;
	public final String source;
	
	Font(String name, String source) {
		this.name = name;
		this.source = source;
	}
}
