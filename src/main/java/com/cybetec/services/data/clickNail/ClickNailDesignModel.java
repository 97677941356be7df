/*
 * Saved nail design record that may carry a hand model and a picture string. When built from a
 * type, it gets a random UUID id and a creation time in milliseconds. toJson writes the same keys
 * that the JsonObject constructor reads back, and leaves out hand and picture when they are null,
 * so a stored design round-trips through Gson.
 */
package com.cybetec.services.data.clickNail;

import com.google.gson.JsonObject;

import java.util.UUID;

public class ClickNailDesignModel {
    private final String id;
    private final int type;
    private final long time;
    private ClickNailHandModel hand;
    private String picture;

    public ClickNailDesignModel(int type) {
        this.id = UUID.randomUUID().toString();
        this.type = type;
        this.time = System.currentTimeMillis();
    }

    public ClickNailDesignModel(int type, ClickNailHandModel hand) {
        this(type);
        this.hand = hand;
    }

    /**
     * Rebuilds a design from toJson output. The id, type and time keys must be present, because
     * getAsJsonPrimitive returns null for a missing key and the chained call then throws.
     */
    public ClickNailDesignModel(JsonObject obj) {
        this.id = obj.getAsJsonPrimitive("id").getAsString();
        this.type = obj.getAsJsonPrimitive("type").getAsInt();
        this.time = obj.getAsJsonPrimitive("time").getAsLong();
        if (obj.has("hand")) {
            this.hand = new ClickNailHandModel(obj.getAsJsonObject("hand"));
        }
        if (obj.has("picture")) {
            this.picture = obj.getAsJsonPrimitive("picture").getAsString();
        }
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("id", id);
        obj.addProperty("type", type);
        obj.addProperty("time", time);
        if (hand != null) {
            obj.add("hand", hand.toJson());
        }
        if (picture != null) {
            obj.addProperty("picture", picture);
        }
        return obj;
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public ClickNailHandModel getHand() {
        return hand;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }
}
