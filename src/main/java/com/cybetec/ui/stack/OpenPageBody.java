/*
 * A mutable request describing one page navigation, built through Builder and read by
 * MainPageStack's processNormalPage, onDialogOpened and precreatePage. The builder writes into a
 * single instance and build returns that same instance, so later builder calls still change an
 * already built body. The Page is not set by the builder; it is attached with setPage, and
 * MainPageStack's OPEN path dereferences body.page.
 */
package com.cybetec.ui.stack;

import com.cybetec.model.template.page.Page;
import com.cybetec.util.CompleteListener;

public class OpenPageBody {

	/**
	 * processNormalPage treats any type other than OPEN and RECREATE as a back step.
	 */
	public static final int OPEN = 0, CLOSE = 1, RECREATE = 2;

	public CompleteListener listener;

	public MainPageStackItem stackItem;

	public boolean isFirstPage;
	public boolean afterRefresh;
	public boolean stayDialog;

	public boolean disablePaging;

	public boolean isSliding;

	/**
	 * The update flags decide whether MainPageStack copies baseArticle and baseCollection onto a
	 * new item; isScrollCollection starts true in the constructor.
	 */
	public boolean updateArticle, updateCollection, isScrollCollection,
			isInterstitial;

	public String baseArticle;
	public String baseCollection;
	public Page page;
	public int pageId;
	public String pushCommand;

	public String htmlLink;
	public boolean copyScrollCollectionItems;
	public int type = OPEN;

	public int slideDirection = -1;
	/**
	 * With OPEN, an existing entry of the page makes MainPageStack unwind to it instead of pushing
	 * a new item.
	 */
	public boolean clearStack;

	public boolean messageBox;
	public boolean showMessageAlways;

	public boolean clearFields = true;

	/**
	 * Private, so instances come only from Builder.
	 */
	private OpenPageBody(final int pageId) {
		this.pageId = pageId;
		isScrollCollection = true;
	}

	public void setPage(final Page page) {
		this.page = page;
	}

	public static Builder newBuilder(final int pageId) {
		return new Builder(pageId);
	}

	public static class Builder {

		private OpenPageBody mInstance;

		public Builder(final int pageId) {
			mInstance = new OpenPageBody(pageId);
		}

		public Builder updateArticle(final String article) {
			mInstance.baseArticle = article;
			mInstance.updateArticle = true;
			return this;
		}

		public Builder updateCollection(final String collection) {
			mInstance.baseCollection = collection;
			mInstance.updateCollection = true;
			return this;
		}

		/**
		 * Like updateCollection, but marks the collection as not scrolling.
		 */
		public Builder updateNonScrollCollection(final String collection) {
			mInstance.baseCollection = collection;
			mInstance.updateCollection = true;
			mInstance.isScrollCollection = false;
			return this;
		}

		public Builder setListener(final CompleteListener listener) {
			mInstance.listener = listener;
			return this;
		}

		public Builder setSlideDirection(final int direction) {
			mInstance.slideDirection = direction;
			return this;
		}

		public Builder setType(final int type) {
			mInstance.type = type;
			return this;
		}

		public Builder setHtmlLink(final String link) {
			mInstance.htmlLink = link;
			return this;
		}

		public Builder copyScrollCollectionItems() {
			mInstance.copyScrollCollectionItems = true;
			return this;
		}

		public Builder setInterstital() {
			mInstance.isInterstitial = true;
			return this;
		}

		/**
		 * Also turns messageBox on, whatever always is.
		 */
		public Builder setMessageBox(final boolean always) {
			mInstance.messageBox = true;
			mInstance.showMessageAlways = always;
			return this;
		}

		public Builder setStackItem(final MainPageStackItem page) {
			mInstance.stackItem = page;
			return this;
		}

		public Builder setClearFields(final boolean clear) {
			mInstance.clearFields = clear;
			return this;
		}

		public Builder stayDialog(final boolean stay) {
			mInstance.stayDialog = stay;
			return this;
		}

		public Builder clearStack() {
			mInstance.clearStack = true;
			return this;
		}

		public OpenPageBody build() {
			return mInstance;
		}

	}

}
