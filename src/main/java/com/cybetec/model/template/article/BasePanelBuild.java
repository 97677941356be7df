/*
 * Holds per-instance layout and display state for a node, kept apart from its shared model. The
 * model constructor seeds only text. The copy constructor copies position, size and text and
 * leaves every other field at its default.
 */
package com.cybetec.model.template.article;

import com.cybetec.epub.EpubUrl;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.TemplateUrl;

public abstract class BasePanelBuild {
	public EpubUrl epubUrl;
	public TemplateUrl templateUrl;
	public CharSequence text;
	public int width;
	public int height;
	public int left;
	public int top;
	public ScreenPicture screenPicture;
    public String baseCollection;
	public String sku;
	public int dataHeight;
    public boolean isLinkedToExternalPanel;

    public BasePanelBuild(BasePanelModel model) {
        text = model.text;
    }

    public BasePanelBuild(BasePanelBuild build) {
        width = build.width;
        height = build.height;
        left = build.left;
        top = build.top;
        text = build.text;
    }
}
