/*
 * One entry of the main page history: it wraps a Page through StackItem together with the
 * environment group and orientation it was built for, scroll collection ids, per-panel article
 * replacements and four pop page stacks, one per screen side. buildPopPages fills the side stacks
 * from the page's pop page ids for the current orientation, optionally carries over a
 * still-visible stayOpen pop page from the previous entry, and resolveVisibility leaves at most
 * the top page of each side visible. The close methods inspect only each side's top page, while
 * the lookups scan whole sides. saveScroll and findSavedScrollPosition try the page itself first
 * and then its pop pages in TYPES order.
 */
package com.cybetec.ui.stack;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;

import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.Environment;

import java.util.ArrayList;
import java.util.List;

public class MainPageStackItem extends StackItem {

	/**
	 * Values for scrollCollectionType, passed to setScrollCollectionItems.
	 */
	public static final int FAVORITES = 0, SEARCH = 1;

	// left, top, right, bottom
	public static final int[] TYPES = { 5, 3, 6, 4 };

	/**
	 * Keyed by panel id; an entry is created lazily by replacePanelArticle.
	 */
	private SparseArray<ReplacePanelItem> mArticleReplacements = new SparseArray<ReplacePanelItem>();
	private Environment mEnv;
	private Template mModel;

	/**
	 * Snapshot of the environment taken by updateEnv and compared by isChanged.
	 */
	public int orientation, group;
	public Rect touchArea;

	public PagePosition pagePosition;
	public boolean isScrollCollection = true;
	public int scrollCollectionType;
	public List<String> scrollCollectionItems;
	public String internetLink;

	// menu panels
	private List<Article> mMenuPanelItems;

	/**
	 * Each side stays null until a pop page is added to it; buildPopPages resets all four to null.
	 */
	private List<StackItem> mPopLeftStack, mPopRightStack, mPopTopStack,
			mPopBottomStack;

	/**
	 * updateEnv needs mEnv, so the assignment must come first; touchArea is read from the
	 * environment at construction time.
	 */
	public MainPageStackItem(final Page page, final Environment env,
			final Template model) {
		super(page);
		mEnv = env;
		mModel = model;
		updateEnv();
		touchArea = mEnv.touchArea;
		pagePosition = new PagePosition();
	}

	public boolean isMagazinePage() {
		return page.m.type == 0;
	}

	/**
	 * MainPageStack uses this to decide whether a page needs rebuilding for a new group or
	 * orientation.
	 */
	public boolean isChanged() {
		return group != mEnv.group || orientation != mEnv.orientation;
	}

	public void updateEnv() {
		group = mEnv.group;
		orientation = mEnv.orientation;
	}

	/**
	 * The type is recorded even when it is neither FAVORITES nor SEARCH, and the item list is then
	 * left as it was. Favorites become their dataIds in order; search results are copied into a
	 * new list.
	 */
	public void setScrollCollectionItems(final int type) {
		scrollCollectionType = type;
		if (type == FAVORITES) {
			scrollCollectionItems = new ArrayList<String>();
			for (final FavoriteItem item : mModel.getFavorites().getItems()) {
				scrollCollectionItems.add(item.dataId);
			}
		} else if (type == SEARCH) {
			scrollCollectionItems = new ArrayList<String>(mModel.getSearch());
		}
	}

	public boolean showPushPopPages() {
		return false;
	}

	/**
	 * The result is whatever the panel's ReplacePanelItem reports for this replacement.
	 */
	public boolean replacePanelArticle(final int panelId,
			final String oldArticle, final String newArticle) {
		ReplacePanelItem replacement = mArticleReplacements.get(panelId, null);
		if (replacement == null) {
			replacement = new ReplacePanelItem();
			mArticleReplacements.put(panelId, replacement);
		}
		return replacement.replaceArticle(oldArticle, newArticle);
	}

	/**
	 * Returns null when the panel has no replacements.
	 */
	public String getArticleForReplacement(final int panelId,
			final String article) {
		String replace = null;
		final ReplacePanelItem replacement = mArticleReplacements.get(panelId,
				null);
		if (replacement != null) {
			replace = replacement.getReplaceArticle(article);
		}
		return replace;
	}

	public boolean needReplaceArticleForPanel(final int panelId) {
		return mArticleReplacements.get(panelId, null) != null;
	}

