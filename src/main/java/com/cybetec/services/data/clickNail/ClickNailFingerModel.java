/*
 * User choices for one nail: topping and shape codes from ClickNailConstants plus two packed
 * colors. The no-argument constructor sets defaults (MF topping, long shape, COLOR_1, COLOR_2),
 * and the copy constructor copies all four values. toJson and the JsonObject constructor share the
 * keys topping, shape, color1 and color2. The setters only store the value; ClickNailHandModel
 * overrides them to pass changes on to its fingers.
 */
package com.cybetec.services.data.clickNail;

import com.google.gson.JsonObject;

/**
 * User input model
 */
public class ClickNailFingerModel {
    private int topping;
    private int shape;
    private int color1;
    private int color2;

    public ClickNailFingerModel() {
        topping = ClickNailConstants.TOPPING_MF;
        shape = ClickNailConstants.SHAPE_LONG;
        color1 = ClickNailConstants.COLOR_1;
        color2 = ClickNailConstants.COLOR_2;
    }

    /**
     * All four keys are required, because a missing one makes getAsJsonPrimitive return null and
     * the chained call throws.
     */
    public ClickNailFingerModel(JsonObject obj) {
        topping = obj.getAsJsonPrimitive("topping").getAsInt();
        shape = obj.getAsJsonPrimitive("shape").getAsInt();
        color1 = obj.getAsJsonPrimitive("color1").getAsInt();
        color2 = obj.getAsJsonPrimitive("color2").getAsInt();
    }

    public ClickNailFingerModel(ClickNailFingerModel finger) {
        topping = finger.topping;
        shape = finger.shape;
        color1 = finger.color1;
        color2 = finger.color2;
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("topping", topping);
        obj.addProperty("shape", shape);
        obj.addProperty("color1", color1);
        obj.addProperty("color2", color2);
        return obj;
    }

    public int getTopping() {
        return topping;
    }

    public void setTopping(int topping) {
        this.topping = topping;
    }

    public int getShape() {
        return shape;
    }

    public void setShape(int shape) {
        this.shape = shape;
    }

    public int getColor1() {
        return color1;
    }

    public void setColor1(int color1) {
        this.color1 = color1;
    }

    public int getColor2() {
        return color2;
    }

    public void setColor2(int color2) {
        this.color2 = color2;
    }
}
