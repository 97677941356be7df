/*
 * Returns the FAQ entries the Charlton manager holds for the parent article's id. When none are
 * held, it attaches a FETCH_FAQ request in DIM mode.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

public class GMPlugInCharltonFAQ extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInParentArticle) {
        GetArticlesResult result = new GetArticlesResult();
        CharltonManager charltonManager = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
        result.datas = charltonManager.getFAQ(plugInParentArticle.id);
        if (result.datas == null) {
            // The request carries no article id, only the fetch kind.
            result.fetchRequest = new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_FAQ,
                    TaskRunMode.DIM);
        }
        return result;
    }

}
