/*
 * Shows a web link in page 10001 and records an article id derived from the link in a static
 * field. If page 10001 is current and the link differs, the new link is stored on the page and
 * loaded in the UI's web view, or the main page is refreshed when no web view is found. The same
 * link does nothing. From any other page a new 10001 page is opened with the link.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.model.template.article.Article;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;

public class GMPlugInCharltonLink extends GMPlugIn {

    /**
     * Last sport1 article id opened from web
     */
    public static String lastArticleId;

    @Override public void action(String buttonId, String plugInParameter, int actionId) {
        // A null parameter keeps the previously recorded id.
        if (plugInParameter != null) {
            lastArticleId = getSport1Article(plugInParameter);
        }
        MainPageStackItem item = Environment.getInstance().getPageStack().getCurrentPage();
        if (item != null && item.pageId == 10001) {
            if (!TextUtils.equals(plugInParameter, item.internetLink)) {
                item.internetLink = plugInParameter;
                ViewWeb viewWeb = ContainerUtils.findWebView(getUI());
                if (viewWeb != null) {
                    viewWeb.getWeb().loadHttpUrl(item.internetLink);
                } else {
                    getUI().refreshNormalMainPage();
                }
            }
        } else {
            getUI().openPage(OpenPageBody.newBuilder(10001).setHtmlLink(plugInParameter).build());
        }
    }

    private String getSport1Article(String url) {
        int hashTag = url.indexOf('#');
        if (hashTag > 0) {
            String s = url.substring(0, hashTag);
            int slash = s.lastIndexOf('/');
            return s.substring(slash + 1);
        }
        String lower = url.toLowerCase();
        int nIndex = lower.indexOf("article-");
        if (nIndex > 0) {
            String s = url.substring(nIndex + 8);
            nIndex = s.indexOf("?");
            if (nIndex > 0) { // cut off end
                return s.substring(0, nIndex);
            }
            return s;
        }
        return null;
    }

    @Override
    public GetArticlesResult getArticles(Article plugInParentArticle) {
        return null;
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }
}
