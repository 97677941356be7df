/*
 * Stand-in for com.dorlebex.sdk.api.players.web_player.WebPlayerMode, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.players.web_player;

/**
 * How the web player shows an item.
 */
public enum WebPlayerMode {
    WEB_BROWSER, EXTERNAL_LINK, ONLINE_GAME
}
