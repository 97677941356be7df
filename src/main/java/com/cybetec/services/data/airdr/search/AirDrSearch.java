/*
 * Loads keyword rows once from a CSV asset chosen by device language, then ranks keywords against
 * a free-text query. search puts the caller's keywords ahead of the loaded ones and scores each
 * with sound-code matching in getMatchScore. It keeps those that score at least the number of
 * query words, adds substring highlights from getHighlights, and sorts with the shared comparator.
 */
package com.cybetec.services.data.airdr.search;

import android.content.Context;

import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.text.Word;
import com.opencsv.CSVReader;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AirDrSearch {

	private List<Keyword> keywords = new ArrayList<Keyword>();
	
	public AirDrSearch(Context context) {
		try {
		// Any missing asset or read error is only printed, so the keyword list stays empty or
		// partly filled and search still works on the caller's list.
		String filename = DeviceUtils.isHebrewLang() ? "keywords-he.csv" : "keywords.csv";
		InputStream is = context.getAssets().open(filename);
		InputStreamReader in_s = new InputStreamReader(is, "UTF-8");
		CSVReader reader = new CSVReader(in_s);
		String[] nextLine;
		while ((nextLine = reader.readNext()) != null) {
			// nextLine[] is an array of values from the line
			keywords.add(new Keyword(nextLine));
		}
		is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<ResultKeyword> search(String query, List<Keyword> introList) {
		List<ResultKeyword> res = new ArrayList<ResultKeyword>();
		if (StringUtils.isNotEmpty(query)) {
			Word[] words = StringUtils.splitString(query.toLowerCase());
			List<Keyword> list = new ArrayList<Keyword>();
			list.addAll(introList);
			list.addAll(keywords);
			for (Keyword keyword : list) {
				int score = getMatchScore(keyword, words);
				// Each query word adds at most 2 per keyword word, and score > 0 stops an empty
				// word array from passing. For example, the query "sore throat" against the
				// keyword "throat pain" gets 2 from the exact "throat" match and 0 for "sore".
				// That total of 2 equals the two query words, so the keyword is kept.
				if (score > 0 && score >= words.length) {
					Highlight[] highlights = getHighlights(keyword, words);
					res.add(new ResultKeyword(score, keyword, highlights));
				}
			}
		}
		Collections.sort(res, comparator);
		return res;
	}
	
	private int getMatchScore(Keyword keyword, Word[] words) {
		int res = 0;
		for (Word query : words) {
			String sEx_query = StringUtils.soundEx2(query.text);
			for (Word keywordWord : keyword.words) {
				String sEx_keywordWord = StringUtils.soundEx2(keywordWord.text);
				// Equal sound codes add 2; a query code contained inside the keyword word's code
				// adds 1.
				if (sEx_keywordWord.equals(sEx_query)) {
					res += 2;
				} else if (sEx_keywordWord.contains(sEx_query)) {
					res++;
				}
			}
		}
		return res;
	}

	/**
	 * Uses plain lowercase substring positions, not sound codes, so a scored result can have no
	 * highlights.
	 */
	private Highlight[] getHighlights(Keyword keyword, Word[] words) {
		List<Highlight> res = new ArrayList<Highlight>();
		for (Word query : words) {
			for (Word keywordWord : keyword.words) {
				int pos = keywordWord.text.indexOf(query.text);
				if (pos >= 0) {
					res.add(new Highlight(keywordWord.start + pos, keywordWord.start + pos + query.text.length()));
				}
			}
		}
		return res.toArray(new Highlight[res.size()]);
	}
	
	private static Comparator<ResultKeyword> comparator = new Comparator<ResultKeyword>() {
		@Override
		public int compare(ResultKeyword r0, ResultKeyword r1) {
			if (r1.score != r0.score) {
				return r1.score - r0.score;
			} else {
				// prefer result with more highlights
				return r1.highlights.length - r0.highlights.length;
			}
		}
	};
	
}
