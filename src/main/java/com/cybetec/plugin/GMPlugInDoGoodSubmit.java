/*
 * On submit, reads the article selected in the "!Amutot" list and runs the same points and
 * checkbox checks as the list plug-in. It stops at the first failing check and opens the OK
 * message page with that check's message article; if every check passes, it starts the portal
 * upload.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.parser.ParseUtils;

/**
 * Checks the conditions of the selected article and uploads, or shows a message page.
 */
public class GMPlugInDoGoodSubmit extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        return null;
    }

    @Override
    public void action(String baseId, String plugInParam, int page) {
        FieldManager fieldManager = FieldManager.getInstance();
        // No selection, or a selection with no matching data, falls through to the "!General-6"
        // message.
        String articleId = fieldManager.getSelectedArticle("!Amutot");
        if (articleId != null) {
            Data data = mTemplate.getDataByBaseId(articleId);
            if (data != null) {
                // From points
                if (ParseUtils.parseInteger(fieldManager.getCommonField(FieldName.NUMBER_1).getString(), -1)
                        < ParseUtils.parseInteger(data.getTagValue(1000), -1)) {
                    // The points check runs first. For example, 20 points against a tag 1000 of
                    // "30" gives 20 < 30 and shows "!General-7", whatever the checkboxes hold.
                    openOKPage("!General-7");
                    return;
                }

                // Check conditions
                if ("1".equals(data.getTagValue(1002)) && !isChecked(fieldManager, FieldName.CHECKBOX_3)) {
                    openOKPage("!General-8");
                    return;
                } else if ("0".equals(data.getTagValue(1001)) && isChecked(fieldManager, FieldName.CHECKBOX_2)) {
                    openOKPage("!General-9");
                    return;
                } else if ("0".equals(data.getTagValue(1003)) && !isChecked(fieldManager, FieldName.CHECKBOX_2)) {
                    openOKPage("!General-10");
                    return;
                }

                // The upload gets the plug-in parameter and page unchanged, and the return skips
                // the "!General-6" message below.
                getUI().portalUpload(plugInParam, page, 0);
                return;
            }
        }
        openOKPage("!General-6");
    }

    private void openOKPage(String pointName) {
        // The message article is looked up by base id. If it is not found, the OK page still
        // opens, just without an updated article.
        OpenPageBody.Builder builder = OpenPageBody.newBuilder(mTemplate.m.messageOkPage);
        Data data = mTemplate.getDataByBaseId(pointName);
        if (data != null) {
            builder.updateArticle(data.id);
        }
        getUI().openPage(builder.build());
    }

    private boolean isChecked(FieldManager fieldManager, FieldName fieldName) {
        return ((FieldCheckBox) fieldManager.getCommonField(fieldName)).isChecked();
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

}
