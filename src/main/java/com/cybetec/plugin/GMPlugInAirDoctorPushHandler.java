/*
 * Routes a push param of the form "type;appointmentId": type 0 opens the appointments page and
 * type 1 opens the accept page. Both refresh appointments first and act in the callback, whatever
 * the refresh result was.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorPushHandler extends GMPlugIn {
	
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
		// A param without ';' makes params[1] throw, and a number that cannot be parsed becomes 0.
		String[] params = param.split(";");
		int type = ParseUtils.parseInteger(params[0], 0);
		int appointmentId = ParseUtils.parseInteger(params[1], 0);
		if (type == 0) {
			openAppointments(appointmentId);
		} else if (type == 1) {
			openAccept(appointmentId);
		}
	}
	
	private void openAccept(final int appointmentId) {
		final AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		final String articleId = Appointment.getArticleId(appointmentId);
		airDoctorManager.refreshAppointments(false, new UpdateListener() {
			@Override
			public void onFinished(boolean success) {
				getUI().refreshAll();
				Appointment appointment = airDoctorManager.getAppointment(articleId);
				// The UI is refreshed either way, but the accept page opens only when the
				// refreshed appointment has status 1.
				if (appointment != null && appointment.status == 1) {
					getUI().openPage(AirDrConstants.PAGE_ACCEPT, articleId);
				}
			}
		});
	}
	
	public void openAppointments(final int appointmentId) {
		final AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		// isDoctor is read before the refresh and used in the callback to choose between the
		// doctor panel and the patient panel.
		final boolean isDoctor = airDoctorManager.isDoctor();
		final String articleId = Appointment.getArticleId(appointmentId);
		airDoctorManager.refreshAppointments(false, new UpdateListener() {
			@Override
			public void onFinished(boolean success) {
				if (getPageStack().getCurrentPageId() == AirDrConstants.PAGE_APPOINTMENTS) {
					getUI().refreshAll();
				} else {
					getUI().openPage(AirDrConstants.PAGE_APPOINTMENTS, mTemplate.getArticleIdByBaseId("!Strings-30"));
				}
				Appointment appointment = airDoctorManager.getAppointment(articleId);
				boolean active = appointment != null && appointment.isActive();
				int activePanel = isDoctor ? AirDrConstants.PANEL_APPOINTMENTS_DOCTOR : AirDrConstants.PANEL_APPOINTMENTS_PATIENT;
				// An active appointment selects tab 1; any other, including a missing one, selects
				// tab 2. saveScroll stores that tab for the "!Menu" article on the chosen panel.
				int tab = active ? 1 : 2;
				String menuId = mTemplate.getArticleIdByBaseId("!Menu");
				saveScroll(AirDrConstants.PAGE_APPOINTMENTS, activePanel, menuId, tab);
			}
		});
	}
}
