package com.cybetec.services.data.airdr.search;

/**
 * Search passes the match length as end, not an end offset.
 */
public class Highlight {
	
	public final int start;
	public final int end;
	
	public Highlight(int start, int end) {
		this.start = start;
		this.end = end;
	}

}
