/*
 * Extends the finger binding to a whole hand: the hand's own topping, shape and color articles
 * plus one ClickNailFingerDataModel for each finger child article. Each select call is handled at
 * hand level first and then repeated on every finger, so an article id that matches any level
 * updates that level's model.
 */
package com.cybetec.services.data.clickNail;

import com.cybetec.model.data.Data;

import java.util.List;

public class ClickNailHandDataModel extends ClickNailFingerDataModel {
    private final ClickNailFingerDataModel[] fingers;

    public ClickNailHandDataModel(Data hand) {
        super(hand);
        List<Data> fingerList = hand.model.getChildArticles(ClickNailConstants.COLLECTION_FINGER, hand.id);
        fingers = new ClickNailFingerDataModel[ClickNailConstants.FINGERS_COUNT];
        for (int i = 0; i < ClickNailConstants.FINGERS_COUNT; i++) {
            fingers[i] = new ClickNailFingerDataModel(fingerList.get(i));
        }
    }

    /**
     * Finger i is paired with handModel.getFinger(i), so the data fingers and the model fingers
     * share the same index order.
     */
    public void setModel(ClickNailHandModel handModel) {
        super.setModel(handModel);
        for (int i = 0; i < ClickNailConstants.FINGERS_COUNT; i++) {
            fingers[i].setModel(handModel.getFinger(i));
        }
    }

    @Override
    public void apply() {
        super.apply();
        for (ClickNailFingerDataModel finger : fingers) {
            finger.apply();
        }
    }

    @Override
    public int getColor(String id) {
        // Asks the hand first and then each finger in turn, returning the first result other than
        // the Integer.MAX_VALUE sentinel. It returns MAX_VALUE when no level owns the id.
        int result = super.getColor(id);
        if (result == Integer.MAX_VALUE) {
            for (ClickNailFingerDataModel finger : fingers) {
                result = finger.getColor(id);
                if (result != Integer.MAX_VALUE) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public void selectColor(String id, int color) {
        super.selectColor(id, color);
        for (ClickNailFingerDataModel finger : fingers) {
            finger.selectColor(id, color);
        }
    }

    @Override
    public void selectTopping(String id) {
        super.selectTopping(id);
        for (ClickNailFingerDataModel finger : fingers) {
            finger.selectTopping(id);
        }
    }

    @Override
    public void selectShape(String id) {
        super.selectShape(id);
        for (ClickNailFingerDataModel finger : fingers) {
            finger.selectShape(id);
        }
    }

    /**
     * The same id is tried against both the topping and shape groups; where it matches neither,
     * getPos returns -1 and nothing changes.
     */
    public void selectProperty(String id) {
        selectTopping(id);
        selectShape(id);
    }
}
