package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.template.article.Article;

/**
 * Shows articles in a specific collection where the collection id as the user name (field USER_NAME)
 */
public class GMPlugInGaiaReader extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        GetArticlesResult result = new GetArticlesResult();

        // An empty or missing user name gives no articles. The name is lower-cased before lookup,
        // so "Bob" reads collection "bob".
        String name = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
        if (name != null && name.length() > 0) {
            result.datas = mTemplate.getArticlesByCollection(name.toLowerCase(), true);
        }

        return result;
    }

}
