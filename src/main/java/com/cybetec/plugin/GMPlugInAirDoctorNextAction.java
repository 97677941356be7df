/*
 * Shows the manager's next-action appointment as a single item, or a result built with null data
 * when there is none. getRefreshTime returns 60000, which sets how often this plug-in is
 * refreshed.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.Appointment;
import com.cybetec.util.Utils;

import java.util.List;

public class GMPlugInAirDoctorNextAction extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article article) {
		AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		Appointment appointment = airDoctorManager.getNextActionAppointment();
		List<Data> datas = null;
		if (appointment != null) {
			datas = Utils.createList(new Data[]{appointment.getData()});
		}
		GetArticlesResult result = new GetArticlesResult(datas);
		return result;
	}
	
	@Override
	public int getRefreshTime() {
		return 60000;
	}
}
