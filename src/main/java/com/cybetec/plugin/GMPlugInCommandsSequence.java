/*
 * Adds no articles and passes the plug-in parameter and base id to the UI as a sequence of
 * commands to run.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;

public class GMPlugInCommandsSequence extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        return null;
    }

    @Override
    public void action(String baseId, String plugInParam, int page) {
        getUI().handleCommandsSequence(plugInParam, baseId);
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

}
