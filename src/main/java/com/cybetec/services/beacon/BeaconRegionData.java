/*
 * Describes a beacon region tied to a content item: three beacon identifiers, the item's base id,
 * and notification title, content and command read from tagged fields of Data. The region's
 * identity is uniqueId, built from the three ids and used by equals and toString. Being
 * Parcelable, it can be passed in Intents or Bundles; the parcel constructor reads fields in the
 * same order writeToParcel writes them.
 */
package com.cybetec.services.beacon;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cybetec.model.data.Data;

public class BeaconRegionData implements Parcelable {

    public final String articleId;
    public final String id1;
    public final String id2;
    public final String id3;
    public final String notificationTitle;
    public final String notificationContent;
    public final String notificationCommand;
    public final String uniqueId;

    /**
     * id1 comes from the caller, and the other values come from fixed tag numbers of the item, so
     * changing how items store those tags changes these fields.
     */
    public BeaconRegionData(String id1, Data itemData) {
        this.articleId = itemData.baseId;
        this.id1 = id1;
        this.id2 = itemData.getTagValue(8);
        this.id3 = itemData.getTagValue(10);
        this.notificationTitle = itemData.getTagValue(1);
        this.notificationContent = itemData.getTagValue(4);
        this.notificationCommand = itemData.getTagValue(16);

        // Computed once here; since every field is final it cannot drift from the ids.
        this.uniqueId = getBeaconUniqueID(this.id1, this.id2, this.id3);
    }

    @Override
    public boolean equals(Object o) {
        BeaconRegionData otherBeacon = (BeaconRegionData) o;
        // Only uniqueId is compared, so two regions with the same three ids but different articles
        // or texts are equal; TextUtils.equals treats two nulls as equal.
        return TextUtils.equals(this.uniqueId, otherBeacon.uniqueId);
    }

    @Override
    public String toString() {
        return this.uniqueId;
    }

    public static String getBeaconUniqueID(String pId1, String pId2, String pId3) {
        // For example, ids "A", "1" and "2" give "A_1_2"; a null id appears as "null" through
        // string concatenation.
        return pId1 + "_" + pId2 + "_" + pId3;
    }

    /**
     * The read order must match writeToParcel exactly; reordering either side shifts every field
     * into the wrong slot.
     */
    public BeaconRegionData(Parcel in) {
        this.articleId = in.readString();
        this.id1 = in.readString();
        this.id2 = in.readString();
        this.id3 = in.readString();
        this.notificationTitle = in.readString();
        this.notificationContent = in.readString();
        this.notificationCommand = in.readString();
        this.uniqueId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.articleId);
        out.writeString(this.id1);
        out.writeString(this.id2);
        out.writeString(this.id3);
        out.writeString(this.notificationTitle);
        out.writeString(this.notificationContent);
        out.writeString(this.notificationCommand);
        out.writeString(this.uniqueId);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<BeaconRegionData> CREATOR = new Parcelable.Creator<BeaconRegionData>() {

        @Override
        public BeaconRegionData createFromParcel(Parcel parcel) {
            return new BeaconRegionData(parcel);
        }

        @Override
        public BeaconRegionData[] newArray(int i) {
            return new BeaconRegionData[i];
        }
    };
}
