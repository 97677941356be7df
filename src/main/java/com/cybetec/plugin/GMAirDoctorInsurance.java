/*
 * Supplies one article whose fields are read live from the Air Doctor manager each time they are
 * asked for. These are the insurance picker title, the full name of the insurance list, and the
 * active insurance's end date and policy number.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.Insurance;
import com.cybetec.services.data.airdr.InsurancesList;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;

import java.util.List;

public class GMAirDoctorInsurance extends GMPlugIn {
	private ExternalData d;
	
	@Override
	public GetArticlesResult getArticles(Article a) {
		// The data object is built and registered with ExternalManagers only once, and later calls
		// return the same object with the same article id.
		if (d == null) {
			d = new ExternalData(ExternalManagers.getNextArticleId()) {
				@Override
				protected String getExternalTagData(int tag) {
					AirDoctorManager m = getExternalManager(ExternalManagers.AIR_DOCTOR);
					
					InsurancesList ins = m.getAllInsurances();
					Insurance cur = m.getActiveInsurance();
					
					// Tags 8 and 9 give null when no insurance is active, and any tag not listed
					// gives null.
					switch (tag) {
					case 3: return AirDrConstants.PICKER_TITLE_INSURANCE;
					case 4: return ins.fullName();
					case 8: return cur != null ? DeviceUtils.sDateFormat.format(cur.endDate) : null;
					case 9: return cur != null ? cur.policyNumber : null;
					}
					
					return null;
				}
			};
			ExternalManagers.addExternalData(d);
		}
		List list = Utils.createList(d);
		return new GetArticlesResult(list);
	}
}
