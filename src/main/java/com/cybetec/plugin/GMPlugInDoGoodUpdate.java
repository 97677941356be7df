/*
 * Copies the stored upload into the user fields first, then runs the submit plug-in's checks and
 * upload on those values, with the same arguments.
 */
package com.cybetec.plugin;

import com.cybetec.model.template.article.Article;

public class GMPlugInDoGoodUpdate extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        return null;
    }

    @Override
    public void action(String baseId, String plugInParam, int page) {
        // Update the user fields
        GMPlugInDoGoodUploads uploadsPlugIn = (GMPlugInDoGoodUploads) getPlugIn(GMPlugInDoGoodUploads.class, true);
        uploadsPlugIn.updateUserFields(baseId);

        GMPlugInDoGoodSubmit submitPlugin = (GMPlugInDoGoodSubmit) getPlugIn(GMPlugInDoGoodSubmit.class, true);
        // Submit reads the fields that were just filled in, so this call has to come after
        // updateUserFields.
        submitPlugin.action(baseId, plugInParam, page);
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

}
