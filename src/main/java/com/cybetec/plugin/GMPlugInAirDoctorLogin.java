/*
 * Logs in from an action param of the form "pageId/user:password" or "user:password", with the
 * user name and password URL-decoded. The credentials are written to the user name and password
 * fields and the insurance data is refreshed. Only in that refresh's callback is the manager
 * flagged and the portal login started, and a successful login with a positive page id opens that
 * page.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.AppMessage;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.uri.UriUtils;

public class GMPlugInAirDoctorLogin extends GMPlugIn {
	
	@Override
	public boolean isDataPlugin() {
		return false;
	}

	@Override
	public GetArticlesResult getArticles(Article article) {
		return null;
	}
	
	@Override
	public boolean overrideClickFocus() {
		return true;
	}

	@Override
	public void action(String itemId, String param, int pageId) {
		if (param != null) {
			try {
				int pageId2 = 0;
				// Without a '/', pageId2 stays 0, which the final callback treats as "open no
				// page".
				if (param.contains("/")) {
					String[] arr = param.split("/");
					pageId2 = ParseUtils.parseInteger(arr[0], 0);
					param = arr[1];
				}
				
				String[] splitted = param.split(":");
				final String splittedUsername = UriUtils.decodeURL(splitted[0]);
				final String splittedPassword = UriUtils.decodeURL(splitted[1]);
				// A param without ':' makes splitted[1] throw; the catch below prints the stack
				// trace and no login is attempted.
				insuranceLogin(splittedUsername, splittedPassword, pageId2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void insuranceLogin(final String username, final String password, final int pageId) {
		FieldManager.getInstance().getCommonField(FieldName.USER_NAME).setValue(username);
		FieldManager.getInstance().getCommonField(FieldName.PASSWORD).setValue(password);
		AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		airDoctorManager.refreshInsurance(false, new UpdateListener() {
			@Override
			public void onFinished(boolean success) {
				// The login runs whatever the refresh result was, because success is not checked
				// here.
				insuranceLogin(pageId);
			}
		});
	}

	private void insuranceLogin(final int pageId) {
		AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		airDoctorManager.setWasInsuranceLogin(true);
		Portal.getInstance().login(true, new Portal.ActionFullListener() {
			@Override
			public void onFinished(boolean success) {
				if (success && pageId > 0) {
					getUI().openPage(pageId, null);
				}
			}
			
			@Override
			public AppMessage handleErrorCode(int errorCode) {
				// Status 401 or 403 is mapped to the no-insurance message; any other code returns
				// null.
				if (errorCode == 401 || errorCode == 403) {
					return AirDrConstants.AIRDR_NO_INSURANCE;
				}
				return null;
			}
		});
	}
}
