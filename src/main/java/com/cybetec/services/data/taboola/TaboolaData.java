/*
 * Adapts one recommendation JSON item to the external data model: getExternalTagData maps a
 * numeric tag id to a value read from the wrapped object, or to a string built from the key.
 * Unknown tag ids yield null.
 */
package com.cybetec.services.data.taboola;

import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.util.parser.ParseUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaboolaData extends ExternalData {
	private String key;
	private JSONObject obj;

	public TaboolaData(String dataId, String key, JSONObject obj) {
		super(dataId);
		this.key = key;
		this.obj = obj;
	}
	
	@Override
	public String getExternalTagData(int tagId) {
		String data = null;
		switch (tagId) {	
		// The key is prefixed, so key "k1" gives "A-k1".
		case -65: data = String.format("A-%s", key); break; 
		case 3: data = ParseUtils.optString(obj, "name"); break; 
		case 9: data = ParseUtils.optString(obj, "branding"); break;
		case 8: data = ParseUtils.optString(obj, "created"); break;
		case 5: {
			// thumbnail url if present, branding otherwise
			try {
				JSONArray arr = obj.optJSONArray("thumbnail");
				if ((arr != null) && (arr.length() > 0)) {
					// This local obj shadows the field only inside this block; the fallback below
					// reads branding from the wrapped item again.
					JSONObject obj = arr.optJSONObject(0);
					String url = ParseUtils.optString(obj, "url");
					if (url != null) {
						return Picture.createUrlToken(url);
					}
				}
			} catch (Exception e) { e.printStackTrace(); }
			data = ParseUtils.optString(obj, "branding");  
		} break;
		case 11: data = ParseUtils.optString(obj, "url"); break; 
		case 12: data = ParseUtils.optString(obj, "description"); break;
		case 27: data = ParseUtils.optString(obj, "views"); break;
		// Only an origin of "sponsored", in any letter case, gives "1"; any other origin gives
		// null.
		case 13: data = "sponsored".equalsIgnoreCase(ParseUtils.optString(obj, "origin")) ? "1" : null; break;
		}
		return data;
	}
}
