/*
 * Holds the per-instance layout values and runtime flags of a page, seeded from the model's left,
 * top, width and height and otherwise set after construction.
 */
package com.cybetec.model.template.page;

import com.cybetec.model.ScreenPicture;

public class PageBuild {
    public int gravity;
    public int left;
    public int top;
    public int width;
    public int height;
    public ScreenPicture screenPicture;

    public int mainPanelPage;
    // whether this page is message box or not
    public boolean isMessageBox;

    /**
     * Is this page is a combobox list
     */
    public boolean isComboBox;
    /**
     * Combobox page id
     */
    public int comboboxPageId;
    /**
     * Combobox level
     */
    public int comboboxLevel;
    public int comboboxFilter;

    /**
     * gravity, mainPanelPage and the combobox fields start at zero, and the flags start false.
     */
    PageBuild(final PageModel pageModel) {
        left = pageModel.left;
        top = pageModel.top;
        width = pageModel.width;
        height = pageModel.height;
    }

    /**
     * Copies every field except screenPicture, so the copy starts without a picture.
     */
    PageBuild(final PageBuild build) {
        gravity = build.gravity;
        left = build.left;
        top = build.top;
        width = build.width;
        height = build.height;
        mainPanelPage = build.mainPanelPage;
        isMessageBox = build.isMessageBox;
        isComboBox = build.isComboBox;
        comboboxPageId = build.comboboxPageId;
        comboboxLevel = build.comboboxLevel;
        comboboxFilter = build.comboboxFilter;
    }
}
