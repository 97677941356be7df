/*
 * Hand-wide choices that extend the single-finger ones with FINGERS_COUNT per-finger models.
 * Setting topping, shape or either color on the hand writes the same value to every finger, and
 * getFinger lets a single finger be changed afterwards. toJson stores the hand fields at the top
 * level and the fingers under a fingers array, which the JsonObject constructor reads back.
 */
package com.cybetec.services.data.clickNail;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * User input model
 */
public class ClickNailHandModel extends ClickNailFingerModel {
    private final ClickNailFingerModel[] fingers;

    /**
     * The implicit super() runs before fingers exists, but it assigns fields directly rather than
     * through the overridden setters, so the null array is never touched.
     */
    public ClickNailHandModel() {
        fingers = new ClickNailFingerModel[ClickNailConstants.FINGERS_COUNT];
        for (int i = 0; i < ClickNailConstants.FINGERS_COUNT; i++) {
            fingers[i] = new ClickNailFingerModel();
        }
    }

    /**
     * Needs a fingers array with at least FINGERS_COUNT entries; only the first FINGERS_COUNT
     * entries are read.
     */
    public ClickNailHandModel(JsonObject obj) {
        super(obj);
        JsonArray handArr = obj.getAsJsonArray("fingers");
        fingers = new ClickNailFingerModel[ClickNailConstants.FINGERS_COUNT];
        for (int i = 0; i < ClickNailConstants.FINGERS_COUNT; i++) {
            JsonObject fingerObj = handArr.get(i).getAsJsonObject();
            fingers[i] = new ClickNailFingerModel(fingerObj);
        }
    }

    /**
     * Each finger goes through the finger copy constructor, so later edits to this copy do not
     * reach the source hand's fingers.
     */
    public ClickNailHandModel(ClickNailHandModel hand) {
        super(hand);
        fingers = new ClickNailFingerModel[ClickNailConstants.FINGERS_COUNT];
        for (int i = 0; i < ClickNailConstants.FINGERS_COUNT; i++) {
            fingers[i] = new ClickNailFingerModel(hand.getFinger(i));
        }
    }

    @Override
    public JsonObject toJson() {
        JsonObject obj = super.toJson();
        JsonArray fingersArr = new JsonArray();
        for (ClickNailFingerModel finger : fingers) {
            fingersArr.add(finger.toJson());
        }
        obj.add("fingers", fingersArr);
        return obj;
    }

    public ClickNailFingerModel getFinger(int pos) {
        return fingers[pos];
    }

    @Override
    public void setTopping(int topping) {
        super.setTopping(topping);
        for (ClickNailFingerModel finger : fingers) {
            finger.setTopping(topping);
        }
    }

    @Override
    public void setShape(int shape) {
        super.setShape(shape);
        for (ClickNailFingerModel finger : fingers) {
            finger.setShape(shape);
        }
    }

    @Override
    public void setColor1(int color) {
        super.setColor1(color);
        for (ClickNailFingerModel finger : fingers) {
            finger.setColor1(color);
        }
    }

    @Override
    public void setColor2(int color) {
        super.setColor2(color);
        for (ClickNailFingerModel finger : fingers) {
            finger.setColor2(color);
        }
    }
}
