/*
 * Stand-in for com.dorlebex.sdk.api.structure.AdItem, part of the ad SDK that the tree lacks and
 * no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.structure;

import com.dorlebex.sdk.api.general.enums.ContentType;

import java.io.Serializable;

/**
 * One feed item (ad) as the server describes it.
 */
public class AdItem implements Serializable {

    private String campaignId;
    private String contentId;
    private ContentType contentType;
    private String contentUrl;
    private String eventAction;
    private String eventCategory;
    private String learnMoreUrl;
    private String payoutModel;
    private boolean promoted;

    public String getCampaignId() {
        return campaignId;
    }

    public String getContentId() {
        return contentId;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getEventAction() {
        return eventAction;
    }

    public String getEventCategory() {
        return eventCategory;
    }

    public String getLearnMoreUrl() {
        return learnMoreUrl;
    }

    public String getPayoutModel() {
        return payoutModel;
    }

    public boolean isPromoted() {
        return promoted;
    }
}
