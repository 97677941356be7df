package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.comment.CommentsManager;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

/**
 * Get the comments of specific data.
 */
public class GMPlugInComments extends GMPlugIn {

    /**
     * When the comments are not cached yet, datas stays null and a background fetch request is
     * returned for the same article id.
     */
    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        GetArticlesResult result = new GetArticlesResult();

        // Get the data that shows the comments
        Data data = mTemplate.getData(plugInArticle.id);
        if (data != null) {
            String param2 = null;
            // The parameter may hold field placeholders, which are filled in for this article
            // before the comments are requested.
            if (plugInArticle.m.plugInParameter != null) {
                param2 = mTemplate.formatStringWithFields(plugInArticle.m.plugInParameter, plugInArticle.id, null, false);
            }

            // Get the comments
            String baseId = plugInArticle.id;
            CommentsManager manager = (CommentsManager) getExternalManager(ExternalManagers.COMMENTS);
            result.datas = manager.getComments(baseId, data.baseId, param2);
            if (result.datas == null) {
                result.fetchRequest = new FetchRequest(ExternalManagers.COMMENTS, CommentsManager.FETCH_COMMENTS, TaskRunMode.BG, baseId);
            }
        }

        return result;
    }

    @Override
    public void action(String baseId, String plugInParam, int page) {
        // Create a comment to specific data, either this data or the data that it refers to
        Data data = mTemplate.getData(baseId);
        if (data != null) {
            String refId = null;
            // Tag 19 holds the id of a referred data.
            String type = data.getTagValue(19);
            // Check if there is a refer agument
            if (type != null) {
                // If there is a refer agument, post the comment to the referred data
                Data referredData = mTemplate.getData(type);
                if (referredData != null) {
                    refId = referredData.baseId;
                }
                String referredId = type;
                type = baseId;
                baseId = referredId;
            } else {
                refId = data.baseId;
            }

            // When tag 19 names data that is not found, refId stays null and no comment is
            // created.
            if (refId != null) {
                CommentsManager manager = (CommentsManager) getExternalManager(ExternalManagers.COMMENTS);
                manager.createComment(baseId, refId, type, plugInParam);
            }
        }
    }
}
