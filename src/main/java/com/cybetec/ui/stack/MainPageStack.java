/*
 * Keeps the history of main pages as a list whose first element is the root page and whose last
 * element is the current page, plus an optional dialog page held outside that list.
 * processNormalPage applies an OpenPageBody to the list: RECREATE rebuilds the current page when
 * the environment group or orientation changed, OPEN pushes a new item (resetting the list for
 * type-0 pages, or unwinding to an existing entry when clearStack is set), and any other type pops
 * the top item. After each change updateCurrentPages refreshes the cached root and current
 * references that the query methods read. Scroll saving and clearing go to the dialog page first
 * when one is open.
 */
package com.cybetec.ui.stack;

import com.cybetec.model.data.Template;
import com.cybetec.ui.Environment;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class MainPageStack {

	/**
	 * Index 0 is the root page and the last index is the current page; onDialogOpened stores the
	 * dialog page outside this list.
	 */
	private final LinkedList<MainPageStackItem> mStack = new LinkedList<MainPageStackItem>();

	/**
	 * While non-null it takes precedence over the current page in getOpenedPage, saveScroll and
	 * clearScroll.
	 */
	private MainPageStackItem mDialogPage;
	/**
	 * This and mRootPage are cached by updateCurrentPages and are both null when the list is
	 * empty.
	 */
	private MainPageStackItem mCurrentPage;
	private MainPageStackItem mRootPage;

	private Environment mEnv;
	private Template mModel;

	public MainPageStack(final Environment env, final Template model) {
		mEnv = env;
		mModel = model;
	}

	public MainPageStackItem getRootPage() {
		return mRootPage;
	}

	public int getRootPageId() {
		return mRootPage != null ? mRootPage.pageId : -1;
	}

	public boolean isRootPageOpened() {
		// Reference comparison, so it is also true for a one-item list and when the list is empty
		// (both null).
		return mRootPage == mCurrentPage;
	}

	public MainPageStackItem getCurrentPage() {
		return mCurrentPage;
	}

	public int getCurrentPageId() {
		return mCurrentPage != null ? mCurrentPage.pageId : -1;
	}

	/**
	 * Example: with [A, B, C] this returns B's id; with fewer than two items it returns -1.
	 */
	public int getPenultPageId() {
		final int size = mStack.size();
		return size > 1 ? mStack.get(size - 2).pageId : -1;
	}

	public boolean isElementLinkToPageOfStack(final int pageId, final String article) {
		// With a dialog open the scan starts at the current page; otherwise it skips the current
		// page and starts one below it. On an empty list with no dialog, i is -2 and the loop does
		// not run.
		int i = mDialogPage != null ? mStack.size() - 1 : mStack.size() - 2;
		for (; i >= 0; --i) {
			final MainPageStackItem item = mStack.get(i);
			if (item.isElementLinkToThisPage(pageId, article)) {
				return true;
			} else if (item.pageId == pageId) {
				// Stops at the nearest entry of the same page that did not match, so older entries
				// of that page further down are not checked.
				break;
			}
		}
		return false;
	}

	/**
	 * Builds the dialog item without touching the list; article and collection come from the body
	 * only when its update flags are set.
	 */
	public MainPageStackItem onDialogOpened(final OpenPageBody body) {
		mDialogPage = new MainPageStackItem(body.page, mEnv, mModel);
		if (body.updateArticle) {
			mDialogPage.article = body.baseArticle;
		}
		if (body.updateCollection) {
			mDialogPage.collection = body.baseCollection;
		}
		return mDialogPage;
	}

	public void onDialogOpened(final MainPageStackItem page) {
		mDialogPage = page;
	}

	public void onDialogClosed() {
		mDialogPage = null;
	}

	public int getDialogPageId() {
		return mDialogPage != null ? mDialogPage.pageId : -1;
	}

	public String getDialogPageArticle() {
		return mDialogPage != null ? mDialogPage.article : null;
	}

	public MainPageStackItem processNormalPage(final OpenPageBody body,
			final boolean updateForSearch, final String collection) {
		// A non-null collection overrides baseArticle before any branch reads it.
		if (collection != null) {
			body.baseArticle = collection;
		}
		// This branch dereferences mCurrentPage, so it needs a non-empty list.
		if (body.type == OpenPageBody.RECREATE) {
			if (collection != null) {
				mCurrentPage.article = collection;
			}
			// Rebuilds only when group or orientation moved since updateEnv; body.page is swapped
			// in and pop pages are rebuilt with nothing carried over.
			if (mCurrentPage.isChanged()) {
				mCurrentPage.page = body.page;
				mCurrentPage.updateEnv();
				mCurrentPage.buildPopPages(null);
			}

		} else if (body.type == OpenPageBody.OPEN) {
			// Type-0 pages restart the history, so the new item becomes both root and current.
			if (body.page.m.type == 0) {
				mStack.clear();
				final MainPageStackItem next = new MainPageStackItem(body.page, mEnv, mModel);
				next.article = body.baseArticle;
				next.collection = body.baseCollection;
				next.isScrollCollection = body.isScrollCollection;
				next.buildPopPages(null);
				mStack.add(next);
				updateCurrentPages();
			} else {
				MainPageStackItem current = null;
				MainPageStackItem duplicate = null;
				try {
					// getLast throws on an empty list; the catch leaves current null so the first
					// push works.
					current = mStack.getLast();
				} catch (final NoSuchElementException e) {
				}
				// Keeps overwriting, so duplicate ends up as the topmost entry with body.pageId.
				for (final MainPageStackItem item : mStack) {
					if (item.pageId == body.pageId) {
						duplicate = item;
					}
				}
				if (body.clearStack && duplicate != null) {
					// Pops until the duplicate is on top; the loop ends because the duplicate is
					// in the list. No new item is built here and body.page is not applied.
					while (mCurrentPage != duplicate) {
						mStack.remove(mStack.size() - 1);
						updateCurrentPages();
					}
				} else {
					final MainPageStackItem item = new MainPageStackItem(body.page, mEnv, mModel);
					if (body.updateArticle) {
						item.article = body.baseArticle;
					}
					if (body.updateCollection) {
						item.collection = body.baseCollection;
						item.isScrollCollection = body.isScrollCollection;
					}
					// The previous top page is passed so its visible stayOpen pop pages carry
					// over.
					item.buildPopPages(current);
					if (current != null) {
						// Source order for the scroll collection: the current page's own type when
						// copying is requested, then favorites, then search.
						if (body.copyScrollCollectionItems) {
							item.setScrollCollectionItems(current.scrollCollectionType);
						} else if (current.page.m.hasFavorites) {
							item.setScrollCollectionItems(MainPageStackItem.FAVORITES);
						} else if (current.page.m.hasSearch) {
							item.setScrollCollectionItems(MainPageStackItem.SEARCH);
						}
					}
					// A page on the root's menu panel (other than -1) becomes the new root.
					// Example: root menuPanel 2 and new item menuPanel 2 leave the list as [item].
					if (mRootPage != null && mRootPage.page.m.menuPanel != -1
							&& mRootPage.page.m.menuPanel == item.page.m.menuPanel) {
						mStack.clear();
					} else if (duplicate != null && (!updateForSearch || duplicate != current || duplicate.page.m.forceSibling)) {
						mStack.remove(duplicate);
					}
					mStack.add(item);
					updateCurrentPages();
				}
			}
		} else {
			// Back step: the last remaining page is never popped.
			if (mStack.size() > 1) {
				mStack.remove(mStack.size() - 1);
				updateCurrentPages();
				// The revealed page is rebuilt if the environment changed while it was hidden;
				// otherwise only its top temporary pop pages are closed.
				if (mCurrentPage.isChanged()) {
					mCurrentPage.page = body.page;
					mCurrentPage.updateEnv();
					mCurrentPage.buildPopPages(null);
				} else {
					mCurrentPage.closeTopPopPages();
				}
			}
		}
		return mCurrentPage;
	}

	/**
	 * Requires a non-empty list; on an empty list remove(size - 1) throws
	 * IndexOutOfBoundsException.
	 */
	public void replaceTheLast(final MainPageStackItem stackItem) {
		mStack.remove(mStack.size() - 1);
		mStack.add(stackItem);
		updateCurrentPages();

	}

	/**
	 * Builds an item the way the OPEN path does, but leaves the list, root and current page
	 * unchanged.
	 */
	public MainPageStackItem precreatePage(final OpenPageBody body) {
		final MainPageStackItem next = new MainPageStackItem(body.page, mEnv, mModel);
		if (body.page.m.type == 0) {
			next.article = body.baseArticle;
			next.collection = body.baseCollection;
			next.isScrollCollection = body.isScrollCollection;
			next.buildPopPages(null);
		} else {
			MainPageStackItem current = null;
			try {
				current = mStack.getLast();
			} catch (final NoSuchElementException e) {
			}

			if (body.updateArticle) {
				next.article = body.baseArticle;
			}

			if (body.updateCollection) {
				next.collection = body.baseCollection;
				next.isScrollCollection = body.isScrollCollection;
			}
			next.buildPopPages(current);

			if (current != null) {
				if (body.copyScrollCollectionItems) {
					next.setScrollCollectionItems(current.scrollCollectionType);
				} else if (current.page.m.hasFavorites) {
					next.setScrollCollectionItems(MainPageStackItem.FAVORITES);
				} else if (current.page.m.hasSearch) {
					next.setScrollCollectionItems(MainPageStackItem.SEARCH);
				}
			}
		}
		return next;
	}

	/**
	 * Runs after every list change; getFirst throws on an empty list and the catch nulls both
	 * references.
	 */
	private void updateCurrentPages() {
		try {
			mRootPage = mStack.getFirst();
			mCurrentPage = mStack.getLast();
		} catch (final NoSuchElementException e) {
			mCurrentPage = mRootPage = null;
		}
	}

	public MainPageStackItem getOpenedPage() {
		return mDialogPage == null ? mCurrentPage : mDialogPage;
	}

	public int getOpenedPageId() {
		final MainPageStackItem selected = getOpenedPage();
		return selected != null ? selected.pageId : -1;
	}

	public void saveScroll(final int pageId, final int position, final String key, final int x) {
		saveScroll(pageId, position, key, x, null);
	}

	public void saveScroll(final int pageId, final int position, final String key, final int x, final String article) {
		// The dialog page saves the scroll whatever pageId is; the current page routes it to
		// itself or to one of its pop pages by pageId.
		final ScrollPosition scrollPosition = ScrollPosition.create(x, article);

		if (mDialogPage != null) {
			mDialogPage.saveScroll(position, key, scrollPosition);
			return;
		} else if (mCurrentPage != null) {
			mCurrentPage.saveScroll(pageId, position, key, scrollPosition);
			return;
		}
	}

	public void clearScroll() {
		if (mDialogPage != null) {
			mDialogPage.clearScroll();
		} else if (mCurrentPage != null) {
			mCurrentPage.clearScroll();
		}
	}

	/**
	 * The current page also matches through its visible pop pages.
	 */
	public boolean isPagePresented(final int pageId) {
		if ((mCurrentPage != null && mCurrentPage.isPagePresented(pageId)) || (mDialogPage != null && mDialogPage.isPagePresented(pageId))) { return true; }

		return false;
	}

	public boolean hasPageInStack(final int pageId) {
		for (final MainPageStackItem item : mStack) {
			if (item.pageId == pageId) { return true; }
		}
		return false;
	}

	/**
	 * Collection of the page below the current one; null with fewer than two items.
	 */
	public String getLastPageCollection() {
		final int size = mStack.size();
		return size > 1 ? mStack.get(size - 2).page.m.collection : null;
	}

	/**
	 * Joins the collections of every item except the current one with "_", root first. Example:
	 * collections "x", "y", "z" give "x_y"; a null collection is appended as "null".
	 */
	public String getPagesCollectionStack() {
		final int size = mStack.size();
		if (size > 1) {
			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size - 1; i++) {
				if (i > 0) {
					sb.append("_");
				}
				sb.append(mStack.get(i).page.m.collection);
			}
			return sb.toString();
		}
		return null;
	}
}
