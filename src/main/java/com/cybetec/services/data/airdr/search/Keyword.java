/*
 * Holds a searchable symptom phrase, its lowercase words split for matching, and its lowercase
 * category names. It is built either from a CSV row or from a Data record.
 */
package com.cybetec.services.data.airdr.search;

import com.cybetec.model.data.Data;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.Word;

import java.util.ArrayList;
import java.util.List;

public class Keyword {
	public final List<String> categories = new ArrayList<String>();
	public final String symptom;
	final Word[] words;

	Keyword(String[] data) {
		// The first CSV column is the symptom, with U+FFFD replacement characters turned into
		// spaces; every later non-blank column becomes a trimmed, lowercase category.
		symptom = data[0].replaceAll("\\uFFFD", " ");
		words = StringUtils.splitString(symptom.toLowerCase());
		for (int i=1; i<data.length; i++) {
			String collection = data[i].trim().toLowerCase();
			if (StringUtils.isNotEmpty(collection)) {
				categories.add(collection);
			}
		}
	}

	public Keyword(Data data) {
		symptom = data.getTagValue(3);
		words = StringUtils.splitString(symptom.toLowerCase());
		if (data.firstCollection != null) {
			String collection = data.firstCollection.trim().toLowerCase();
			if (StringUtils.isNotEmpty(collection)) {
				categories.add(collection);
			}
		}
	}

}