	public void saveScroll(final int pageId, final int position, final String key,
			final ScrollPosition scrollPosition) {
		// A matching pageId saves on this item; otherwise the first pop page with that id,
		// searched left, top, right, bottom, gets it, and if none matches nothing is saved.
		if (pageId == this.pageId) {
			super.saveScroll(position, key, scrollPosition);
			return;
		} else {
			for (final int type : TYPES) {
				final List<StackItem> pagesList = getPopStack(type, false);
				if (pagesList != null) {
					for (final StackItem item : pagesList) {
						if (item.pageId == pageId) {
							item.saveScroll(position, key, scrollPosition);
							return;
						}
					}
				}
			}
		}
	}

	public ScrollPosition findSavedScrollPosition(final int position, final String key) {
		// The first pop page holding a position wins, and DEFAULT is returned instead of null.
		ScrollPosition scrollPosition = getScrollPosition(position, key);
		if (scrollPosition == null) {
			loop: for (final int type : TYPES) {
				final List<StackItem> pagesList = getPopStack(type, false);
				if (pagesList != null) {
					for (final StackItem item : pagesList) {
						if ((scrollPosition = item.getScrollPosition(position, key)) != null) {
							break loop;
						}
					}
				}
			}
		}
		return scrollPosition != null ? scrollPosition : ScrollPosition.DEFAULT;
	}

	/**
	 * Maps page type codes 5, 3, 6, 4 to the side stacks; any other code returns null even with
	 * createIfNull, which is why callers null-check before adding.
	 */
	public List<StackItem> getPopStack(final int type, final boolean createIfNull) {
		List<StackItem> pages = null;
		switch (type) {
		case 5:
			pages = mPopLeftStack;
			break;
		case 3:
			pages = mPopTopStack;
			break;
		case 6:
			pages = mPopRightStack;
			break;
		case 4:
			pages = mPopBottomStack;
			break;
		}
		if (pages == null && createIfNull) {
			pages = new ArrayList<StackItem>();
			switch (type) {
			case 5:
				mPopLeftStack = pages;
				break;
			case 3:
				mPopTopStack = pages;
				break;
			case 6:
				mPopRightStack = pages;
				break;
			case 4:
				mPopBottomStack = pages;
				break;

			}
		}
		return pages;
	}

	/**
	 * Example: popMethod 2 on a non-floating page is rejected, and popMethod 3 is rejected even
	 * when floating.
	 */
	private boolean isPopPageValid(final Page page) {
		// pop method 0, or any method on a floating page
		if (page.m.popMethod == 0
				|| page.m.floating != 0) {

			// pop method 3 is never allowed here
			return page.m.popMethod != 3;
		}
		return false;
	}

	/**
	 * current may be null, in which case nothing is carried over. Pop items inherit this item's
	 * article and collection, so those must be set before the call.
	 */
	public void buildPopPages(final MainPageStackItem current) {

		// clear stacks
		mPopBottomStack = mPopRightStack = mPopTopStack = mPopLeftStack = null;

		// fill stacks with pop pages
		for (final int id : page.m
				.getPopPages(mEnv.orientation)) {
			// Lookup uses the environment's current group and orientation; ids not found are
			// skipped.
			final Page popPage = mModel.findPageById(id,
					mEnv.group, mEnv.orientation);
			if (popPage != null && isPopPageValid(popPage)) {
				final List<StackItem> pagesList = getPopStack(
						popPage.m.type, true);

				final StackItem stackItem = new StackItem(popPage);
				stackItem.article = article;
				stackItem.collection = collection;
				if (pagesList != null) { pagesList.add(stackItem); }
			}
		}

		// carry over visible stay-open pop pages of the previous page and resolve visibility
		for (int i = 0; i < TYPES.length; i++) {
			StackItem lastPopPage = null;
			if (current != null) {
				final List<StackItem> pagesList = current.getPopStack(
						TYPES[i], false);
				if (pagesList != null) {
					final int size = pagesList.size();
					if (size > 0) {
						lastPopPage = pagesList.get(size - 1);
						// Only a visible stayOpen top page of the previous entry is carried over.
						if (!lastPopPage.visible
								|| !lastPopPage.page.m.stayOpen) {
							lastPopPage = null;
						}
					}
				}
			}

			resolveVisibility(TYPES[i], lastPopPage);
		}
	}

	/**
	 * A side stack is created only when there is a carried page to add. The top page becomes
	 * visible if it was carried, or if it floats as 1 or 2 with popMethod 0, or if it has any
	 * other floating value except 3; every lower page is hidden. Example: a top page with floating
	 * 3 ends up hidden.
	 */
	private void resolveVisibility(final int type, final StackItem preferred) {
		final List<StackItem> pagesList = getPopStack(type, preferred != null);
		if (pagesList != null) {
			if (preferred != null) {
				pagesList.add(preferred);
			}

			final int size = pagesList.size();
			for (int i = 0; i < size; i++) {
				final StackItem stackItem = pagesList.get(i);
				if (i == size - 1) {
					if (preferred != null) {
						stackItem.visible = true;
					} else if (stackItem.page.m.floating == 1
							|| stackItem.page.m.floating == 2) {
						stackItem.visible = stackItem.page.m.popMethod == 0;
					} else {
						stackItem.visible = stackItem.page.m.floating != 3;
					}
				} else {
					stackItem.visible = false;
				}
			}
		}
	}

