package com.cybetec.calc;

import android.text.TextUtils;

import com.cybetec.NewManager;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.type.FieldCheckBox;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.ArticleModel;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.ui.Environment;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.stack.MainPageStackItem;

/**
 * Dynamic Focus for General Elements
 */
public class DynamicFocus {

	// KEY PARAMS:
	public static final int TOGGLE_FAVOURITES = 0; //article is in favourites
	public static final int HEBREW = 1;            //Settings: Hebrew / English
	public static final int MANAGE_PUSHES = 2;     //Settings: pushes enabled
	public static final int OPENED_DIALOG = 3;     //check if dialog is opened
	public static final int PDF_FIT_WIDTH = 4;     //PDF: - turn on / off FIT WIDTH
	public static final int PDF_FIT_PAGE = 5;      //PDF: - turn on / off FIT PAGE
	public static final int SHOW_HIDE_PANEL = 6;   //toggle hide panel
	public static final int MEDIA_PLAY_PAUSE = 7;  //media control: check if playing or not
	public static final int MEDIA_DOWNLOADED = 8;  //media is downloaded
	public static final int CHECK_BOX = 9;         //check box is checked
	public static final int SELECT_ARTICLE = 10;   //check if article is selected
	public static final int TOGGLE_BOOKMARK = 11;  //toggle bookmarks
	public static final int SELECT_ANIMATION = 12; //Settings: selected animation
	public static final int OPENED_POP_PAGE = 13;  //if PopPage is opened - check
	public static final int RADIO_BUTTON = 14;     //radio button selected for the article's page number
	public static final int LOCAL_CURRENCY = 15;   //Settings: Dollars / Local currency

	public int id;
	private Article mArticle;

	/**
	 * id selects which state inFocus checks; parent supplies the article's ids, link and model.
	 */
	public DynamicFocus(int id, Article parent) {
		this.id = id;
		this.mArticle = parent;
	}

	/**
	 * Checks whether the element is focused, depending on its key
	 * @param page container of the element
	 * @return true if focused
	 */
	public boolean inFocus(SimplePageContainer page) {
		// Each key reads a different global or article state; keys without their own case return
		// false.
		switch (id) {
			case TOGGLE_FAVOURITES: {
				// A match on the article id with any favourite is enough; with no favourites the
				// check is false.
				for (FavoriteItem item : NewManager.getInstance().getTemplateModel().getFavorites().getItems()) {
					if (item.dataId.equals(mArticle.id)) {
						return true;
					}
				}
			}
			break;
			case HEBREW: {
				// Inverted: focused when the language is not Hebrew.
				return !Preferences.getInstance().isHebrew();
			}
			case MANAGE_PUSHES: {
				return PushWooshManager.arePushesEnabled();
			}
			case OPENED_DIALOG:
				MainPageStackItem openPageItem = Environment.getInstance().getPageStack().getOpenedPage();
				// Focused only when the opened page is of type 2, shows this article's link and
				// holds this same article.
				if (openPageItem != null && openPageItem.page.m.type == 2 && openPageItem.pageId == mArticle.link && TextUtils.equals(openPageItem.article, mArticle.id)) {
					return true;
				}
				break;
			case PDF_FIT_WIDTH:
				return page.isPdfFitWidth();
			case PDF_FIT_PAGE:
				return page.isPdfFitPage();
			case SHOW_HIDE_PANEL:
				// Focused while the panel is visible, not hidden.
				if (!NewManager.getInstance().getTemplateModel().hiddenPanels.isHidden(mArticle.link, mArticle.id, (mArticle.b.baseCollection))) {
					return true;
				}
				break;
			case MEDIA_PLAY_PAUSE:
				// Focused while the media is not playing, e.g. to show a play state.
				if (!MediaManager.getInstance().isPlaying(mArticle.id)) {
					return true;
				}
				break;
			case MEDIA_DOWNLOADED:
				return MediaManager.getInstance().isDownloaded(mArticle.id);
			case CHECK_BOX:
				// Assumes the article model's user field is a FieldCheckBox; another type throws
				// ClassCastException.
				return ((FieldCheckBox) mArticle.m.singleUserField).isChecked();
			case SELECT_ARTICLE:
				return NewManager.getInstance().getTemplateModel().isArticleSelected(mArticle.id);
			case TOGGLE_BOOKMARK:
				EpubBook book = NewManager.getInstance().getTemplateUIContainer().getEpubBook();
				// With no open book the check is false.
				if (book != null) {
					return book.isInBookmarks(mArticle.id);
				}
				break;
			case SELECT_ANIMATION:
				return TextUtils.equals(mArticle.m.animationTap, Preferences.getInstance().getSelectedAnimation());
			case OPENED_POP_PAGE:
				return Environment.getInstance().getPageStack().isPagePresented(mArticle.link);
			case RADIO_BUTTON:
				// Assumes the user field is a FieldRadioButton and checks its selection against
				// the article's page number.
				FieldRadioButton rB = (FieldRadioButton)mArticle.m.singleUserField;
				ArticleModel aM = mArticle.m;
				return rB.isSelected(aM.pageNumber);
			case LOCAL_CURRENCY:
				// Inverted: focused when local currency is off.
				return !Preferences.getInstance().isLocalCurrency();
			default:
				break;
		}
		return false;
	}
}
