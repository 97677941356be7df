/*
 * Runs a symptom search against the specialties articles and exposes each hit as a temporary
 * external data article whose text has the matched words highlighted. Action 1 clears earlier
 * hits, reads the search field, builds keywords from the child articles of "!Specialties",
 * searches through the AirDoctor manager, wraps the hits as items, copies the query into the notes
 * field and refreshes. Action 2 copies a chosen hit's symptom into both fields and opens a page.
 * Action 3 marks the search field for the keyboard and opens a page. getArticles returns the
 * items' data in result order.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.search.Highlight;
import com.cybetec.services.data.airdr.search.Keyword;
import com.cybetec.services.data.airdr.search.ResultKeyword;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.List;

public class GMPlugInAirDoctorSearch extends GMPlugIn {

    /**
     * Each item pairs a registered ExternalData with its keyword. Items are registered in
     * initSearchData and unregistered in clearSearch, so the list and the registry must change
     * together.
     */
    private List<Item> items = new ArrayList<Item>();

    @Override public GetArticlesResult getArticles(Article parentArticle) {
        List<Data> dataArticles = new ArrayList<Data>();
        for (Item item : items) {
            dataArticles.add(item.data);
        }
        return new GetArticlesResult(dataArticles);
    }

    @Override public void action(String dataArticleId, String plugInParameter, int actionId) {
        int action = ParseUtils.parseInteger(plugInParameter, 0);
        switch (action) {
            case 1: { // start search
                // Unregisters the previous hits first, so repeated searches do not pile up
                // registered articles.
                clearSearch();
                String symptoms = FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_SEARCH)
                        .getString();
                AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
                List<Data> keywordsData = mTemplate.getChildArticles(mTemplate.getArticleIdByBaseId("!Specialties"));
                List<Keyword> keywords = new ArrayList<Keyword>();
                for (Data data : keywordsData) {
                    keywords.add(new Keyword(data));
                }
                List<ResultKeyword> searchResults = manager.getSearch().search(symptoms, keywords);
                initSearchData(searchResults);
                // Runs after clearSearch has nulled the notes field, so notes end up holding the
                // new query.
                FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_NOTES).setValue(symptoms);
                getUI().refreshAll();
                break;
            }
            case 2: { // select item
                for (Item item : items) {
                    if (item.data.id.equals(dataArticleId)) {
                        FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_SEARCH)
                                .setValue(item.keyword.symptom);
                        FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_NOTES)
                                .setValue(item.keyword.symptom);
                        // actionId is passed as the page to open, together with the chosen item's
                        // article id.
                        getUI().openPage(actionId, dataArticleId);
                    }
                }
                break;
            }
            case 3: { // focus to search text field
                // Set before openPage, so the flag is already in place when the page opens.
                UIContainerView.sShowKeyboardForField = AirDrConstants.FIELD_SEARCH;
                getUI().openPage(actionId, dataArticleId);
                break;
            }
            default:
                break;
        }
    }

    @Override public boolean isSearch(String plugInParameter) {
        // Only parameter 1, the start-search action, counts as a search.
        return ParseUtils.parseInteger(plugInParameter, 0) == 1;
    }

    private void initSearchData(List<ResultKeyword> searchResults) {
        for (ResultKeyword resultKeyword : searchResults) {
            Item item = new Item();
            item.keyword = resultKeyword.keyword;
            // Final so the anonymous ExternalData below can capture it.
            final String highlightString = highlightString(resultKeyword.keyword.symptom,
                    resultKeyword.highlights);
            // Each hit gets a fresh article id. Field 12 returns the highlighted text and every
            // other field returns null.
            item.data = new ExternalData(ExternalManagers.getNextArticleId()) {
                @Override protected String getExternalTagData(int fieldId) {
                    if (fieldId == 12) {
                        return highlightString;
                    }
                    return null;
                }
            };
            ExternalManagers.addExternalData(item.data);
            items.add(item);
        }
    }

    /**
     * End is exclusive and a tag opens only while no highlight is active. For "sore throat" with
     * start 0 and end 4, the open tag goes in before 's' and the close tag before the space,
     * giving the bold run "sore" followed by " throat".
     */
    private String highlightString(String str, Highlight[] highlights) {
        StringBuilder sb = new StringBuilder();
        Highlight currentHighlight = null;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (currentHighlight == null) { // no current highlight
                // The first highlight in the array whose start equals i wins.
                for (Highlight highlight : highlights) {
                    if (highlight.start == i) {
                        currentHighlight = highlight;
                        break;
                    }
                }
                if (currentHighlight != null) { // we got a highlight
                    sb.append("<b><font color=\"#3796D1\">");
                }
            } else { // currently got a highlighting
                if (currentHighlight.end == i) { // end of highlight
                    sb.append("</font></b>");
                    currentHighlight = null;
                }
            }
            sb.append(c);
        }
        // A highlight whose end equals the string length is never closed inside the loop, so it is
        // closed here.
        if (currentHighlight != null) { // highlight runs to the end of the string
            sb.append("</font></b>");
        }
        return sb.toString();
    }

    public void clearSearch() {
        for (Item item : items) {
            ExternalManagers.removeExternalData(item.data);
        }
        items.clear();
        FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_NOTES).setValue(null);
    }

    /**
     * Returns the live list, not a copy.
     */
    List<Item> getItems() {
        return items;
    }

    class Item {

        ExternalData data;
        Keyword keyword;
    }
}
