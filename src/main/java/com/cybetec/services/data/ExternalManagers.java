/*
 * Holds static registries: data managers created on demand by category and given the current
 * template model, and plugins keyed by their lowercased simple class name. updateEditionModel
 * pushes a new model to every manager and plugin and collects the data they return together with
 * externally added items. reset drops all managers, data and plugins and restarts the article id
 * counter, then creates a plugin chosen by build flavor. Plugin event methods pass each event to
 * every registered plugin. Only manager lookup and creation run under the lock.
 */
package com.cybetec.services.data;

import com.cybetec.BuildFlavor;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInAirDoctorLogin;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.clickNail.ClickNailManager;
import com.cybetec.services.data.comment.CommentsManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.fetch.FetchTaskRunner;
import com.cybetec.services.data.taboola.TaboolaManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExternalManagers {
	
	/**
	 * Category keys for get and create; any other value makes create return null.
	 */
	public static final int OUTBRAIN = 0;
	public static final int COMMENTS = 1;
	public static final int CHARLTON = 2;
	public static final int EXTERNAL_COLLECTIONS = 3;
	public static final int KIDS_TV = 4;
	public static final int HOP = 5;
	public static final int DO_GOOD = 6;
	public static final int TABOOLA = 7;
	public static final int ADS = 8;
	public static final int LIVE_TIME = 9;
	public static final int AIR_DOCTOR = 10;
	public static final int CLICK_NAIL = 11;
	
	private ExternalManagers() {}

	private static Template sModel;
	private static Map<String, GMPlugIn> sPlugins =
			Collections.synchronizedMap(new ConcurrentHashMap<String, GMPlugIn>());
	/**
	 * Each call returns the current value, then increments it, so the first ids are "-10000000"
	 * then "-9999999".
	 */
	private static int sArticleIdCounter = -10000000;

	private static Map<Integer, BaseDataManager> sManagers = new HashMap<Integer, BaseDataManager>();

	private static List<Data> sDataList = new ArrayList<Data>();

	private static final Object sSyncObject = new Object();
	
	public static String getNextArticleId() {
		return String.valueOf(sArticleIdCounter++);
	}
	
	/**
	 * sModel is kept, so plugins created here receive the last model set.
	 */
	public static void reset() {
		sManagers.clear();
		sDataList.clear();
		sArticleIdCounter = -10000000;
		sPlugins.clear();
		
		if (BuildFlavor.SPORT_1.isCurrent()) {
			createPlugIn(GMPlugInCharltonLink.class.getSimpleName());
		}
		else if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
			createPlugIn(GMPlugInAirDoctorLogin.class.getSimpleName());
		}
	}
	
	public static <T extends BaseDataManager> T get(int category) {
		return get(category, true);
	}

	@SuppressWarnings("unchecked")
	public static <T extends BaseDataManager> T get(int category, boolean createIfNone) {
		T result = null;
		synchronized (sSyncObject) {
			result = (T) sManagers.get(category);
			if (result == null && createIfNone) {
				result = create(category);
				if (result != null) {
					// The model is set before the manager is stored, so no caller gets a manager
					// that lacks it.
					result.setTemplateModel(sModel);
					sManagers.put(category, result);
				}
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	public static <T extends BaseDataManager> T create(int category) {
		T result = null;
		switch (category) {
		case OUTBRAIN:
			result = (T) new OutbrainManager();
			break;
		case COMMENTS:
			result = (T) new CommentsManager();
			break;
		case CHARLTON:
			result = (T) new CharltonManager();
			break;
		case EXTERNAL_COLLECTIONS:
			result = (T) new ExternalCollectionsManager();
			break;
		case KIDS_TV:
			result = (T) new KidsTVManager();
			break;
		case HOP:
			result = (T) new HopManager();
			break;
		case DO_GOOD:
			result = (T) new DoGoodManager();
			break;
		case TABOOLA:
			result = (T) new TaboolaManager();
			break;
		case ADS:
			result = (T) new AdsManager();
			break;
		case LIVE_TIME:
			result = (T) new LiveTimeManager();
			break;
		case AIR_DOCTOR:
			result = (T) new AirDoctorManager();
			break;
		case CLICK_NAIL:
			result = (T) new ClickNailManager();
			break;
		}
		return result;
	}
	
	public static List<Data> updateEditionModel(Template model) {
		// The model is stored first, so managers and plugins created later through get or
		// createPlugIn receive it.
		sModel = model;
		List<Data> result = new ArrayList<Data>();
		for (BaseDataManager manager : sManagers.values()) {
			manager.setTemplateModel(model);

			List<Data> dataList = manager.onTemplateModelUpdated();
			if (dataList != null) {
				result.addAll(dataList);
			}
		}
		for (GMPlugIn plugin : sPlugins.values()) {
			plugin.onTemplateUpdated(model);
		}

		// Externally added items come after all manager results.
		result.addAll(sDataList);
		
		return result;
	}
	
	public static void fetchData(List<FetchRequest> fetchList, FetchListener listener) {
		// The runner is given the list and listener; no reference to it is kept here.
		new FetchTaskRunner(fetchList, listener);
	}
	
	public static void fetchData(FetchRequest request, FetchListener listener) {
		List<FetchRequest> fetchList = new ArrayList<FetchRequest>();
		fetchList.add(request);
		new FetchTaskRunner(fetchList, listener);
	}
	
	public static void addExternalData(ExternalData data) {
		sDataList.add(data);
		// Uses sModel directly, so a model must have been set through updateEditionModel first.
		sModel.addExternalData(data);
	}
	
	public static void removeExternalData(ExternalData data) {
		// Removes the item from this list only; the model keeps its copy.
		sDataList.remove(data);
	}


	@SuppressWarnings("unchecked")
	public static GMPlugIn createPlugIn(String export) {
		if (export != null) {
			GMPlugIn plugin = sPlugins.get(export.toLowerCase());
			if (plugin == null) {
				try {
					Class<GMPlugIn> pluginClass =
							(Class<GMPlugIn>) Class.forName("com.cybetec.plugin." + export);
					if (pluginClass != null) {
						plugin = pluginClass.getConstructor().newInstance();
						plugin.onTemplateUpdated(sModel);
						sPlugins.put(export.toLowerCase(), plugin);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			return plugin;
		}
		return null;
	}

	public static <T extends GMPlugIn> T getPlugIn(Class<T> pluginClass) {
		return getPlugIn(pluginClass, false);
	}

	@SuppressWarnings("unchecked")
	public static <T extends GMPlugIn> T getPlugIn(Class<T> pluginClass, boolean createIfNone) {
		T result = null;
		GMPlugIn plugin;
		String export = pluginClass.getSimpleName();
		// With createIfNone true, this goes through createPlugIn, which returns the existing
		// plugin when one is registered.
		if (createIfNone) {
			plugin = createPlugIn(export);
		}
		else {
			plugin = sPlugins.get(export.toLowerCase());
		}
		if (plugin != null) {
			result = (T) plugin;
		}
		return result;
	}
	
	public static GMPlugIn getRemoteVideoPlugin() {
		// Returns the first match in map iteration order, which has no defined ranking.
		for (GMPlugIn plugin : sPlugins.values()) {
			if (plugin.isRemoteVideoPlugin()) {
				return plugin;
			}
		}
		return null;
	}
	
	public static boolean parsePluginUrlString(String string) {
		boolean result = false;
		for (GMPlugIn plugin : sPlugins.values()) {
			// The compound assignment still calls every plugin after one returns true, so all of
			// them see the URL.
			result |= plugin.parseUrl(string);
		}
		return result;
	}

	public static String getPluginTagValue(Data data, int tag) {
		for (GMPlugIn plugin : sPlugins.values()) {
			// The first non-null answer in iteration order wins.
			String result = plugin.getValue(data, tag);
			if (result != null) {
				return result;
			}
		}
		return null;
	}
	
	public static void onApplicationOpen(boolean isFirstStart, String packageName) {
		for (GMPlugIn plugin : sPlugins.values()) {
			plugin.onApplicationOpen(isFirstStart, packageName);
		}
	}

	public static void onApplicationClose() {
		for (GMPlugIn plugin : sPlugins.values()) {
			plugin.onApplicationClose();
		}
	}

	public static void onPortalLoginChange() {
		for (GMPlugIn plugin : sPlugins.values()) {
			plugin.onPortalLoginChange();
		}
	}

	public static void onCheckBoxChange(FieldCheckBox box) {
		for (GMPlugIn plugin : sPlugins.values()) {
			plugin.checkBoxChanged(box);
		}
	}

	public static void onClick(TouchNode node) {
		for (GMPlugIn plugin : sPlugins.values()) {
			plugin.onClick(node);
		}
	}

}
