/*
 * Stand-in for com.dorlebex.sdk.api.general.animations.AnimationTypes, part of the ad SDK that the
 * tree lacks and no registry serves; written from its callers in this tree.
 */
package com.dorlebex.sdk.api.general.animations;

/**
 * Names of the click animations that the feed config gives its buttons.
 */
public class AnimationTypes {

    public static final String DEFAULT_CLICK_ANIMATION = "default_click";
    public static final String NEXT_CLICK_ANIMATION = "next_click";
    public static final String PREVIOUS_CLICK_ANIMATION = "previous_click";
}
