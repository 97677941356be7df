/*
 * Tracks which collections are protected per tag and which are unlocked by time-limited rights,
 * plus the editions current rights open. updateSecuredData registers protected collections under
 * space-stripped tag names; setRights stores a JSON rights array whose Permissions give unlock
 * times per tag and collection. isDataSecured treats a collection as secured when protected and
 * not unlocked past now, and each rights application ends by asking Cart to update prices.
 */
package com.cybetec.services.portal;

import android.text.TextUtils;

import com.cybetec.cart.Cart;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Tag;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalRights {
	/**
	 * Keys are tag names with spaces removed; every lookup strips spaces the same way.
	 */
	private HashMap<String, SecuredTagItem> mSecuredData = new HashMap<>();
	private JSONArray mRights;
	private List<String> mOpenedEditions = new ArrayList<>();

	public void clear() {
		mSecuredData.clear();
		mOpenedEditions.clear();
	}

	public List<String> getOpenedEditions() {
        return new ArrayList<>(mOpenedEditions);
	}

	public boolean isEditionOpened(String edition) {
		return mOpenedEditions.contains(edition);
	}
	
	public boolean hasSecuredData() {
		return mSecuredData.size() > 0;
	}
	
	/**
	 * Resolves the tag through the collection's model; a null collection, an unknown tag id or an
	 * unregistered tag yields false.
	 */
	public boolean isDataSecured(int tagId, Data collection) {
		if (collection == null || !hasSecuredData())
			return false;
		Tag tag = collection.model.findTagById(tagId);
		if (tag == null)
			return false;
		String filteredTagName = removeSpaces(tag.name);
		SecuredTagItem item = mSecuredData.get(filteredTagName);
		if (item != null) {
			return item.isSecured(collection);
		}
		return false;
	}
	
	public boolean isDataSecured(SecuredItem item) {
		if (item == null || !hasSecuredData())
			return false;
		
		// With a tag name only that tag's entry decides; without one, any registered tag securing
		// the collection makes it secured.
		if (item.tagName != null) {
			String filteredTagName = removeSpaces(item.tagName);
			SecuredTagItem itemData = mSecuredData.get(filteredTagName);
			if (itemData != null) {
				return itemData.isSecured(item.collection);
			}
			return false;
		}
		else {
			for (SecuredTagItem it : mSecuredData.values()) {
				if (it.isSecured(item.collection))
					return true;
			}
		}
		return false;
	}

	private String removeSpaces(String in) {
		return in != null ? in.replaceAll(" ", "") : null;
	}
	
	/**
	 * Items with no tag name are skipped; a null collection protects every collection of the tag.
	 * Rights are re-applied only on a real change, giving newly registered tags the unlocks
	 * already granted.
	 */
	public void updateSecuredData(SecuredItem[] data) {
		boolean changed = false;
		
		for (SecuredItem item : data) {
			if (item.tagName == null) {
				continue;
			}
			
			String filteredTagName = removeSpaces(item.tagName); 
			SecuredTagItem itemData = mSecuredData.get(filteredTagName);
			if (itemData == null) {
				itemData = new SecuredTagItem();
				mSecuredData.put(filteredTagName, itemData);			
			}
			
			// The |= form still calls updateSecuredCollection for every item once changed is true.
			changed |= itemData.updateSecuredCollection(item.collection);
		}
		
		if (changed)
			applyRightsForTags();
	}
	
	public boolean setRights(JSONArray rights) {
		// An array that Utils.equalJsons finds equal to the stored one is ignored; otherwise tags
		// are updated before editions.
		if (Utils.equalJsons(mRights, rights))
			return false;
		
		mRights = rights;
		applyRightsForTags();
		
		return applyRightsForEditions() || hasSecuredData();
	}
	
	private boolean applyRightsForEditions() {
		String openedEditionsStr = mOpenedEditions.toString();
		mOpenedEditions.clear();
		if (mRights != null) {
			try {
				for (int i = 0; i < mRights.length(); i++) {
					JSONObject jsonRight = mRights.getJSONObject(i);
					long timeValidTo = jsonRight.getLong("ValidTo");
					JSONArray permissions = jsonRight.getJSONArray("Permissions");
					for (int j = 0; j < permissions.length(); j++) {
						JSONObject jsonEdition = permissions.getJSONObject(j);
						String edition = jsonEdition.has("Edition") ? jsonEdition.getString("Edition") : null;
						// Entries without Edition are skipped; an edition counts only while
						// ValidTo, compared with System.currentTimeMillis, lies in the future.
						if (edition != null && timeValidTo > System.currentTimeMillis())
							mOpenedEditions.add(edition);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return openedEditionsStr.equals(mOpenedEditions.toString());
	}
	
	private void applyRightsForTags() {
		// Every tag first loses all unlocks, so rights dropped from the array stop applying;
		// rights are then replayed from scratch.
		for (SecuredTagItem item : mSecuredData.values()) {
			item.protectAll();
		}

		if (mRights != null) {
			try {
				for (int i = 0; i < mRights.length(); i++) {
					JSONObject jsonRight = mRights.getJSONObject(i);
					long timeValidTo = jsonRight.getLong("ValidTo");
					JSONArray rightsItems = jsonRight.getJSONArray("Permissions");
					
					for (int j = 0; j < rightsItems.length(); j++) {
						JSONObject jsonRightsItem = rightsItems.getJSONObject(j);
						
						String collectionName = ParseUtils.optString(jsonRightsItem, "Collection");
						String tagName = removeSpaces(ParseUtils.optString(jsonRightsItem, "Tag"));
						
						// A Tag entry unlocks only that registered tag; one without Tag unlocks
						// every tag. Expired rights are stored too, since expiry is checked at
						// query time.
						if (!TextUtils.isEmpty(tagName)) {
							SecuredTagItem item = mSecuredData.get(tagName);

							if (item != null) {
								item.unprotect(collectionName, timeValidTo);
							}
						}
						else {
							for (SecuredTagItem item : mSecuredData.values()) {
								item.unprotect(collectionName, timeValidTo);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Cart.getInstance().updatePrices();
	}

    /**
     * Per-tag state: lower-cased protected collection names or a flag for all collections, plus
     * unlock expiry times keyed by lower-cased collection name.
     */
    private static class SecuredTagItem {
        Set<String> protectedCollections = new HashSet<>();
        HashMap<String, Long> unprotectedData = new HashMap<>();
        boolean areAllCollectionsProtected;

        boolean updateSecuredCollection(String collection) {
            if (areAllCollectionsProtected)
                return false;

            if (collection == null) {
                protectedCollections.clear();
                areAllCollectionsProtected = true;
                return true;
            } else if (!protectedCollections.contains(collection.toLowerCase())) {
                protectedCollections.add(collection.toLowerCase());
                return true;
            }

            return false;
        }

        void protectAll() {
            unprotectedData.clear();
        }

        void unprotect(String collection, long timeValidTo) {
            // An empty or null name unlocks each explicitly protected collection; the last right
            // read for a collection sets its time.
            if (TextUtils.isEmpty(collection)) {
                for (String collectionName : protectedCollections) {
                    unprotectedData.put(collectionName.toLowerCase(), timeValidTo);
                }
            } else {
                unprotectedData.put(collection.toLowerCase(), timeValidTo);
            }
        }

        /**
         * Secured when a protected collection has no unlock later than now: an unlock at 1000
         * leaves it open at 999 and secured at 1000.
         */
        boolean isSecured(Data data) {
            long currentTime = System.currentTimeMillis();

            for (String collectionName : data.collections) {
                if (areAllCollectionsProtected || protectedCollections.contains(collectionName)) {
                    boolean collectionSecured = !unprotectedData.containsKey(collectionName) ||
                            unprotectedData.get(collectionName) <= currentTime;

                    if (collectionSecured)
                        return true;
                }
            }

            return false;
        }

        boolean isSecured(String collection) {
            long currentTime = System.currentTimeMillis();
            boolean collectionSecured;

            if (collection == null) {
                for (String collectionName : protectedCollections) {
                    collectionSecured = !unprotectedData.containsKey(collectionName) ||
                            unprotectedData.get(collectionName) <= currentTime;

                    if (collectionSecured)
                        return true;
                }
                return false;
            } else {
                return (areAllCollectionsProtected || protectedCollections.contains(collection)) &&
                        (!unprotectedData.containsKey(collection) || unprotectedData.get(collection) <= currentTime);
            }
        }
    }
    
	/**
	 * Built from a "collection/tagId" string: "news/12" sets collection "news" and tag 12's name,
	 * while "/12" leaves collection null, so registering it protects every collection.
	 */
	public static class SecuredItem {
		public String collection;
		public String tagName;
		
		public SecuredItem(String ids, Template model) {
			String[] ids_parse = ids.split("/");
			if (!TextUtils.isEmpty(ids_parse[0])) {
				collection = ids_parse[0];
			}
			
			if (!TextUtils.isEmpty(ids_parse[1])) {
				Tag tag = model.findTagById(ParseUtils.parseInteger(ids_parse[1], 0));
				if (tag != null)
					tagName = tag.name;
			}
		}
	}
}
