/*
 * Lists the articles of a collection, or the children of one article, sorted by distance from an
 * origin, and can drop those beyond a limit. The plugin parameter is first parsed into a Filter,
 * either as JSON or as a "collection/article" string. Without a current device location the result
 * is an empty list.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.services.location.LocationService;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GMClosestArticles extends GMPlugIn {
	@Override
	public GetArticlesResult getArticles(Article a) {
		ArticleModel m = a.m;
		
		Filter f = parseFilter(a.id, m.plugInParameter);
		List<Data> articles;
		
		if (LocationService.getCurrentLocation() != null) {
			if (f.hasArticle()) {
				articles = mTemplate.getChildArticles(f.collection, f.article);
			}
			else {
				articles = mTemplate.getArticlesByCollection(f.collection, true);
			}
			
			if (articles != null) {
				String orig = f.getLocation();
				// Optional JSON "D" reads as 0, so filtering runs only when a positive limit is
				// given.
				if (f.distance > 0) {
					Iterator<Data> iter = articles.iterator();
					while (iter.hasNext() == true) {
						Data d = iter.next();
						
						float dist = d.getDistance(orig, false);
						// A distance of -1 is removed; otherwise the distance times 1000 is
						// compared with D, so 1.2 against D=1000 gives 1200 and is removed.
						if (dist == -1 || dist * 1000 > f.distance) {
							iter.remove();
						}
					}
				}
				
				// The sort is ascending, and with no limit any article at -1 sorts ahead of all
				// measured ones.
				Collections.sort(articles, new DistanceComparator(orig));
			}
		}
		else {
			articles = new ArrayList<Data>();
		}
		
		GetArticlesResult result = new GetArticlesResult(articles);
		// The collection is copied to the result only when one was given.
		if (TextUtils.isEmpty(f.collection) == false) {
			result.collection = f.collection;
		}
		
		return result;
	}
	
	private class Filter {
		String article;
		String collection;
		int distance;
		String location;
		
		boolean hasArticle() {
			return TextUtils.isEmpty(article) == false;
		}
		
		boolean hasCollection() {
			return TextUtils.isEmpty(collection) == false;
		}
		
		/**
		 * If the location names a known field, that field's current value is the origin; otherwise
		 * the text itself is used, and an empty location gives null.
		 */
		String getLocation() {
			String str = null;
			if (TextUtils.isEmpty(location) == false) {
				FieldBase f = FieldManager.getInstance().getField(location);
				if (f == null) {
					str = location;
				}
				else {
					str = f.getValueString(null);
				}
			}
			
			return str;
		}
	}
	
	private class DistanceComparator implements Comparator<Data> {
		String location;
		
		DistanceComparator(String location) {
			this.location = location;
		}
		
		@Override
		public int compare(Data one, Data two) {
			return Float.compare(one.getDistance(location, false), two.getDistance(location, false));
		}
	}
	
	private Filter parseFilter(String currentArticle, String data) {
		Filter f = new Filter();
		
		// An empty parameter means the children of the current article, with no collection.
		if (TextUtils.isEmpty(data)) {
			f.article = currentArticle;
		}
		else {
			try {
				JSONObject json = new JSONObject(data);
				f.article = ParseUtils.optString(json, "A");
				// "A" holds a base id, which is mapped to the template's article id.
				if (TextUtils.isEmpty(f.article) == false) {
					f.article = mTemplate.getArticleIdByBaseId(f.article);
				}
				f.collection = ParseUtils.optString(json, "C");
				if (TextUtils.isEmpty(f.collection) == false) {
					f.collection = f.collection.toLowerCase();
				}
				f.distance = json.optInt("D");
				f.location = ParseUtils.optString(json, "O");
			}
			catch (JSONException e) {
				// Non-JSON input falls back to a path form: "news/12" gives collection "news" and
				// the article mapped from "12", while text without "/" is treated as an article
				// base id alone.
				if (data.contains("/")) {
					String[] params = data.split("/");
					f.collection = params[0].toLowerCase();
					if (params.length > 1) {
						f.article = mTemplate.getArticleIdByBaseId(params[1]);
					}
				}
				else {
					f.article = mTemplate.getArticleIdByBaseId(data);
				}
			}
		}
		
		return f;
	}
}
