/*
 * Lists pay-per-view data for the parent article. An action button is shown only when the PPV list
 * for a null key has at least one entry, and pressing it opens page actionId. Missing data
 * triggers FETCH_PPV with the two ';'-separated parameter parts, in DIM mode for the listing and
 * BG mode for the button check. The plug-in asks to be refreshed every 45 seconds.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.List;

public class GMPlugInCharltonPPV extends GMPlugIn {

    @Override public GetArticlesResult getArticles(Article plugInParentArticle) {
        GetArticlesResult result = new GetArticlesResult();
        CharltonManager charltonManager = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
        result.datas = charltonManager.getPPV(plugInParentArticle.id);
        if (result.datas == null) {
            // A fetch is requested only for a parent without an id; a parent with an id and no
            // data gets nothing.
            if (plugInParentArticle.id == null) {
                String plugInParameter = plugInParentArticle.m.plugInParameter;
                if (plugInParameter != null) {
                    // For "a;b", params[0] is "a" and params[1] is "b".
                    String[] params = plugInParameter.split(";");
                    result.fetchRequest = new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_PPV,
                            TaskRunMode.DIM, params[0], params[1]);
                }
            }
        }
        return result;
    }

    @Override public void action(String buttonId, String plugInParameter, int actionId) {
        getUI().openPage(actionId, null);
    }

    @Override public CheckButtonResult showActionButton(String buttonId, String plugInParameter) {
        CharltonManager charltonManager = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
        List<Data> ppvSubscriptions = charltonManager.getPPV(null);
        // Both null and an empty list hide the button.
        boolean show = ppvSubscriptions != null && ppvSubscriptions.size() > 0;
        CheckButtonResult result = new CheckButtonResult(show);
        // Only null, meaning not loaded, starts a fetch. An empty list means loaded with no
        // entries.
        if (ppvSubscriptions == null && plugInParameter != null) {
            String[] params = plugInParameter.split(";");
            result.fetchRequest = new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_PPV,
                    TaskRunMode.BG, params[0], params[1]);
        }
        return result;
    }

    @Override public int getRefreshTime() {
        return 45 * 1000;
    }
}
