/*
 * Map from column key to text that is created only on the first update, so has, get and isEmpty
 * treat a missing map as empty; makeCopy returns a copy whose values are new objects.
 */
package com.cybetec.calc.page;

import android.text.SpannableStringBuilder;

import java.util.HashMap;
import java.util.Map;

public class TextColumns {
	private Map<String, CharSequence> mTextColumns;
	
	public boolean has( String key) {
		return mTextColumns != null && mTextColumns.containsKey( key);
	}
	
	public void update( String key, CharSequence text) {
		if( mTextColumns == null) {
			mTextColumns = new HashMap<String, CharSequence>();
		}
		// A repeated key overwrites the earlier text.
		mTextColumns.put( key, text);
	}
	
	public CharSequence get( String key) {
		CharSequence columnText = null;
		if( mTextColumns != null) {
			columnText = mTextColumns.get( key);
		}
		return columnText;
	}
	
	public boolean isEmpty() {
		return mTextColumns == null || mTextColumns.size() == 0;
	}

	/**
	 * Plain strings are copied as new String objects, and other text goes into a new
	 * SpannableStringBuilder, which keeps the spans of Spanned input. A source with no map gives a
	 * copy with no map.
	 */
	public TextColumns makeCopy() {
		TextColumns result = new TextColumns();
		if (mTextColumns != null) {
			result.mTextColumns = new HashMap<>(mTextColumns.size());
			for (Map.Entry<String, CharSequence> column : mTextColumns.entrySet()) {
				CharSequence value = column.getValue();
				if (value instanceof String) {
					value = new String((String) value);
				} else {
					value = new SpannableStringBuilder(value);
				}
				result.mTextColumns.put(column.getKey(), value);
			}
		}
		return result;
	}
}
