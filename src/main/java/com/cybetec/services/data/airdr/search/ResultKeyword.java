/*
 * Pairs a matched keyword with its highlight spans and the score that search results sort by.
 */
package com.cybetec.services.data.airdr.search;

public class ResultKeyword {
	public final Keyword keyword;
	public final Highlight[] highlights;
	final int score;
	
	public ResultKeyword(int score, Keyword keyword, Highlight[] highlights) {
		this.score = score;
		this.keyword = keyword;
		this.highlights = highlights;
	}
}
