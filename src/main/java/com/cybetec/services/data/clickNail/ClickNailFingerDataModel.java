/*
 * Binds one finger's template articles (a topping group, a shape group and two color articles) to
 * a ClickNailFingerModel that holds the user's choices. Selections arrive as article ids and are
 * turned into model codes by their position. apply pushes the model's topping and shape back into
 * FieldManager as selected articles, while color reads and writes go straight to the model.
 * setModel must be called before the other public methods, since each of them reads fingerModel.
 */
package com.cybetec.services.data.clickNail;

import android.text.TextUtils;

import com.cybetec.field.FieldManager;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;

import java.util.List;

/**
 * finger model
 */
public class ClickNailFingerDataModel {
    protected final SelectProperty topping;
    protected final SelectProperty shape;
    protected final DataProperty color1;
    protected final DataProperty color2;

    private ClickNailFingerModel fingerModel;

    /**
     * Needs at least one topping group, one shape group and two color children under this finger,
     * or get throws IndexOutOfBoundsException. Only the first topping and shape groups and the
     * first two colors are used.
     */
    protected ClickNailFingerDataModel(Data finger) {
        Template model = finger.model;
        topping = new SelectProperty(model.getChildArticles(ClickNailConstants.COLLECTION_TOPPING, finger.id).get(0));
        shape = new SelectProperty(model.getChildArticles(ClickNailConstants.COLLECTION_SHAPE, finger.id).get(0));
        List<Data> colors = model.getChildArticles(ClickNailConstants.COLLECTION_COLOR, finger.id);
        color1 = new DataProperty(colors.get(0));
        color2 = new DataProperty(colors.get(1));
    }

    public void setModel(ClickNailFingerModel fingerModel) {
        this.fingerModel = fingerModel;
    }

    /**
     * Codes 1 and 2 map to positions 0 and 1 in the group's child list; for example, TOPPING_MF
     * (2) selects values[1]. Any other code leaves the field selection unchanged.
     */
    public void apply() {
        if (fingerModel.getTopping() == 1) {
            topping.savePos(0);
        } else if (fingerModel.getTopping() == 2) {
            topping.savePos(1);
        }
        if (fingerModel.getShape() == 1) {
            shape.savePos(0);
        } else if (fingerModel.getShape() == 2) {
            shape.savePos(1);
        }
    }

    public int getColor(String id) {
        if (TextUtils.equals(id, color1.data.id)) {
            return fingerModel.getColor1();
        } else if (TextUtils.equals(id, color2.data.id)) {
            return fingerModel.getColor2();
        }
        // Integer.MAX_VALUE marks an id that matches neither color article, which lets the hand
        // subclass go on to ask its fingers.
        return Integer.MAX_VALUE;
    }

    public void selectColor(String id, int color) {
        if (TextUtils.equals(id, color1.data.id)) {
            fingerModel.setColor1(color);
        } else if (TextUtils.equals(id, color2.data.id)) {
            fingerModel.setColor2(color);
        }
    }

    public void selectTopping(String id) {
        int pos = topping.getPos(id);
        if (pos == 0) {
            fingerModel.setTopping(ClickNailConstants.TOPPING_BIO);
        } else if (pos == 1) {
            fingerModel.setTopping(ClickNailConstants.TOPPING_MF);
        }
    }

    public void selectShape(String id) {
        int pos = shape.getPos(id);
        if (pos == 0) {
            fingerModel.setShape(ClickNailConstants.SHAPE_REGULAR);
        } else if (pos == 1) {
            fingerModel.setShape(ClickNailConstants.SHAPE_LONG);
        }
    }

    class SelectProperty {
        Data data;
        Data[] values;

        SelectProperty(Data group) {
            this.data = group;
            this.values = group.model.getChildArticles(group.id).toArray(new Data[0]);
        }

        /**
         * Returns the index of the child article with this id, or -1 when none matches; the select
         * methods ignore -1 and leave the model unchanged.
         */
        int getPos(String id) {
            for (int i = 0; i < values.length; i++) {
                if (TextUtils.equals(values[i].id, id)) {
                    return i;
                }
            }
            return -1;
        }

        void savePos(int pos) {
            FieldManager.getInstance().selectArticle(data.baseId, values[pos].baseId);
        }
    }

    class DataProperty {
        Data data;

        DataProperty(Data data) {
            this.data = data;
        }
    }
}
