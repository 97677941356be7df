/*
 * Parses a cmd: URI into a command, link, article, collection and page number, then resolves the
 * article to a template article id. create returns null only when the string is not a valid URI. A
 * null source or another scheme still yields an object with OPEN_PAGE and the other fields unset.
 * convert must be called afterwards with the template, and it uses the current group and
 * orientation from Environment.
 */
package com.cybetec.model;

import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.Environment;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

public class CmdData {

    public String source;
    public Command command;
    public GMPlugIn plugIn;

    public String article;
    public String articleId;
    public String collection;
    public int pageNumber;
    public int link;
    private boolean articleFromUrl;

    private String getDataFromUrl(URI uri) {
        String url = uri.toString();
        String host = uri.getHost();
        int index = url.indexOf(host) + host.length() + 1;
        if (index < url.length()) {
            return url.substring(index);
        }
        return "";
    }

    private CmdData(String source, String panelId) throws URISyntaxException {

        this.command = Command.OPEN_PAGE;

        if (source == null) {
            return;
        }

        URI uri = new URI(source);

        if (!Utils.belongToScheme(uri, "cmd")) {
            return;
        }

        this.source = source;
        this.plugIn = ExternalManagers.createPlugIn(uri.getHost());

        if (this.plugIn != null) {
            article = getDataFromUrl(uri);
            command = Command.PLUGIN;
        } else {
            command = Command.OPEN_PAGE;

            link = -1;

            if (uri.getPort() != -1) {
                command = Command.fromString(uri.getHost());
                link = uri.getPort();
            } else {
                link = ParseUtils.parseInteger(uri.getHost(), -1);
                if (link == -1) {
                    command = Command.fromString(uri.getHost());
                }
            }

            if (command != null && command.isInternetLink()) {
                article = getDataFromUrl(uri);
            } else {
                article = uri.getPath();

                if (article.endsWith("/")) {
                    article = article.substring(0, article.length() - 1);
                }

                // An empty path or a bare slash falls back to panelId; only a real path sets
                // articleFromUrl, so convert maps it through base ids.
                if (article.length() <= 1) {
                    article = panelId;
                } else {
                    article = article.substring(1);
                    articleFromUrl = true;
                }

                collection = uri.getQuery();
                if (collection != null && collection.length() == 0) {
                    collection = null;
                }
                if (collection != null) {
                    collection = collection.toLowerCase();
                }

                pageNumber = -1;
                String frag = uri.getFragment();
                if (frag != null && frag.length() > 0) {
                    pageNumber = ParseUtils.parseInteger(frag, -1);
                }
            }
        }
    }

    public void convert(Template template, String currentArticleId) {
        // Nothing is resolved if command is null, for example when Command.fromString
        // fails to match.
        if (plugIn == null && command == null) {
            return;
        }
        if (plugIn != null || command.isInternetLink()) {
            articleId = article;
        } else {
            final int group = Environment.getInstance().group;
            final int orientation = Environment.getInstance().orientation;
            // When no page has link as its id, link is read as a page number and replaced by that
            // page's id.
            if (!command.isLinkToPanel() && template.findPageById(link, group, orientation) == null) {
                link = template.findPageByPageNumber(link, group, orientation);
            }
            if (article != null) {
                articleId = articleFromUrl ? template.getArticleIdByBaseId(article) : article;
            } else if (collection != null) {
                if (currentArticleId != null) {
                    List<Data> articles = template.getChildArticles(collection, currentArticleId);
                    if (articles.size() > 0) {
                        articleId = articles.get(0).id;
                    }
                }
            }
        }
    }

    public static CmdData create(String source, String panelId) {
        CmdData data = null;
        try  {
            data = new CmdData(source, panelId);
        } catch (URISyntaxException e) {}
        return data;
    }
}
