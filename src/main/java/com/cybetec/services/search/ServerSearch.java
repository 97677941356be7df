/*
 * Runs a server-side article search and keeps the resulting set. Each constructor builds a GET
 * request to the services search endpoint with the current template's data path. The request is
 * either a term search or a lookup by article ids. startSearch downloads the response into the
 * template's path and reads it with an XML pull parser. The template model's addSearchData
 * consumes that parser and returns the set that getResult exposes. Call startSearch before
 * getResult; until a search succeeds, getResult returns null.
 */
package com.cybetec.services.search;

import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.request.RequestGet;

import java.io.FileInputStream;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Class used to perform a server search
 */
public class ServerSearch {
    /**
     * %s is filled with Config.getServicesURL(), so the endpoint is that base followed by
     * /coreapp/searchdata.
     */
    private static final String SERVER_URL = "%s/coreapp/searchdata";
    
    private RequestGet mRequest;
    /**
     * Stays null until startSearch parses a successful download; a failed download or parse leaves
     * any earlier value in place.
     */
    private Set<String> mResultArticles;
    
    public ServerSearch(String term, boolean wholeWord, List<String> collections, 
            List<String> excludedCollections, String otherPath) {
        mRequest = new RequestGet(String.format(SERVER_URL , Config.getServicesURL()));
        mRequest.addParam("path", NewManager.getInstance().getTemplate().getUrl().getDataTemplateUrl());
        mRequest.addParam("term", term);
        // Type 1 asks for whole-word matching and 2 for the other mode; both article-id
        // constructors always send 2.
        mRequest.addParam("type", wholeWord ? 1 : 2);
        
        // A null or empty list adds no parameter, so the search is not narrowed or filtered by
        // collection.
        if (collections != null && collections.size() > 0) {
            mRequest.addParam("collection", collections);
        }
        if (excludedCollections != null && excludedCollections.size() > 0) {
            mRequest.addParam("exclude", excludedCollections);
        }
        if (otherPath != null) {
            // A non-null otherPath becomes a suffix of the request rather than a parameter.
            mRequest.setSuffix(otherPath);
        }
    }
    
    public ServerSearch(Set<String> articleIds) {
        // Adds a space after each id, e.g. {"a","b"} gives "a b " in the set's iteration order.
        String idString = "";
        for (String id : articleIds) {
            idString += id + " ";
        }
        mRequest = new RequestGet(String.format(SERVER_URL, Config.getServicesURL()));
        mRequest.addParam("path", NewManager.getInstance().getTemplate().getUrl().getDataTemplateUrl());
        mRequest.addParam("articleIds", idString);
        mRequest.addParam("type", 2);
    }
    
    /**
     * Takes ids already joined by the caller and sends them unchanged.
     */
    public ServerSearch(String articleIds) {
        mRequest = new RequestGet(String.format(SERVER_URL, Config.getServicesURL()));
        mRequest.addParam("path", NewManager.getInstance().getTemplate().getUrl().getDataTemplateUrl());
        mRequest.addParam("articleIds", articleIds);
        mRequest.addParam("type", 2);
    }
    
    public Set<String> getResult() {
        return mResultArticles;
    }
    
    public void startSearch() {
        HttpDownloadClient client = new HttpDownloadClient();
        client.setCredentials("<username>", "<password>");
        client.setUrl(mRequest.getURL());
        client.setPath(NewManager.getInstance().getTemplate().getPath());
        // downloadArchive returns its result directly, so startSearch waits for the download; the
        // client is destroyed before the file is read.
        DownloadResult result = client.downloadArchive();
        client.destroy();
        if (result.success && result.file != null) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                // A null encoding lets the pull parser work out the encoding from the stream.
                parser.setInput(new FileInputStream(result.file), null);
                mResultArticles = NewManager.getInstance().getTemplateModel().addSearchData(parser);
            }
            catch (Exception e) {
                // Any parser or model error is only printed, so mResultArticles keeps its previous
                // value.
                e.printStackTrace();
            }
        }
    }
}
