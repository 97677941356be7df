/*
 * Lists the text, colour and highlight actions, each tied to a fixed data id string. The command
 * field is public and mutable, and each constant is a single shared instance, so any value
 * assigned to it is seen program-wide.
 */
package com.cybetec.epub;

public enum ActionItem {
    HIGHLIGHT("!ePub-Text-Highlight"),
    NOTE("!ePub-Text-Note"),
    SEARCH("!ePub-Text-Search"),
    COLOR_YELLOW("!ePub-Color-Yellow"),
    COLOR_GREEN("!ePub-Color-Green"),
    COLOR_BLUE("!ePub-Color-Blue"),
    COLOR_RED("!ePub-Color-Red"),
    COLOR_PURPLE("!ePub-Color-Purple"),
    UNDERLINE("!ePub-Color-Underline"),
    HIGHLIGHT_NOTE("!ePub-Highlight-Note"),
    HIGHLIGHT_DELETE("!ePub-Highlight-Delete"),
    HIGHLIGHT_SHARE("!ePub-Highlight-Share");

    ActionItem(String dataId) {
        this.dataId = dataId;
    }

    public final String dataId;
    public String command;
}
