/*
 * Builds a filtered, sorted article list for the current page's collection. The selected filter is
 * a child article of the menu article's plug-in parameter. The sort tag comes from the option
 * stored in GMPlugInSteimatzkySort, read through getPlugIn. getArticles keeps the chosen filter
 * while the collection and sort tag stay the same, and re-picks it when either changes. action
 * lets a tap choose a different filter, and showActionButton hides filters that would match
 * nothing.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.ui.Environment;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class GMPlugInSteimatzky extends GMPlugIn {

	/**
	 * Collection and sort tag seen on the last refresh. A change in either is what makes
	 * getArticles re-check filterArticle.
	 */
	String collection;
	int sortTag;
	/**
	 * Id of the selected filter child article, or null when no filter matches. It is set by
	 * getArticles or by a tap in action.
	 */
	String filterArticle;
	
	@Override
	public GetArticlesResult getArticles(final Article article) {

		GetArticlesResult result = new GetArticlesResult();

		String collection = Environment.getInstance().getPageStack().getCurrentPage().collection;
	
		if (collection != null) {

			final int sortTag = getSortTag();
			
			// The filter is re-checked only when the collection or sort changes, so a filter
			// picked in action survives later refreshes.
			if (!TextUtils.equals(this.collection, collection) || this.sortTag != sortTag) {
				
				this.collection = collection;
				this.sortTag = sortTag;

				// Keeps the current filter if it still matches at least one article. Otherwise it
				// scans the menu's child articles in order and takes the first with a match,
				// leaving null if none has one.
				if (this.filterArticle == null || !checkFilter(collection, sortTag, this.filterArticle)) {
					
					this.filterArticle = null;
					final ArticleModel menuArticleModel = article.m;
					List<Data> filterArticles = mTemplate.getChildArticles(mTemplate.getArticleIdByBaseId(menuArticleModel.plugInParameter));
					
					for (Data filterArticle : filterArticles) {
						
						List<Data> articles = mTemplate.getFilteredArticles(
								collection, 
								getSortTag(),
								filterArticle.id,
								true
								);
						
						if (articles.size() > 0) {
							this.filterArticle = filterArticle.id;
							break;
						}
					}
				}
			}


			if (this.filterArticle != null) {
				final List<Data> datas = mTemplate.getFilteredArticles(collection, sortTag, this.filterArticle, false);
				// A sort tag of 0 (no sort article, or tag 9 missing or unparsable) keeps the
				// order getFilteredArticles returned.
				if (datas != null && sortTag > 0) {
					Collections.sort(datas, new Comparator<Data>() {

						@Override
						public int compare(Data d1, Data d2) {
							String s1 = d1.getTagValue(sortTag);
							String s2 = d2.getTagValue(sortTag);
							// The identity check covers two nulls. Order is ascending with nulls
							// first, e.g. null, A, B.
							if (s1 == s2) {
								return 0;
							}
							else {
								if (s1 == null) {
									return -1;
								}
								else if (s2 == null) {
									return 1;
								}
								else {
									return s1.compareTo(s2);
								}
							}
						}});
				}

				result.setData(datas);
			}
		}

		return result;
	}

	private String getSortArticle() {
		return ((GMPlugInSteimatzkySort)getPlugIn(GMPlugInSteimatzkySort.class, true)).sortArticle;
	}

	private int getSortTag() {
		Data data = mTemplate.getData(getSortArticle());
		// Tag 9 of the selected sort article names the tag to sort by, falling back to 0.
		return data != null ? ParseUtils.parseInteger(data.getTagValue(9), 0) : 0;
	}
	
	private boolean checkFilter(String collection, int sortTag, String filterArticleId) {
		List<Data> articles = mTemplate.getFilteredArticles(collection, sortTag, filterArticleId, true);
		return articles.size() > 0;
	}
	
	@Override
	public void action(String articleId, String targetArticleId, int direction) {

		// Tapping the filter that is already selected does nothing. Otherwise scroll is reset
		// before the page reloads behind an hourglass.
		if (!TextUtils.equals(articleId, this.filterArticle)) {
			this.filterArticle = articleId;
			Environment.getInstance().getPageStack().clearScroll();
			getUI().refreshNormalPage(TaskRunMode.HOUR_GLASS);
		}
	}

	@Override
	public boolean isButtonFocused(String actionArticleId, String tapArticleId) {
		return actionArticleId != null && actionArticleId.equals(this.filterArticle);
	}

	@Override
	public CheckButtonResult showActionButton(String actionArticleId, String tapArticleId) {
		String collection = Environment.getInstance().getPageStack().getCurrentPage().collection;
		// The button shows only when that filter yields articles for the current collection and
		// sort.
		boolean filter = checkFilter(collection, getSortTag(), actionArticleId);
		return new CheckButtonResult(filter);
	}

	
	@Override
	public boolean checkCollections() {
		return true;
	}
}
