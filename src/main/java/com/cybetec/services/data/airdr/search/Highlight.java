package com.cybetec.services.data.airdr.search;

/**
 * A highlighted part of a text: start inclusive, end exclusive.
 */
public class Highlight {
	
	public final int start;
	public final int end;
	
	public Highlight(int start, int end) {
		this.start = start;
		this.end = end;
	}

}
