/*
 * Holds a decoded Movie together with its source, either an open stream or a byte array. destroy
 * closes the stream and drops the array.
 */
package com.cybetec.util.image;

import android.graphics.Movie;

import java.io.IOException;
import java.io.InputStream;

public class MovieBody {
	public Movie movie;
	public InputStream is;
	public byte[] array;
	
	public MovieBody(Movie movie, InputStream is) {
		this.movie = movie;
		this.is = is;
	}
	
	public MovieBody(Movie movie, byte[] array) {
		this.movie = movie;
		this.array = array;
	}
	
	public void destroy() {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		array = null;
	}
}
