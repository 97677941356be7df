/*
 * Returns the channel list held by the Charlton manager. When the manager has none yet, it leaves
 * datas null and attaches a FETCH_CHANNELS request that runs in DIM mode.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

public class GMPlugInCharltonChannels extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInParentArticle) {
        GetArticlesResult result = new GetArticlesResult();
        CharltonManager charltonManager = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
        result.datas = charltonManager.getChannels();
        // Only null triggers a fetch; an empty list is returned as is.
        if (result.datas == null) {
            result.fetchRequest = new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_CHANNELS,
                    TaskRunMode.DIM);
        }
        return result;
    }
}
