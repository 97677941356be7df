/*
 * Renders a node's template text with each field placeholder replaced by a resolved value. The
 * constructor stores the node, creates a visibility controller only when visibleFlag is positive,
 * applies the hint and text style, and then calls onUpdate so the first text is shown at once.
 * onUpdate can be called again later to rebuild the text from the current product, selected
 * article and price. The view contributes no upload value, and its clear hooks do nothing.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatTextView;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldTag;
import com.cybetec.field.type.FieldTagComplex;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.ui.VisibilityControllerView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.util.parser.HtmlFixedParser;
import com.cybetec.util.text.TextViewUtils;

public class ViewFieldText extends AppCompatTextView implements IFieldView, ILifeCycle
{
    /**
     * Stays null unless the node's visibleFlag is positive, so onDelete checks it before
     * destroying it.
     */
    VisibilityControllerView visibilityController;
    UINodeCartFieldCommon node;

    public ViewFieldText(Context context, UINodeCartFieldCommon node)
    {
        super(context);

        this.node = node;

        if (this.node.visibleFlag > 0)
            this.visibilityController = new VisibilityControllerView(this, node);

        if (node.hint != null)
            setHint(node.hint);

        TextViewUtils.setTextStyle(this, node);

        onUpdate();
    }

    private Template getTemplateModel()
    {
        return NewManager.getInstance().getTemplateModel();
    }

    public void onUpdate()
    {
        // A node with no template text leaves whatever text the view already shows.
        if (node.originalText != null)
        {
            // Starts from the raw template, and each field in turn replaces its own name within
            // the text built so far.
            CharSequence value = node.originalText;

            for (FieldBase field : node.fields)
            {
                String real_value = null;

                // A final-price field on a node with no product is shown as the node's own price,
                // formatted as money by the template model.
                if (node.product == null && field.is(FieldName.FINAL_PRICE))
                {
                    real_value = getTemplateModel().formatMoney(node.price);
                }
                else if (field instanceof FieldTag)
                {
                    //	get selected article
                    String cat_id = getTemplateModel().getArticleBaseId(node.articleId);
                    String article_id = FieldManager.getInstance().getSelectedArticle(cat_id);
                    Data article_data = getTemplateModel().getDataByBaseId(article_id);

                    real_value = ((FieldTag)field).getTagValue(article_data);
                }
                else if (field instanceof FieldTagComplex)
                {
                    // Complex tag fields read the node's own article data and stay unresolved when
                    // that data is missing.
                    Data article_data = getTemplateModel().getData(node.articleId);
                    if (article_data != null)
                        real_value = ((FieldTagComplex)field).getDataValue(article_data);
                }
                else
                {
                    real_value = field.getValueString(node.product);
                }

                // An unresolved value becomes empty text, so its placeholder disappears instead of
                // staying in the output, while a resolved value is parsed as HTML, keeping any
                // markup it holds as styling.
                CharSequence final_value = real_value == null ? "" : HtmlFixedParser.fromHtml(real_value);

                value = TextUtils.replace(value, new String[] { field.name }, new CharSequence[] { final_value });
            }

            TextViewUtils.setAlignedText(this, node, value, true);
        }
    }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

    public String passField(boolean copy) {
        return null;
    }

    /**
     * Matches the key against the names of this node's fields, ignoring case, so "Price" and
     * "PRICE" count as the same key.
     */
    public boolean hasKey(String key) {
        for (FieldBase field : node.fields)
            if (field.name.equalsIgnoreCase(key))
                return true;
        return false;
    }

    @Override
    public void onDelete() {
        if(visibilityController != null) {
            visibilityController.destroy();
        }
    }

    @Override
    public void clearFieldOnUpload() {
    }

    @Override
    public void clearFieldOnPageOpen() {
    }

    @Override
    public FieldBase getFieldToUpload() {
        return null;
    }
}
