/*
 * Stand-in for com.dorlebex.sdk.api.general.enums.ContentType, part of the ad SDK that the tree
 * lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.enums;

/**
 * What a feed item opens when clicked.
 */
public enum ContentType {
    NONE, STREAMING_VIDEO, YOTUBE_VIDEO, PROMOTED_PLAY_APPLICATION, WEBSITE_URL, WEB_GAME_URL,
    GOOGLE_PLAY_APPLICATION, EXTERNAL_BROWSER_URL
}
