/*
 * Process-wide singleton holding screen size, touch and click details, the page stack, and
 * per-page text zoom levels that are saved to preferences. init reloads the zoom levels from
 * preferences and must run before getPageStack returns a stack. Page and flipper listeners are
 * kept in lists and notified in the order they were added, under one shared lock.
 */
package com.cybetec.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseIntArray;

import com.cybetec.Constants;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.container.interfaces.OnFlipperChangeListener;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Environment {
	
	public interface OnPageListener {
		void onChanged();
	}
	
	private static Environment sInstance;


	private final SparseIntArray  mSavedTextZooms = new SparseIntArray();
	private MainPageStack mPageStack;
	
	public Point touchPoint = new Point();
	public Rect touchArea = new Rect();
	public String clickedArticleId;
	public int clickedPageId;
	public String hrefText;
	public int width;
	public int height;
	public int orientation;
	
	public int pageAnimationSpeed = -1;
	
	/**
	 * Created lazily on the first call, without locking.
	 */
	public static Environment getInstance() {
		if (sInstance == null) {
			sInstance = new Environment();
		}
		return sInstance;
	}

	private Environment() {
	}
	
	public void init(MainPageStack pageStack) {
		restoreTextZooms();
		mPageStack = pageStack;
	}
	
	public MainPageStack getPageStack() {
		return mPageStack;
	}
	
	public boolean isInLandscape() {
		return width > height;
	}

	public float getTextZoom(int pageId) {
		return Constants.ZOOM_ARRAY[getTextZoomNumber(pageId)];
	}
	
	public int getTextZoomNumber(int pageId) {
		// A page with no saved entry uses zoom index 2; the stored values are indices into
		// ZOOM_ARRAY.
		int z = mSavedTextZooms.get(pageId, -1);
		return z == -1 ? 2 : z;
	}
	
	public boolean increaseZoom(int pageId) {
		int zoom = getTextZoomNumber(pageId);
		// Already at the last index, so nothing is stored and false is returned.
		if (zoom == Constants.ZOOM_ARRAY.length - 1)
			return false;
		mSavedTextZooms.put(pageId, zoom + 1);
		saveTextZooms();
		return true;
	}
	
	public boolean decreaseZoom(int pageId) {
		int zoom = getTextZoomNumber(pageId);
		if (zoom == 0)
			return false;
		mSavedTextZooms.put(pageId, zoom - 1);
		saveTextZooms();
		return true;
	}
	
	public boolean setTextZoomNumber(int pageId, int zoom) {
		// Rejects an unchanged index or one outside 0 to ZOOM_ARRAY.length - 1 without saving
		// anything.
		if (getTextZoomNumber(pageId) == zoom || zoom < 0 || zoom >= Constants.ZOOM_ARRAY.length)
			return false;
		mSavedTextZooms.put(pageId, zoom);
		saveTextZooms();
		return true;
	}
	
	/**
	 * Writes id%zoom pairs joined by ';' in ascending page id; for example, pages 7 and 12 at
	 * zooms 3 and 1 give "7%3;12%1". The whole map is rewritten on every change.
	 */
	private void saveTextZooms() {
		StringBuilder value = new StringBuilder(); 
		for (int i = 0; i < mSavedTextZooms.size(); ++i) {
			if (i > 0)
				value.append(";");
			value.append(mSavedTextZooms.keyAt(i));
			value.append("%");
			value.append(mSavedTextZooms.valueAt(i));
		}
		Preferences.getInstance().setTextZooms(value.toString());
	}
	
	private void restoreTextZooms() {
		mSavedTextZooms.clear();
		String value = Preferences.getInstance().getTextZooms();
		String[] cols = value.split(";");
		// Entries without '%' are skipped, and a number that fails to parse becomes 0 through the
		// parse default.
		for (String s : cols) {
			if (!s.contains("%"))
				continue;
			String[] vals = s.split("%");
			int k = ParseUtils.parseInteger(vals[0], 0);
			int v = ParseUtils.parseInteger(vals[1], 0);
			mSavedTextZooms.put(k, v);
		}
	}
	
	
	/**
	 * One lock guards both listener lists for adding, removing and dispatch, so other threads
	 * changing a list wait until a dispatch ends.
	 */
	private final Object 			mSyncObject = new Object();
	private final List<OnPageListener> mOnPageListeners = Collections.synchronizedList(new ArrayList<OnPageListener>());
	
	public void addOnPageListener(OnPageListener listener) {
		synchronized (mSyncObject) {
			mOnPageListeners.add(listener);
		}
	}
	
	public void removeOnPageListener(OnPageListener listener) {
		synchronized (mSyncObject) {
			mOnPageListeners.remove(listener);
		}
	}
	
	public void onPresentedPagesChanged() {
		synchronized (mSyncObject) {
			for (OnPageListener l : mOnPageListeners) {
				// Listeners run on the caller's thread while the lock is held.
				l.onChanged();
			}
		}
	}


	private final List<OnFlipperChangeListener> 	mFlipperListeners = Collections.synchronizedList(new ArrayList<OnFlipperChangeListener>());

	
	public void addFlipperListener(OnFlipperChangeListener listener) {
		synchronized (mSyncObject) {
			mFlipperListeners.add(listener);
		}
	}
	
	public void removeFlipperListener(OnFlipperChangeListener listener) {
		synchronized (mSyncObject) {
			mFlipperListeners.remove(listener);
		}
	}
	
	public void onFlipperChanged(int flipperId, int fromPage, int toPage) {
		synchronized (mSyncObject) {
			for (OnFlipperChangeListener l : mFlipperListeners) {
				l.onChanged(flipperId, fromPage, toPage);
			}
		}
	}
	
	public int lastScrollPage;
	public int group;
}
