/*
 * Fills the panel with the availability list that the shared AirDoctorManager returns for the
 * requested article id, passing true as the second argument and caching nothing here.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;

public class GMPlugInAirDoctorHours extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article article) {
        GetArticlesResult result = new GetArticlesResult();
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        result.datas = manager.getAvailabilityList(article.id, true);

        return result;
    }
}
