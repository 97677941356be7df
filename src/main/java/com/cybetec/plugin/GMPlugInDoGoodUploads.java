/*
 * Lists DoGood uploads for a parameter filled in from fields, and opens an upload with its stored
 * values copied into the user fields. getArticles returns cached data or asks for a background
 * fetch. updateUserFields is also called by the update plug-in before submitting.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.DoGoodManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows uploads data.
 */
public class GMPlugInDoGoodUploads extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        GetArticlesResult result = new GetArticlesResult();

        // Without a parameter, the result stays empty and no fetch is requested.
        if (plugInArticle.m.plugInParameter != null) {
            String param = mTemplate.formatStringWithFields(plugInArticle.m.plugInParameter, plugInArticle.id, null, false);
            result.datas = ((DoGoodManager) getExternalManager(ExternalManagers.DO_GOOD)).getData(param);
            if (result.datas == null) {
                // A null result means nothing is cached for this formatted parameter yet, so a
                // background fetch is queued with the same string as its key.
                result.fetchRequest = new FetchRequest(ExternalManagers.DO_GOOD, 0, TaskRunMode.BG, param);
            }
        }

        return result;
    }

    @Override
    public void action(String baseId, String plugInParam, int page) {
        // Open the page with the upload article.
        OpenPageBody.Builder builder = OpenPageBody.newBuilder(page).updateArticle(baseId);
        if (updateUserFields(baseId)) {
            // When the fields were just filled from the upload, the page is told not to clear them
            // on opening.
            builder.setClearFields(false);
        }
        getUI().openPage(builder.build());
    }

    public boolean updateUserFields(String baseId) {
        JSONObject object = ((DoGoodManager) getExternalManager(ExternalManagers.DO_GOOD)).getArticleJson(baseId);
        // When the manager has no JSON for the id, the favorites are cleared, the fields stay as
        // they are, and the result is false.
        if (object == null) {
            mTemplate.getFavorites().clearAll();
        } else {
            String custom = ParseUtils.optString(object, "custom_data");
            // Without "custom_data", nothing changes and the result is false.
            if (custom != null) {
                // Get the custom data to set in the user fields.
                try {
                    JSONObject customObject = new JSONObject(custom);
                    FieldManager fieldManager = FieldManager.getInstance();
                    fieldManager.getCommonField(FieldName.EDIT_1).setValue(ParseUtils.optString(customObject, "Edit1"));
                    fieldManager.getCommonField(FieldName.EDIT_2).setValue(ParseUtils.optString(customObject, "Edit2"));
                    fieldManager.getCommonField(FieldName.EDIT_3).setValue(ParseUtils.optString(customObject, "Edit3"));
                    fieldManager.getCommonField(FieldName.MEMO_1).setValue(ParseUtils.optString(customObject, "Memo1"));
                    fieldManager.getCommonField(FieldName.MEMO_2).setValue(ParseUtils.optString(customObject, "Memo2"));
                    // Missing checkbox keys set the checkbox to 0.
                    fieldManager.getCommonField(FieldName.CHECKBOX_1).setValue(customObject.optInt("Check1", 0));
                    fieldManager.getCommonField(FieldName.CHECKBOX_2).setValue(customObject.optInt("Check2", 0));
                    fieldManager.getCommonField(FieldName.CHECKBOX_3).setValue(customObject.optInt("Check3", 0));
                    fieldManager.getCommonField(FieldName.CHECKBOX_4).setValue(customObject.optInt("Check4", 0));
                    fieldManager.getCommonField(FieldName.CHECKBOX_5).setValue(customObject.optInt("Check5", 0));
                    fieldManager.getCommonField(FieldName.NUMBER_1).setValue(ParseUtils.optString(customObject, "Number1"));
                    fieldManager.getCommonField(FieldName.NUMBER_2).setValue(ParseUtils.optString(customObject, "Number2"));
                    // The record id comes from the outer upload object, not from the custom data.
                    fieldManager.getCommonField(FieldName.RECORD_ID).setValue(ParseUtils.optString(object, "subscriber_content_id"));
                    fieldManager.selectArticle("!Amutot", ParseUtils.optString(customObject, "!Amutot"));
                    // The upload's data is added to the favorites, the same list that is cleared
                    // when no JSON is found.
                    mTemplate.getFavorites().addItem(mTemplate.getData(baseId));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // This returns true whenever "custom_data" is present, even if parsing it throws
                // and only some of the fields were set.
                return true;
            }
        }
        return false;
    }

}
