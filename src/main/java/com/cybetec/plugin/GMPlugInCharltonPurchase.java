/*
 * Lists purchases only when at least one channel has tag 26 equal to "1". Otherwise the result
 * stays empty even if purchases are held. If channels are not loaded yet, found stays false, so no
 * purchases are returned or fetched.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.List;

public class GMPlugInCharltonPurchase extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInParentArticle) {
        GetArticlesResult result = new GetArticlesResult();
        CharltonManager charltonManager = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
        List<Data> channels = charltonManager.getChannels();
        boolean found = false;
        if (channels != null) {
            for (Data channel : channels) {
                String purchase = channel.getTagValueEvenIfSecured(26);
                if (purchase.equals("1")) {
                    found = true;
                    break;
                }
            }
        }
        if (found) {
            result.datas = charltonManager.getPurchases();
            // A purchase fetch is requested only after the channel gate has passed.
            if (result.datas == null) {
                result.fetchRequest = new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_PURCHASES,
                        TaskRunMode.DIM);
            }
        }
        return result;
    }

}
