/*
 * Lists the template articles whose base ids the manager returns as doctor ids, skipping ids with
 * no article. The first article found also fills the email and phone fields from its tags 8 and
 * 18, but only where those fields are still empty, so values already entered are kept.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;

import java.util.ArrayList;
import java.util.List;

public class GMPlugInAirDoctorProfile extends GMPlugIn {
	
	@Override
	public GetArticlesResult getArticles(Article article) {
		AirDoctorManager airDoctorManager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
		String[] docs = airDoctorManager.getDoctorIds();
		List<Data> datas = new ArrayList<Data>();
		if (docs != null) {
			for (int i = 0; i < docs.length; i++) {
				Data data = mTemplate.getDataByBaseId(docs[i]);
				if (data != null) {
					// datas is empty only until the first match is added, so the fields are filled
					// at most once per call.
					if (datas.size() == 0) {
						FieldCommon emailField = (FieldCommon) FieldManager.getInstance().getField(FieldName.EMAIL);
						if (emailField.isEmpty()) {
							emailField.setValue(data.getTagValue(8));
						}
						FieldCommon phoneField = (FieldCommon) FieldManager.getInstance().getField(FieldName.PHONE);
						if (phoneField.isEmpty()) {
							phoneField.setValue(data.getTagValue(18));
						}
					}
					datas.add(data);
				}
			}
		}
		return new GetArticlesResult(datas);
	}
}
