package com.cybetec.plugin;

import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.ui.stack.OpenPageBody;

public class GMPlugInCharltonVideoID extends GMPlugIn {

    @Override public boolean isDataPlugin() {
        return false;
    }

    @Override public GetArticlesResult getArticles(Article plugInParentArticle) {
        return null;
    }

    @Override public void action(String buttonId, final String plugInParameter, int actionId) {
        if (plugInParameter != null) {
            // Wraps the parameter in temporary data with a new id, exposed as tag 19, so that page
            // 10007 can read the video id from it.
            String articleId = ExternalManagers.getNextArticleId();
            mTemplate.addExternalData(new ExternalData(articleId) {
                @Override public String getExternalTagData(int fieldId) {
                    if (fieldId == 19) {
                        return plugInParameter;
                    }
                    return null;
                }
            });
            // Set before opening, so the web view skips the JS call that the page transition is
            // expected to trigger; only the sport1 flavour has that web view.
            if (Sport1WebView.getSport1WebView() != null)
                Sport1WebView.getSport1WebView().ignoreNextJSCall();
            getUI().openPage(OpenPageBody.newBuilder(10007).updateArticle(articleId).build());
        }
    }
}
