/*
 * Lists the messages held by AirDoctorManager, optionally limited to one appointment, and on click
 * opens the page for the message's appointment. When no messages have been loaded yet, it returns
 * a fetch request run in hour-glass mode instead of data.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.services.data.airdr.message.MessageData;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.ArrayList;
import java.util.List;

public class GMPlugInAirDoctorMessages extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		GetArticlesResult result = new GetArticlesResult();
		AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		List<Data> messages = airDoctorManager.getMessages();
		if (messages == null) {
			result.fetchRequest = new FetchRequest(ExternalManagers.AIR_DOCTOR, AirDoctorManager.FETCH_MESSAGES, TaskRunMode.HOUR_GLASS);
		} else {
			// When no appointment matches article.id, every message is listed; otherwise only
			// messages with that appointmentId are kept.
			Appointment appointment = airDoctorManager.getAppointment(article.id);
			result.datas = new ArrayList<Data>();
			for (Data data : messages) {
				MessageData messageData = (MessageData) data;
				if (appointment != null) {
					if (appointment.appointmentId != messageData.appointmentId) {
						continue;
					}
				}
				result.datas.add(data);
			}
		}
		return result;
	}
	
	@Override
	public void action(String itemId, String param, final int pageId) {
		Data data = mTemplate.getData(itemId);
		if (data != null && data instanceof MessageData) {
			MessageData messageData = (MessageData) data;
			final String articleId = Appointment.getArticleId(messageData.appointmentId);
			final AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
			if (airDoctorManager.isAppointmentExists(articleId)) {
				getUI().openPage(pageId, articleId);
			} else {
				// When the appointment is not known yet, appointments are refreshed and the check
				// is repeated; if it is still missing, no page opens.
				airDoctorManager.refreshAppointments(false, new UpdateListener() {
					@Override
					public void onFinished(boolean success) {
						if (airDoctorManager.isAppointmentExists(articleId)) {
							getUI().openPage(pageId, articleId);
						}
					}
				});
			}
		}
	}
}
