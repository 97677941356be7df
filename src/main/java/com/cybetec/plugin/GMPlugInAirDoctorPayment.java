/*
 * Handles the result of a payment page. The URL-decoded param is parsed as JSON, and once the
 * transaction id, token and confirmation key have all been read, the wizard flipper panel is moved
 * to view 0. It is not a data plug-in and returns no articles.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.util.uri.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GMPlugInAirDoctorPayment extends GMPlugIn {
	
	@Override
	public boolean isDataPlugin() {
		return false;
	}

	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}
	
	@Override
	public void action(String itemId, String param, int pageId) {
		try {
			JSONObject json = new JSONObject(UriUtils.decodeURL(param));
			// getString throws JSONException when a key is missing, so an incomplete reply ends in
			// the catch block and the wizard stays where it is.
			final String transactionId = json.getString("PelecardTransactionId");
			final String token = json.getString("Token");
			final String ConfirmationKey = json.getString("ConfirmationKey");
			if (transactionId != null && token != null && ConfirmationKey != null) {
				final AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
				FlipperContainerView flipperContainerView = ContainerUtils.findFlipper(getUI(), AirDrConstants.PANEL_WIZARD);
				if (flipperContainerView == null) {
					return;
				}
				flipperContainerView.fling(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
