/*
 * Wraps an output stream and reports progress to an optional listener as a whole percentage after
 * each write, counting the bytes passed through against the total given at construction.
 */
package com.cybetec.network.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressFilterOutputStream extends FilterOutputStream {
	private ProgressListener mProgressListener;

	private long transferred = 0;
	private long totalBytes;

	public ProgressFilterOutputStream(OutputStream out, long fileSize) {
		super(out);
		totalBytes = fileSize;
	}

	public void setProgressListener(ProgressListener progressListener) {
		mProgressListener = progressListener;
	}

	/**
	 * Overriding the array form counts the bytes once per call and passes the block straight on,
	 * instead of going through write(int) for every byte.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		transferred += len;
		if (mProgressListener != null) {
			mProgressListener.progress(getCurrentProgress());
		}
	}

	public void write(int b) throws IOException {
		out.write(b);
		transferred++;
		if (mProgressListener != null) {
			mProgressListener.progress(getCurrentProgress());
		}
	}

	private int getCurrentProgress() {
		// For example, 512 of 2048 bytes gives 25. A total of zero makes the float division
		// infinite or NaN, which casts to Integer.MAX_VALUE or 0.
		return (int)((((float)transferred / (float)totalBytes) * 100));
	}

	public interface ProgressListener {
		void progress(int progress);
	}

}
