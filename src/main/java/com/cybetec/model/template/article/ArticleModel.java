/*
 * Reads one article element's attributes from an XML pull parser into public fields, on top of the
 * common panel data that the superclass constructor sets up. Most attributes are read by a short
 * key with a fallback value. A few are combined or post-processed: line spacing comes from two
 * keys, the clear flags from one level, and the long-press command falls back to NO_COMMAND.
 * parseCollections runs last because it needs dataType and commandLong to decide whether the data
 * source is a plug-in or a list of collection ids.
 */
package com.cybetec.model.template.article;

import android.text.TextUtils;

import com.cybetec.model.template.AdStyle;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.page.Page;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class ArticleModel extends BasePanelModel {
	/**
	 * Filled from the DN attribute only when no plug-in was created; entries are lowercased unless
	 * the command is SELECT_FONT.
	 */
	public List<String> collections = new ArrayList<String>();
	/**
	 * Stays null until DX names at least one id other than "!Duplicates".
	 */
	public List<String> skipCollections;
	public boolean skipPresentedArticles;
	public int dataType; // 1 - plug-in
	public int linkToLong;
	public Command commandLong;
	public AdStyle adStyle;
	public int crop;
	public int rotation;
	public int displayMode;
	public int pageNumber;
	public int	indicatorType;
	public int	indicatorStyle;
	public int enlargeAllowed;
	public int sliderType;
	public int textAlignment;
	public float lineSpacing;
	public int tabOrder;
	public int externalBrowser;
	public int autoPlay;
	public boolean clearOnUpload;
	public boolean clearOnPageOpen;
	public String validMask;
	public int animationSpeed;

	public GMPlugIn plugIn;
	public String plugInParameter;
	public int plugInCounter; //number of trailing ';'

	public int comboLevel;
	public int comboFilter;
	public int keyboardType;

	/**
	 * Builds the model with no attribute parsing, so every field declared here keeps its Java
	 * default or initializer.
	 */
	ArticleModel(Article article, Page page) {
		super(article, page);
	}

	ArticleModel(XmlPullParser xmlParser, BasePanel parent, Page page, float width) {
		super(xmlParser, parent, page, width);

		// The parent's model article id is passed when the element has a parent, and null for a
		// top-level element.
		articleId = ParseUtils.parseArticleId(xmlParser, "ID", page.model, parent != null ? parent.m.articleId : null);
		dataType = ParseUtils.parseInteger(xmlParser, "DD", 0);
		linkToLong = ParseUtils.parseInteger(xmlParser, "FG", 0);

		// Command.valueOf yields null for a code it does not map, so the check below keeps
		// commandLong non-null.
		commandLong = Command.valueOf(ParseUtils.parseInteger(xmlParser, "FR", 0));
		if (commandLong == null) commandLong = Command.NO_COMMAND;

		// -1 marks an absent style id; only a real id triggers a lookup in the page's template
		// model.
		int adStyleId = ParseUtils.parseInteger(xmlParser, "AP", -1);
		if (adStyleId != -1) adStyle = page.model.findAdStyleById(adStyleId);

		crop = ParseUtils.parseInteger(xmlParser, "TC", -1);

		rotation = ParseUtils.parseInteger(xmlParser, "LR", 0);
		displayMode = ParseUtils.parseInteger(xmlParser, "TD", 0);
		pageNumber = ParseUtils.parseInteger(xmlParser, "DP", 0);
		indicatorType = ParseUtils.parseInteger(xmlParser, "TI", 0);
		indicatorStyle = ParseUtils.parseInteger(xmlParser, "TN", 0);
		enlargeAllowed = ParseUtils.parseInteger(xmlParser, "LE", -1);

		sliderType = ParseUtils.parseInteger(xmlParser, "OT", 0);

		// Alignment defaults to 4 for articleType 3 and 0 otherwise, using whatever articleType
		// the superclass constructor left.
		int alignByDefault = articleType == 3 ? 4 : 0;
		textAlignment = ParseUtils.parseInteger(xmlParser, "TA", alignByDefault);

		// OL wins; only when it yields -1 is DG read, with 100 as fallback, and the percentage is
		// then scaled to a factor: OL=150 gives 1.5, and neither key present gives 1.0.
		lineSpacing = ParseUtils.parseInteger(xmlParser, "OL", -1);
		if (lineSpacing == -1) lineSpacing = ParseUtils.parseInteger(xmlParser, "DG", 100);
		lineSpacing /= 100;

		tabOrder = ParseUtils.parseInteger(xmlParser, "TB", 0);
		externalBrowser = ParseUtils.parseInteger(xmlParser, "TX", 0);

		autoPlay = ParseUtils.parseInteger(xmlParser, "BU", 1);

		// TU is a level: 0 sets neither flag, 1 sets only clearOnUpload, 2 or more sets both.
		int tu = ParseUtils.parseInteger(xmlParser, "TU", 0);
		clearOnUpload = tu > 0;
		clearOnPageOpen = tu > 1;

		validMask = ParseUtils.parseString(xmlParser, "TV", ".*");
		animationSpeed = ParseUtils.parseInteger(xmlParser, "NS", -1);

		plugInParameter = ParseUtils.parseString(xmlParser, "DM", null);

		String plugInName = ParseUtils.parseString(xmlParser, "DN", null);
		String skipCollStr = ParseUtils.parseString(xmlParser, "DX", null);
		// Must follow the dataType and commandLong assignments above, as parseCollections tests
		// them.
		parseCollections(page, plugInName, skipCollStr);

		comboLevel = ParseUtils.parseInteger(xmlParser, "DV", 1);
		comboFilter = ParseUtils.parseInteger(xmlParser, "DE", 0);

		keyboardType = ParseUtils.parseInteger(xmlParser, "TJ", -1);
	}

	private void parseCollections(Page page, String plugInName, String skipCollStr) {
		// Taken for data type 1, a plug-in command on tap or long press, or articleType 9;
		// trailing semicolons are counted and stripped, so "Maps;;" gives plugInCounter 2 and the
		// name "Maps".
		if (dataType == 0x1 || command == Command.PLUGIN || commandLong == Command.PLUGIN || articleType == 9)
		{
			plugInCounter = 0;
			while (!TextUtils.isEmpty(plugInName) && plugInName.charAt(plugInName.length() - 1) == ';')
			{
				plugInCounter++;
				plugInName = plugInName.substring(0, plugInName.length() - 1);
			}

			this.plugIn = ExternalManagers.createPlugIn(plugInName);
		}

		// With a plug-in in place, DN is its name rather than a collection list, so both
		// collection fields keep their initial values.
		if (plugIn != null)
			return;

		// If the plug-in path ran but created nothing, the already stripped name is split here as
		// collection ids; an empty piece is stored as "?".
		if (plugInName != null)
			for (String collectionId : StringUtils.split(plugInName, ";", true)) {
				if (collectionId.length() == 0) collectionId = "?";
				if (command != Command.SELECT_FONT)
					collectionId = collectionId.toLowerCase();
				collections.add(collectionId);
			}

		if (skipCollStr != null)
			for (String collectionId : StringUtils.split(skipCollStr, ";", true)) {
				if (collectionId.length() == 0) collectionId = "?";
				// "!Duplicates" in any letter case is a switch, not an id: "News;!duplicates"
				// gives skipCollections ["news"] and skipPresentedArticles true.
				if (collectionId.equalsIgnoreCase("!Duplicates")) {
					skipPresentedArticles = true;
				} else {
					if (skipCollections == null) skipCollections = new ArrayList<String>();
					skipCollections.add(collectionId.toLowerCase());
				}
			}
	}
}
