/*
 * Reads a video id from tag 19 of the parent article's template data and returns the Charlton
 * manager's live-video data for it. If that data is not held yet, it attaches a FETCH_LIVE request
 * carrying the id. A parent with no id, no data, or no tag 19 gets an empty result with neither
 * data nor a fetch.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

public class GMPlugInCharltonLive extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInParentArticle) {
        GetArticlesResult result = new GetArticlesResult();
        if (plugInParentArticle.id != null) {
            Data article = mTemplate.getData(plugInParentArticle.id);
            if (article != null) {
                String idVideo = article.getTagValue(19);
                if (idVideo != null) {
                    CharltonManager client = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
                    result.datas = client.getLiveVideo(idVideo);
                    if (result.datas == null) {
                        result.fetchRequest = new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_LIVE,
                                TaskRunMode.DIM, idVideo);
                    }
                }
            }
        }
        return result;
    }
}
