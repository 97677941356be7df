/*
 * Wraps the given article elements in one Data element and reads them with an XmlPullParser over a
 * StringReader. The parser is handed to a new Template's addSearchData, so tests get article data
 * without any file.
 */
package com.cybetec.model.data;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/** Builds a template holding the given articles, read by the template's own data parser. */
public final class TestTemplate {

	/** items: article elements as the template's Data block holds them, e.g. {@code <_1 xA="b1" x21="2.5"/>}. */
	public static Template of(String items) throws Exception {
		XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
		// The Data wrapper gives several article elements a single root, so they parse as one
		// document.
		parser.setInput(new StringReader("<Data>" + items + "</Data>"));
		Template template = new Template();
		template.addSearchData(parser);
		return template;
	}
}
