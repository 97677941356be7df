/*
 * Lists the template articles for the beacons the beacon manager currently reports, in that order,
 * and asks for a refresh every five seconds.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.module.application.GaiaApp;

import java.util.ArrayList;

public class GMPluginBeaconScanner extends GMPlugIn {


	public GMPluginBeaconScanner() {
	}

	@Override
	public GetArticlesResult getArticles(Article article) {

		GetArticlesResult result = new GetArticlesResult();

		result.datas = new ArrayList<Data>();
		
		ArrayList<String> currentBeacons = GaiaApp.module().getBeaconsManager().getCurrentBeacons();
		for (String currentBeacon : currentBeacons) {
			Data data = mTemplate.getDataByBaseId(currentBeacon);
			// Beacon ids with no article for that base id are skipped, so the list may be shorter
			// or empty.
			if (data != null) {
				result.datas.add(data);
			}
		}
		
		
		
		return result;
	}

	@Override
	public int getRefreshTime() {
		return (int)(5 * android.text.format.DateUtils.SECOND_IN_MILLIS);
	}

}
