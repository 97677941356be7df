/*
 * Base class for template plugins: each subclass must build its articles in getArticles and may
 * override any other hook. The default hooks do nothing, return false, zero or null, or show the
 * action button. mTemplate stays null until onTemplateUpdated is called, so subclasses that read
 * it depend on that call coming first. The protected helpers reach shared singletons for
 * preferences, the UI container, the page stack, other plugins and external data managers.
 */
package com.cybetec.plugin;

import android.content.SharedPreferences;

import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.Environment;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.ScrollPosition;

import java.util.List;

public abstract class GMPlugIn {
	protected Template mTemplate;
	
	public abstract GetArticlesResult getArticles(Article a);
	
	public boolean isDataPlugin() {return true;}
	public boolean isRemoteVideoPlugin() {return false;}
	public boolean parseUrl(String str) {return false;}
	public String getValue(Data article, int tag) {return null;}
	public void setDefault(String tag) {}
	public void onApplicationOpen(boolean sync, String oldVersion) {}
	public void onApplicationClose() {}
	public void action(String articleId, String page, int index) {}
	public void checkBoxChanged(FieldCheckBox field) {}
	public boolean checkCollections() {return false;}
	public int getRefreshTime() {return 0;}
	public boolean scrollToFocused(String page, boolean focusedOnCurrent) {return false;}
	public boolean overrideClickFocus() {return false;}
	public boolean isButtonFocused(String id, String page) {return false;}
	public void onClick(TouchNode n) {}
	public boolean purchaseProduct(String id) {return false;} 
	public void sliderChanged(int index) {}
	public boolean isSearch(String text) {return false;}
	public int getBackgroundColor(String page) {return Integer.MAX_VALUE;}
	public void onPortalLoginChange() {}
	public int getSliderValuesCount() {return 0;}
	public int getSliderCurrentIndex() {return 0;}
	
	/**
	 * The result classes here are inner, not static, so each instance needs an enclosing plugin
	 * instance.
	 */
	public class RemoteVideoResult {
		public String url;
		public FetchRequest fetchRequest;
	}
	
	public RemoteVideoResult getRemoteVideoArticles(String key, String defaultValue) {return null;}
	
	/**
	 * The default keeps the action button visible and supplies no fetch request.
	 */
	public CheckButtonResult showActionButton(String articleId, String currentPage) {
		return new CheckButtonResult(true);
   }
	
	public class CheckButtonResult {
		public CheckButtonResult(boolean s) {
			show = s;
		}
		public boolean show;
		public FetchRequest fetchRequest;
	}
	
	/**
	 * hasData tells a null list from an empty one, so the empty list returned without a location
	 * still counts as data. The constructors are package-private, so only classes in this package
	 * can build a result.
	 */
	public class GetArticlesResult {
		public List<Data> datas;
		public String collection;
		public FetchRequest fetchRequest;
		
		GetArticlesResult() {}

		GetArticlesResult(List<Data> d) {
			setData(d);
		}
		
		void setData(List<Data> d) {
			datas = d;
		}
		
		boolean hasData() {
			return datas != null;
		}
	}
	
	protected SharedPreferences getPrefs() {
		return Preferences.getInstance().getTemplatePrefs();
	}
	
	/**
	 * Puts the runtime class's simple name in front of the key, so each plugin's keys stay apart
	 * in the shared template prefs, e.g. "GMDorlebex_key".
	 */
	protected String formatPrefKey(String key) {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName())
				.append("_")
				.append(key);
		return sb.toString();
	}
	
	/**
	 * Stores the template that getArticles implementations read through mTemplate.
	 */
	public void onTemplateUpdated(Template t) {
		mTemplate = t;
	}
	
	protected NewManager getManager() {
		return NewManager.getInstance();
	}
	
	protected MagPageViewContainer getUI() {
		return getManager().getTemplateUIContainer();
	}
	
	protected MainPageStack getPageStack() {
		return Environment.getInstance().getPageStack();
	}
	
    /**
     * Saves the scroll state on the page currently at the top of the page stack, wrapping the
     * plain position in a ScrollPosition.
     */
    public void saveScroll(int orientation, int viewPortRefId, String currentId, int position) {
        getPageStack().getCurrentPage().saveScroll(orientation, viewPortRefId, currentId, ScrollPosition.create(position));
    }
    
    protected <T extends GMPlugIn> T getPlugIn(Class<T> type) {
   	 return ExternalManagers.getPlugIn(type);
   }
    
    /**
     * The raw Class and the unchecked cast let the caller pick the return type; a mismatch fails
     * with ClassCastException where the result is assigned.
     */
    protected <T extends GMPlugIn> T getPlugIn(Class type, boolean create) {
    	 return (T) ExternalManagers.getPlugIn(type, create);
    }
    
    /**
     * The manager type is taken from the call site, as in GMAirDoctorInsurance, where
     * ExternalManagers.AIR_DOCTOR is assigned to an AirDoctorManager.
     */
    protected <T extends BaseDataManager> T getExternalManager(int type) {
   	 return ExternalManagers.get(type);
   }
}
