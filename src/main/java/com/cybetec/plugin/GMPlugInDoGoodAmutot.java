/*
 * Lists the child articles of the plug-in article, keeping only those the user's points and
 * checkboxes allow, and sorts them by distance, nearest first. The same conditions are checked
 * again by the submit plug-in.
 */
package com.cybetec.plugin;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.model.data.Data;
import com.cybetec.model.template.article.Article;
import com.cybetec.util.parser.ParseUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Shows the child articles that the user's points and checkboxes allow, sorted by distance.
 */
public class GMPlugInDoGoodAmutot extends GMPlugIn {

    /**
     * DoGood amutot
     * Tag 1000: From points
     * Tag 1001: Condition - hidden (0) when checkbox 2 is checked
     * Tag 1002: Condition - needs checkbox 3 (1)
     * Tag 1003: Condition - shown (0) only when checkbox 2 is checked
     */

    Comparator<Data> comparator = new Comparator<Data>() {
        @Override
        public int compare(Data op1, Data op2) {
            // Ascending by getDistance(false), so the nearest article comes first.
            return Float.compare(op1.getDistance(false), op2.getDistance(false));
        }
    };

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        GetArticlesResult result = new GetArticlesResult();

        List<String> order = null;
        // An optional order is read from the parameter as ids separated by ";", for example "a;b"
        // becomes ["a", "b"]. It is passed to getChildArticles.
        if (!TextUtils.isEmpty(plugInArticle.m.plugInParameter)) {
            String[] array = plugInArticle.m.plugInParameter.split(";");
            if (array != null) {
                order = Arrays.asList(array);
            }
        }

        result.datas = mTemplate.getChildArticles(order, plugInArticle.id);
        if (result.datas != null) {
            Iterator<Data> it = result.datas.iterator();
            while (it.hasNext()) {
                Data data = it.next();

                // An article is dropped unless it passes the points check and then none of the
                // conditions block it.
                boolean remove = true;

                // From points
                if (ParseUtils.parseInteger(FieldManager.getInstance().getCommonField(FieldName.NUMBER_1).getString(), -1)
                        >= ParseUtils.parseInteger(data.getTagValue(1000), -1)) {

                    // Both values fall back to -1 when they do not parse. An article with no tag
                    // 1000 passes whenever the user's points are any number of at least -1. For
                    // example, 50 points against a tag of "30" passes, and 20 against "30" fails.
                    remove = false;

                    // Check conditions
                    if ("1".equals(data.getTagValue(1002)) && !isChecked(FieldName.CHECKBOX_3)) {
                        remove = true;
                    } else if ("0".equals(data.getTagValue(1001)) && isChecked(FieldName.CHECKBOX_2)) {
                        remove = true;
                    } else if ("0".equals(data.getTagValue(1003)) && !isChecked(FieldName.CHECKBOX_2)) {
                        remove = true;
                    }
                }

                if (remove) {
                    // The iterator removes from result.datas in place, and the same list is then
                    // sorted and returned.
                    it.remove();
                }
            }

            Collections.sort(result.datas, comparator);
        }

        return result;
    }

    private boolean isChecked(FieldName fieldName) {
        // The cast requires the common field for the given name to be a checkbox field.
        return ((FieldCheckBox) FieldManager.getInstance().getCommonField(fieldName)).isChecked();
    }

}
