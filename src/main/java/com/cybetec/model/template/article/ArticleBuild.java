/*
 * ArticleBuild holds the runtime state of an Article, such as focus, indicator position, tag text
 * and picture, links and command data, on top of the base panel build.
 */
package com.cybetec.model.template.article;

import com.cybetec.calc.DynamicFocus;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.model.CmdData;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.data.Picture;

public class ArticleBuild extends BasePanelBuild
{
	public boolean inStaticFocus;
	public DynamicFocus inDynamicFocus;

	public String duplicateKey;

	public int indicatorCount;
	public int indicatorPosition;
	
	public boolean wrapToHeight;

	public boolean linkToAnotherPage;
	public boolean isBrowser;
	public boolean hasBaseId;

	public String comboParentId;

	public CharSequence tagText;
	public Picture tagPicture;
	public Picture tagFocusedPicture;
	public ScreenPicture focusedScreenPicture;

	public UINodeVideo uiNodeVideo;

	public boolean isCmdTagText;
	public CmdData cmdData;
	
	public String	linkedPanelArticle;

	ArticleBuild(final ArticleModel model)
	{
		super(model);
	}

	/**
	 * Copies only part of the state: focus fields, linkToAnotherPage, the tag and focus pictures,
	 * video node, command data and linked panel article keep their defaults in the copy.
	 */
	ArticleBuild(final ArticleBuild build)
	{
		super(build);

		duplicateKey = build.duplicateKey;

		indicatorCount = build.indicatorCount;
		indicatorPosition = build.indicatorPosition;

		wrapToHeight = build.wrapToHeight;

		isBrowser = build.isBrowser;

		hasBaseId = build.hasBaseId;

		comboParentId = build.comboParentId;

		tagText = build.tagText;
		isCmdTagText = build.isCmdTagText;
	}
}
