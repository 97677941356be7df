/*
 * Describes an ad to load for a page and article. equals and toString both use the key
 * pageId_articleId_adId: page 3, article a7, ad x gives 3_a7_x. Neither size field affects
 * equality.
 */
package com.cybetec.model;

import com.google.android.gms.ads.AdSize;

public class LoadAd {

    public static final AdSize BANNER_SMALL = AdSize.BANNER;
    public static final AdSize BANNER_LARGE = new AdSize(360, 50);
    public static final AdSize LIVEBOX_SMALL = new AdSize(310, 175);
    public static final AdSize LIVEBOX_LARGE = new AdSize(350, 197);
    public static final AdSize CUBE = AdSize.MEDIUM_RECTANGLE;
    public static final AdSize CUSTOM = new AdSize(320, 240);
    public static final AdSize STRIP_100 = new AdSize(320, 100);
    public static final AdSize STRIP_200 = new AdSize(320, 200);

    public String adId;
    public AdSize firstAdSize;
    public AdSize secondAdSize;

    private int pageId;
    private String articleId;

    public LoadAd(String adId, int pageId, String articleId) {
        this.adId = adId;
        this.pageId = pageId;
        this.articleId = articleId;
    }

    /**
     * Built by string concatenation, so a null articleId or adId appears as the text null.
     */
    public String getKey() {
        return pageId + "_" + articleId + "_" + adId;
    }

    @Override
    public boolean equals(Object obj) {
        return getKey().equals(((LoadAd) obj).getKey());
    }

    public String toString() {
        return getKey();
    }
}
