/*
 * Returns the comment count for the article that holds this plug-in, or a background fetch request
 * when the count is not yet available.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.comment.CommentsManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

/**
 * Get the comments count of specific data.
 */
public class GMPlugInCommentsCount extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        GetArticlesResult result = new GetArticlesResult();

        // Get the data that shows the comments
        Data data = mTemplate.getData(plugInArticle.id);
        // If the article has no data, the result stays empty, with neither data nor a fetch
        // request.
        if (data != null) {
            // Get the comments count
            CommentsManager manager = (CommentsManager) getExternalManager(ExternalManagers.COMMENTS);
            // The lookup uses both the article id and the data's base id. A null result means the
            // count has not been fetched yet.
            result.datas = manager.getCommentsCount(plugInArticle.id, data.baseId);
            if (result.datas == null) {
                // The fetch is keyed by the article id, so when it finishes the same lookup can
                // return the count.
                result.fetchRequest = new FetchRequest(ExternalManagers.COMMENTS, CommentsManager.FETCH_COMMENTS_COUNT, TaskRunMode.BG, plugInArticle.id);
            }
        }

        return result;
    }

}
