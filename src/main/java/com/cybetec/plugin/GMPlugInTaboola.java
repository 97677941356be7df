/*
 * Supplies Taboola recommendations for an article. The menu article's plug-in parameter is
 * expanded with field values into a request URL, and the recommendations held by the
 * TaboolaManager become the result. When it has none, the result carries a background FetchRequest
 * instead. A tap clears the manager's recommendations for that article and refreshes the page.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.services.data.taboola.TaboolaManager;
import com.cybetec.util.TaskRunMode;

public class GMPlugInTaboola extends GMPlugIn {

	@Override
	public GetArticlesResult getArticles(Article article) {

		GetArticlesResult result = new GetArticlesResult();
		
		// Without an article id or a plug-in parameter the result stays empty and no fetch is
		// requested.
		if (article.id != null) {

			ArticleModel menuArticleModel = article.m;

			String plugInParameter = menuArticleModel.plugInParameter;
			if (plugInParameter != null) {

				//Make sure a session id is set.
				FieldCommon field = FieldManager.getInstance().getCommonField(FieldName.SESSION_ID);
				if (field.getValue() == null) {
					field.setValue("init");
				}

				// The article id is passed as context for field substitution in the URL.
				String url = mTemplate.formatStringWithFields(plugInParameter, article.id, null, false);

				TaboolaManager taboolaManager   = (TaboolaManager)getExternalManager(ExternalManagers.TABOOLA);
				result.setData(taboolaManager.getRecommendations(article.id, url));

				if (!result.hasData()) {
					result.fetchRequest = new FetchRequest(ExternalManagers.TABOOLA, TaboolaManager.FETCH_RECOMMENDATIONS, TaskRunMode.BG, article.id);
				}
			}
		}

		return result;
	}

	@Override
	public void action(String actionArticleId, String tapArticleId, int tapOperationType) {
		TaboolaManager taboolaManager = (TaboolaManager)getExternalManager(ExternalManagers.TABOOLA);
		taboolaManager.clearRecommendations(actionArticleId);
		getUI().refreshNormalPage();
	}
	

}
