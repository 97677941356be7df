/*
 * Acts as a remote-video plug-in without articles and turns a video id into a playable URL from
 * the Charlton manager's live data. If the live data is null, it attaches a FETCH_LIVE request for
 * the id and leaves the URL unset. If the data is non-empty, the URL comes from tag 1000 of the
 * first entry. An empty list yields neither.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.TaskRunMode;

import java.util.List;

public class GMPlugInCharltonVideo extends GMPlugIn {

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public GetArticlesResult getArticles(Article plugInParentArticle) {
        return null;
    }

    @Override
    public boolean isRemoteVideoPlugin() {
        return true;
    }

    @Override
    public RemoteVideoResult getRemoteVideoArticles(String articleId, String idVideo) {
        RemoteVideoResult result = new RemoteVideoResult();
        CharltonManager client = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
        List<Data> datas = client.getLiveVideo(idVideo);
        if (datas == null) {
            result.fetchRequest = new FetchRequest(ExternalManagers.CHARLTON, CharltonManager.FETCH_LIVE,
                    TaskRunMode.DIM, idVideo);
        } else if (datas.size() > 0) {
            result.url = datas.get(0).getTagValue(1000);
        }
        return result;
    }
}
