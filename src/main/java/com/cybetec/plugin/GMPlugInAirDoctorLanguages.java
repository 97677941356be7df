/*
 * Keeps a multi-select filter over the language articles under the "!Language" template node and
 * saves the selection in preferences as base ids joined by ';'. initIfNeeded builds the lookup
 * maps the first time they are needed, and onTemplateUpdated clears them so they are rebuilt.
 * action toggles the selection, saves it, asks the doctors plug-in to refilter and refreshes the
 * UI. pass and formatCodes match and display doctors' language codes against the current
 * selection.
 */
package com.cybetec.plugin;

import android.content.SharedPreferences.Editor;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMPlugInAirDoctorLanguages extends GMPlugIn {
	
	/**
	 * Snapshot of one language article: title comes from tag 1030 when DeviceUtils.isHebrewLang()
	 * is true and from tag 3 otherwise, and code comes from tag 18.
	 */
	private class Language {
		String id;
		String baseId;
		String title;
		String code;
		
		Language(Data data) {
			id = data.id;
			baseId = data.baseId;
			title = data.getTagValue(DeviceUtils.isHebrewLang() ? 1030 : 3);
			code = data.getTagValue(18);
		}
	}
	
	private Map<String, Language> allLanguages = new HashMap<String, Language>();
	/**
	 * The same languages keyed by lower-cased code, used by formatCodes; if two articles share a
	 * code, the one read last is kept.
	 */
	private Map<String, Language> allLanguagesCodes = new HashMap<String, Language>();
	private Map<String, Integer> indexes = new HashMap<String, Integer>();
	private List<String> selectedLanguages = new ArrayList<String>();
	private int languagesCount;
	private ExternalData data;

	@Override
	public void onTemplateUpdated(Template template) {
		super.onTemplateUpdated(template);
		// Clearing allLanguages makes the next initIfNeeded rebuild every map from the new
		// template and reload the saved selection.
		allLanguages.clear();
		allLanguagesCodes.clear();
		selectedLanguages.clear();
		indexes.clear();
	}
	
	private void initIfNeeded() {
		// An empty map is the only "not built" marker, so a template with no language children is
		// scanned again on every call.
		if (allLanguages.size() == 0) {
			String id = mTemplate.getArticleIdByBaseId("!Language");
			List<Data> datas = mTemplate.getChildArticles(id);
			Map<String, Language> baseIdsMap = new HashMap<String, Language>();
			int index = 0;
			for (int i = 0; i < datas.size(); i++) {
				Data data = datas.get(i);
				Language language = new Language(data);
				allLanguages.put(data.id, language);
				allLanguagesCodes.put(language.code.toLowerCase(), language);
				indexes.put(data.id, index++);
				// The saved selection holds base ids, so this map turns them back into the current
				// article ids.
				baseIdsMap.put(data.baseId, language);
			}
			languagesCount = allLanguages.size();
			String s = getPrefs().getString(formatPrefKey("value"), null);
			if (s != null) {
				String[] baseIds = s.split(";");
				// Base ids that are no longer in the template are dropped here, and the
				// saveInPrefs call below rewrites the stored value without them.
				for (String baseId2 : baseIds) {
					Language language = baseIdsMap.get(baseId2);
					if (language != null) {
						selectedLanguages.add(language.id);
					}
				}
			}
			saveInPrefs();
		}
	}
	
	public void reset() {
		selectedLanguages.clear();
		saveInPrefs();
	}
	
	private void saveInPrefs() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < selectedLanguages.size(); i++) {
			if (i > 0) {
				s.append(";");
			}
			String id = selectedLanguages.get(i);
			Language language = allLanguages.get(id);
			if (language != null) {
				s.append(language.baseId);
			}
		}
		Editor editor = getPrefs().edit();
		editor.putString(formatPrefKey("value"), s.toString());
		editor.commit();
	}
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		initIfNeeded();
		GetArticlesResult result = new GetArticlesResult();
		result.datas = new ArrayList<Data>();
		// The external item is created once and registered with ExternalManagers. Its title is
		// built on each tag read, so it follows later selection changes without being recreated.
		if (data == null) {
			data = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int tagType) {
					if (tagType == 3) {
						return getSelectedTitle();
					}
					return null;
				}
			};
			ExternalManagers.addExternalData(data);
		}
		result.datas.add(data);
		return result;
	}
	
	@Override
	public void action(String itemId, String param, int pageId) {
		// A param of 0, or one that cannot be parsed, toggles itemId. Any other value selects all
		// languages, or clears the selection if all are already selected.
		int type = ParseUtils.parseInteger(param, 0);
		if (type == 0) {
			if (!selectedLanguages.contains(itemId)) {
				selectedLanguages.add(itemId);
			} else {
				selectedLanguages.remove(itemId);
			}
		} else {
			if (selectedLanguages.size() == languagesCount) {
				selectedLanguages.clear();
			} else {
				selectedLanguages.clear();
				for (Language lang : allLanguages.values()) {
					selectedLanguages.add(lang.id);
				}
			}
		}
		onLanguagesChanged();
	}

	private void onLanguagesChanged() {
		saveInPrefs();
		GMPlugInAirDoctorDoctors doctorsPlugIn = getPlugIn(GMPlugInAirDoctorDoctors.class);
		doctorsPlugIn.filterDoctors();
		getUI().refreshAll();
	}
	
	@Override
	public boolean isButtonFocused(String id, String param) {
		return selectedLanguages.contains(id);
	}
	
	@Override
	public boolean scrollToFocused(String id, boolean forward) {
		if (forward) {
			return false;
		}
		// Returns true only for a backward scroll where id is the selected language with the
		// lowest template index. For example, with selected indexes 4 and 2, only the id at index
		// 2 gets true.
		int index = Integer.MAX_VALUE;
		int focusIndex = -1;
		for (String id1 : selectedLanguages) {
			if (id1 != null && indexes.containsKey(id1)) {
				int i = indexes.get(id1);
				if (id1.equals(id)) {
					focusIndex = i;
				}
				index = Math.min(i, index);
			}
		}
		if (focusIndex >= 0) {
			if (focusIndex == index) {
				return true;
			}
		}
		return false;
	}
	
	private String getSelectedTitle() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < selectedLanguages.size(); i++) {
			if (i > 0) {
				s.append(", ");
			}
			String id = selectedLanguages.get(i);
			Language language = allLanguages.get(id);
			s.append(language.title);
		}
		return s.toString();
	}
	
	public boolean pass(String codes) {
		initIfNeeded();
		// An empty selection means no filtering, so every code string passes, including null.
		if (selectedLanguages.size() == 0) {
			return true;
		}
		if (codes != null) {
			codes = codes.toLowerCase();
			for (String id : selectedLanguages) {
				Language language = allLanguages.get(id);
				String code = language.code.toLowerCase();
				// This is a plain substring test, so codes "en;ru" pass a selected language whose
				// code is "en".
				if (codes.contains(code)) {
					return true;
				}
			}
		}
		return false;
	}
	
	public String formatCodes(String codes) {
		initIfNeeded();
		StringBuilder s = new StringBuilder();
		if (codes != null) {
			// Unknown codes are skipped, and index counts only titles that were appended, so the
			// result never starts with a separator.
			String[] codes2 = codes.split(";");
			int index = 0;
			for (String code : codes2) {
				Language language = allLanguagesCodes.get(code.toLowerCase());
				if (language != null) {
					if (index > 0) {
						s.append(", ");
					}
					s.append(language.title);
					index++;
				}
			}
		}
		return s.toString();
	}
	
	public boolean isEnabled() {
		int size = selectedLanguages.size();
		// The filter counts as active only for a partial selection; none or all selected means no
		// restriction.
		return size > 0 && size < languagesCount;
	}
	
}