	/**
	 * Only the top page of each side is checked; removePops also drops it from its side stack.
	 */
	public List<StackItem> closePopPagesByFloating(final int floating,
			final boolean removePops) {
		final List<StackItem> result = new ArrayList<StackItem>();
		for (final int type : TYPES) {
			final List<StackItem> popPages = getPopStack(type,
					false);
			if (popPages != null) {
				final int size = popPages.size();
				if (size > 0) {
					final StackItem popPage = popPages
							.get(size - 1);

					if (popPage.page.m.floating == floating
							&& popPage.visible) {
						popPage.visible = false;
						if (removePops) {
							popPages.remove(popPage);
						}
						result.add(popPage);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Like closePopPagesByFloating but matches by page id and never removes pages.
	 */
	public List<StackItem> closePopPagesById(final int id) {
		final List<StackItem> result = new ArrayList<StackItem>();
		for (final int type : TYPES) {
			final List<StackItem> popPages = getPopStack(type,
					false);
			if (popPages != null) {
				final int size = popPages.size();
				if (size > 0) {
					final StackItem popPage = popPages
							.get(size - 1);

					if (popPage.visible && popPage.page.m.id == id) {
						popPage.visible = false;
						result.add(popPage);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Floating 3 pages always close; floating 1 or 2 pages close unless they are stayOpen or
	 * listed among this page's pop pages for the current orientation. Example: a floating 2 page
	 * that is neither gets hidden.
	 */
	List<StackItem> closeTopPopPages() {
		final List<Integer> presentPopPagesId = this.page.m
				.getPopPages(mEnv.orientation);
		final List<StackItem> result = new ArrayList<StackItem>();
		for (final int type : TYPES) {
			final List<StackItem> popPages = getPopStack(type,
					false);
			if (popPages != null) {
				final int size = popPages.size();
				if (size > 0) {
					final StackItem popPage = popPages
							.get(size - 1);

					boolean forceClose = popPage.page.m.floating == 3;

					boolean byThisAll = popPage.page.m.stayOpen
							|| presentPopPagesId
									.contains(popPage.page.m.id);
					boolean byThis = popPage.page.m.floating == 2
							|| popPage.page.m.floating == 1;

					byThis = byThis && !byThisAll;

					// close only visible
					if (popPage.visible) {
						if (forceClose || byThis) {
							popPage.visible = false;
							result.add(popPage);
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the close methods, this scans every page of each side, not just the top.
	 */
	public boolean hasOpenedUnderPopPages() {
		for (final int type : TYPES) {
			final List<StackItem> popPages = getPopStack(type,
					false);
			if (popPages != null) {
				for (final StackItem popPage : popPages) {
					if (popPage.page.m.floating == 3
							&& popPage.visible) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Type-0 pages without duplicateOnScroll match on id alone; otherwise the article must also
	 * match, with two nulls counting as equal.
	 */
	public boolean isElementLinkToThisPage(final int pageId, final String article) {
		return pageId == this.pageId
				&& ((page.m.type == 0 && !page.m.duplicateOnScroll) || TextUtils
						.equals(article, this.article));
	}

	public void setMenuPanelItems(final List<Article> items) {
		mMenuPanelItems = items;
	}

	public List<Article> getMenuPanelItems() {
		// While a prebuild has removed articles, this flags sibling pages for update and returns
		// null instead of the stored list.
		if (isPreBuild() && preBuild.wereArticlesRemoved) {
			preBuild.needUpdateSiblingPages = true;
			return null;
		}
		return mMenuPanelItems;
	}

	/**
	 * Pop pages count only while visible.
	 */
	public boolean isPagePresented(final int pageId) {
		if (this.pageId == pageId) { return true; }

		for (final int type : TYPES) {
			final List<StackItem> popPages = getPopStack(type,
					false);
			if (popPages != null) {
				for (final StackItem popPage : popPages) {
					if (popPage.visible && popPage.pageId == pageId) { return true; }
				}
			}
		}

		return false;
	}

	/**
	 * Mutable holder whose position and count start at 0.
	 */
	public class PagePosition {
		public int position;
		public int count;

		public PagePosition() {
		}
	}
}
