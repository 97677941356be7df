/*
 * Chooses which specialty articles to offer, using the search plug-in's items. Each item's
 * categories add 5 minus their position to a category score, and the categories are sorted by
 * total score, highest first. If an item matches the current article, that item's own category
 * list is used instead. fillCategories then maps the categories to specialties under
 * "!Specialties", limited to insurance specialties when the user has active insurance.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMPlugInAirDoctorPopular extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		List<Data> datas = new ArrayList<Data>();
		List<GMPlugInAirDoctorSearch.Item> items = getPlugIn(GMPlugInAirDoctorSearch.class).getItems();
		final List<String> categories = new ArrayList<String>();
		final Map<String, Integer> categoriesScore = new HashMap<String, Integer>();
		GMPlugInAirDoctorSearch.Item currentDoctorItem = null;
		for (GMPlugInAirDoctorSearch.Item item : items) {
			if (item.data.id.equals(article.id)) {
				currentDoctorItem = item;
			}
			for (int i = 0 ; i < item.keyword.categories.size(); i++) {
				String category = item.keyword.categories.get(i);
				if (!categories.contains(category)) {
					categories.add(category);
				}
				Integer code = categoriesScore.get(category);
				if (code == null) {
					code = 0;
				}
				// For example, an item with categories [a, b] adds 5 to a and 4 to b; a second
				// item [b] raises b to 9, so b ranks before a.
				code += (5 - i);
				categoriesScore.put(category, code);
			}
		}
		
		Collections.sort(categories, new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// The arguments are swapped so that higher scores sort first.
				int score1 = categoriesScore.get(rhs);
				int score2 = categoriesScore.get(lhs);
				return score1 - score2;
			}
		});
		
		if (currentDoctorItem != null) {
			fillCategories(currentDoctorItem.keyword.categories, datas);
		} else {
			fillCategories(categories, datas);
		}
		
		GetArticlesResult result = new GetArticlesResult(datas);
		return result;
	}
	
	private void fillCategories(List<String> selectedCategories, List<Data> datas) {
		AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		boolean hasActiveInsurance = airDoctorManager.hasActiveInsurance();
		List<String> insSpecialties = getInsSpecialties();
		String parentId = mTemplate.getArticleIdByBaseId("!Specialties");
		List<Data> allSpecialties = mTemplate.getChildArticles(parentId);
		// With no categories, every specialty without tag 9 is listed, filtered by insurance when
		// insurance is active.
		if (selectedCategories.isEmpty()) {
			for (Data data : allSpecialties) {
				if (data.getTagValue(9) != null) {
					continue;
				}
				if (hasActiveInsurance) {
					boolean found2 = false;
					if (data.belongsToCollection(insSpecialties)) {
						found2 = true;
					}
					if (!found2) {
						continue;
					}
				}
				datas.add(data);
			}
		} else {
			// Each category adds at most its first matching specialty, and the loop stops once
			// four are collected. Family and generic are appended afterwards if they were not
			// already added, so the list can reach six.
			boolean first = false;
			boolean second = false;
			// These two specialties are always offered
			Data family = mTemplate.getDataByBaseId("!Specialties-1");
			Data generic = mTemplate.getDataByBaseId("!Specialties-16");
			for (String category : selectedCategories) {
				for (Data data : allSpecialties) {
					if (hasActiveInsurance && !data.belongsToCollection(insSpecialties)) {
						continue;
					}
					if (data.belongsToCollection(category)) {
						if (data.equals(family)) {
							first = true;
						}
						if (data.equals(generic)) {
							second = true;
						}
						datas.add(data);
						break;
					}
				}
				if (datas.size() == 4) {
					break;
				}
			}
			if (!first) {
				datas.add(family);
			}
			if (!second) {
				datas.add(generic);
			}
		}
	}
	
	/**
	 * Collects firstCollection of each child of "!SpecialtiesApp" that belongs to "ins";
	 * fillCategories tests specialties against these names with belongsToCollection.
	 */
	private List<String> getInsSpecialties() {
		List<String> list = new ArrayList<String>();
		String parentId = mTemplate.getArticleIdByBaseId("!SpecialtiesApp");
		List<Data> allSpecialties2 = mTemplate.getChildArticles(parentId);
		for (Data data : allSpecialties2) {
			if (data.belongsToCollection("ins")) {
				list.add(data.firstCollection);
			}
		}
		return list;
	}
	
}
