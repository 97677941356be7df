/*
 * Builds two lookup tables from a JSON product array: product id to PortalProduct, and Play id
 * back to product id. setProducts ignores an unchanged array, otherwise rebuilds the products and
 * asks Billing to refresh inventory for the listed Play ids.
 */
package com.cybetec.services.portal;

import android.text.TextUtils;

import com.cybetec.billing.Billing;
import com.cybetec.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalProducts {
	private Map<String, PortalProduct> mProducts = new HashMap<>();
	private Map<String, String> mSkuList = new HashMap<>();
	private JSONArray mJson;

	public boolean setProducts(JSONArray json) {
		// When Utils.equalJsons finds the array unchanged, returns false without touching either
		// map.
		if (Utils.equalJsons(mJson, json))
			return false;
		mJson = json;
		mProducts.clear();
		if (mJson != null) {
			try {
				List<String> skuList = new ArrayList<>();
				for (int i = 0; i < mJson.length(); i++) {
					JSONObject jsonProduct = mJson.getJSONObject(i);
					String id = jsonProduct.getString("ProductId");
					String googleId = jsonProduct.getString("GooglePlayId");
					int type = jsonProduct.optInt("ProductType", 0);

					mProducts.put(id, new PortalProduct(googleId, type));
					// Keyed by the Play id as given, while PortalProduct and the inventory list
					// use the lower-cased form.
					mSkuList.put(googleId, id);
					if (!TextUtils.isEmpty(googleId)) {
						skuList.add(googleId.toLowerCase());
					}
				}
				if (skuList.size() > 0)
					Billing.getInstance().refreshInventory(skuList, true);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	public PortalProduct getProduct(String id) {
		return mProducts.get(id);
	}

	public String getSku(String googleId) {
		return mSkuList.get(googleId);
	}
}
