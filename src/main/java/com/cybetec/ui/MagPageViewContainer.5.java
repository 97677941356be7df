package com.cybetec.ui;
import android.graphics.Rect;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Profile;
import com.cybetec.BuildFlavor;
import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodeSearch;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubUrl;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.model.AppMessage;
import com.cybetec.model.FileUrl;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.analytics.AnalyticsEventInfo;
import com.cybetec.model.template.page.Page;
import com.cybetec.module.application.Preferences;
import com.cybetec.plugin.GMPlugInAirDoctorSearch;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.media.MediaManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.search.ServerSearch;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.uri.UrlLink;
import com.google.android.gms.location.places.Place;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MagPageViewContainer extends FrameLayout implements Portal.UpdateListener,
		FacebookManager.FacebookListener, MediaListener {

	private Template mModel;
    private Environment mEnv;
	private MainPageStack mPageStack;
	private ViewGroup mCurrentClickedPageContainer;
	private MagDialogs mMagDialogs = new MagDialogs();
	private NewManager mManager = NewManager.getInstance();
	private View mCurrentClickedView;
	private NormalPageContainer mNormalPageContainer;

    private Rect mEpubRect;
    private EpubBook mEpubBook;
    private boolean mNeedRefreshAfterEpubSeekBar;
    private boolean mEpubSeekBarTracking;

	public boolean checkFields(int startLevel) {
		return checkFields(startLevel, 0);
	}

	public boolean checkFields(int startLevel, int flags) {
		ViewGroup container = mCurrentClickedPageContainer;
		if (startLevel != 0) {
			// A nonzero startLevel checks the current child of the flipper found that many levels
			// up from the clicked view; if none is found, or its child is not a ViewGroup, the
			// clicked page container is checked instead.
			FlipperContainerView flipperContainer = ContainerUtils.findFlipperUp(mCurrentClickedView, startLevel);
			if (flipperContainer != null) {
				View v = flipperContainer.getCurrentView();
				if (v != null && v instanceof ViewGroup) {
					container = (ViewGroup) v;
				}
			}
		}
		List <String> fieldsList = new ArrayList<>();
		// Bit 4 of flags clears the second argument and bit 2 sets the third; any other bits are
		// ignored here. With flags 0 the second argument is true and the third false.
		ContainerUtils.checkFields(container, (flags & 4) == 0, (flags & 2) > 0, fieldsList);
		// Names of all failing fields are joined with ", " into a single message, so "Name, Phone"
		// gives one box rather than two, and nothing further runs.
		if (fieldsList.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < fieldsList.size(); i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(fieldsList.get(i));
			}
			openMessageBox(AppMessage.CART_FILL, sb.toString());
			return false;
		}
		return true;
	}

	public void portalUpload(CharSequence title, int pageId, int startLevel) {
		if (!checkFields(startLevel)) {
			return;
        }
		// Upload always reads the clicked page container, even when checkFields validated a
		// flipper child for a nonzero startLevel.
		final ViewGroup container = mCurrentClickedPageContainer;
		List fieldsList = new ArrayList<>();
		ContainerUtils.prepareUpload(container, fieldsList);
		// Selection fields and the record id field are sent along with the fields collected from
		// the container.
		fieldsList.addAll(FieldManager.getInstance().getSelectionFields());
		fieldsList.add(FieldManager.getInstance().getField(FieldName.RECORD_ID));

		final int finalPageId = pageId;
		String updatedTitle = null;
		if (title != null) {
			String article = mPageStack.getCurrentPage().article;
			String collection = mPageStack.getCurrentPage().collection;
			updatedTitle = mModel.formatStringWithFields(title.toString(), article, collection, false);
		}
		Portal.getInstance().upload(updatedTitle, fieldsList, new Portal.ActionListener() {
			@Override
			public void onFinished(boolean success) {
				// A failed upload leaves dialogs, cache and entered fields untouched so the user
				// can retry.
				if (success) {
					closeDialogs(false);
					BaseDataManager dataManager = ExternalManagers.get(6, false);
					if (dataManager != null) {
						dataManager.clearCache();
					}
					// Fields are cleared only after a successful upload, then the page is
					// refreshed so the empty values show.
					ContainerUtils.clearFieldsOnUpload(container);
					refreshNormalPage();
					// A pageId of -1 means stay on the refreshed page.
					if (finalPageId != -1) {
						openPage(finalPageId, null);
					}
				}
			}
		});
	}

	public void portalLogin(int startLevel, Portal.ActionListener listener) {
		if (!checkFields(startLevel)) {
			return;
        }
		String userName = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
		String password = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			openMessageBox(AppMessage.PORTAL_PASSWORD, null);
			return;
		}
		Portal.getInstance().login(listener);
	}

	public void portalUpdate(int startLevel, Portal.ActionListener listener) {
		if (!checkFields(startLevel)) {
			return;
        }
		Portal.getInstance().updateUser(true, listener);
	}

	public void portalLogout(Portal.ActionListener listener) {
		Portal.getInstance().logout(listener);
	}

	public void portalRegister(final int pageId, int startLevel, final Portal.ActionListener listener) {
		if (!checkFields(startLevel)) {
			return;
        }
		String userName = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
		String password = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
			openMessageBox(AppMessage.PORTAL_PASSWORD, null);
			return;
		}

		// The confirmation is compared only when that field is visible on screen; a hidden confirm
		// field skips the match.
		if (isFieldVisible(FieldName.CONFIRM_PASSWORD)) {
			String confirmPassword = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();
			if (TextUtils.isEmpty(password) || !TextUtils.equals(password, confirmPassword)) {
				openMessageBox(AppMessage.PORTAL_MISMATCH, null);
				return;
			}
		}

		Portal.getInstance().register(new Portal.ActionListener() {
			@Override
			public void onFinished(boolean success) {
				// A caller-supplied listener takes over completely: dialogs are then not closed
				// and pageId is not opened here.
				if (listener != null) {
					listener.onFinished(success);
				} else if (success) {
					closeDialogs(false);
					// Unlike portalUpload, only positive page ids are opened, so 0 and -1 both
					// mean stay.
					if (pageId > 0) {
						openPage(pageId, null);
                    }
				}
			}
		});
	}

	public void selectArticle(String selectedRecord) {
		if (mModel.selectArticle(selectedRecord)) {
			dynamicFocusChanged(10);
			updateAllFields();
		}
	}

	public boolean openHyperlink(String link) {
		return openHyperlink(link, 0);
	}

	public boolean openHyperlink(String link, int openMode) {
        return openHyperlink(link, openMode, -1, null);
    }

	public boolean openHyperlink(String link, int openMode, int altInternetPage, String article) {
		if (link == null) {
			return false;
		}

		// apply the configured URL replacements
		for (String match : mModel.m.urlReplacements.keySet()) {
			if (link.contains(match)) {
				String replacement = (String) mModel.m.urlReplacements.get(match);
				link = link.replace(match, replacement);
			}
		}

		// check whether should open in webView
		if (mModel.m.urlForWebView != null) {
			for (String s: mModel.m.urlForWebView) {
				// Returning false leaves the link to the caller, which by this prefix list means a
				// webView.
				if (link.startsWith(s)) {
					return false;
				}
			}
		}

		// check whether should open in browser - do it before formatting
		if (mModel.m.urlForBrowser != null) {
			for (String s: mModel.m.urlForBrowser) {
				if (link.startsWith(s)) {
					mManager.getContext().openBrowser(link);
					return true;
				}
			}
		}

        // A null article falls back to the current page's article for field substitution.
        if (article == null) {
    		article = mPageStack.getCurrentPage().article;
        }
		String collection = mPageStack.getCurrentPage().collection;
		String formattedLink = mModel.formatStringWithFields(link, article, collection, false);
		UrlLink parsedLink = UrlLink.create(formattedLink);
		// A link UrlLink cannot parse is refused rather than opened.
		if (parsedLink == null) {
			return false;
        }
		switch (parsedLink.getType()) {
			case 1:
	    		mManager.getContext().call(parsedLink.getUrl());
	    		return true;
			case 2:
				boolean opened = mManager.getContext().openBrowser(parsedLink.getUrl());
				// When the browser cannot open the link, altInternetPage, if given, is shown
				// instead.
				if (!opened && altInternetPage != -1) {
					OpenPageBody openBody = OpenPageBody.newBuilder(altInternetPage).build();
					openPage(openBody);
				}
				return true;
			case 6:
				Config.DEBUG_BORDERS = false;
				TemplateUrl templateUrl = TemplateUrl.fromHtmlLink(parsedLink.getUrl());
				mManager.openTemplate(templateUrl, true);
				return true;
			case 3:
			case 4:
	    		mManager.getContext().openBrowser(parsedLink.getUrl());
	    		return true;
			case 5:
				// The in-app player page is used only when one is configured and an article is
				// known; otherwise a separate video activity plays the uri.
				if (mModel.m.videoPlayerPage > 0 && article != null) {
					MediaManager.getInstance().stopMedia();
					OpenPageBody openBody = OpenPageBody
							.newBuilder(mModel.m.videoPlayerPage)
							.updateArticle(article)
							.setHtmlLink(parsedLink.getUrl())
							.build();
					openPage(openBody);
				} else {
					mManager.startVideoActivity(parsedLink.getUri(), null, true, false);
				}
				return true;
			case 7:
				boolean openedApp = mManager.getContext().openAppByPackage(parsedLink.getUri().getHost());
				if (!openedApp && altInternetPage != -1) {
					OpenPageBody openBody = OpenPageBody.newBuilder(altInternetPage).build();
					openPage(openBody);
				}
				return true;
			case 8:
				handleCommandUrl(parsedLink.getUrl(), article);
				return true;
		}

		// Mode 2 accepts only the typed links above; anything else is returned unhandled.
		if (openMode == 2) {
			return false;
		}

		int internetPageId = altInternetPage;
		// Zero or negative altInternetPage falls back to the template's internet page; if that is
		// 0 as well, or openMode is not 0, the external browser is used.
		if (internetPageId <= 0) {
    		internetPageId = mModel.m.internetPage;
        }
		if (internetPageId == 0 || openMode != 0) {
			mManager.getContext().openBrowser(parsedLink.getUrl());
			return true;
		}
		MainPageStackItem topItem = mPageStack.getCurrentPage();
		// When the internet page is already on top, only its link is swapped and the page rebuilt,
		// skipping the rebuild if the link is unchanged; false is returned in this case.
		if (topItem.pageId == internetPageId) {
			mNormalPageContainer.hideUnderPopPages();
			if (!TextUtils.equals(topItem.internetLink, parsedLink.getUrl())) {
				topItem.internetLink = parsedLink.getUrl();
				mNormalPageContainer.recreateMainPage();
			}
			return false;
		}
		Page page = mModel.findPageById(internetPageId, mEnv.group, mEnv.orientation);
		// An internet page id missing for the current group and orientation opens nothing, yet
		// true is still returned.
		if (page != null) {
			OpenPageBody openBody = OpenPageBody.newBuilder(internetPageId).setHtmlLink(parsedLink.getUrl()).build();
			openPage(openBody);
		}
		return true;
	}

	public boolean onMenuPressed() {
		if (mNormalPageContainer != null) {
			// Only the first pop page with popMethod 2 is handled: close it if open, otherwise
			// open it.
			for (Integer pageId : mNormalPageContainer.getPage().m.getPopPages(mEnv.orientation)) {
				Page page = mModel.findPageById(pageId, mEnv.group, mEnv.orientation);
				if (page != null && page.m.popMethod == 2) {
					if (!mNormalPageContainer.closePopPageById(pageId, false)) {
						OpenPageBody body = OpenPageBody.newBuilder(pageId).build();
						openPage(body);
                    }
					return true;
				}
			}
		}
		return false;
	}

	public void performSearch(final TouchNodeSearch node) {
		final String searchString = StringUtils.trimString(FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString());

		// An empty or whitespace-only search clears previous results and rebuilds the page, but
		// only if results existed, avoiding a needless rebuild.
		if (searchString == null || searchString.length() == 0) {
			if (!mModel.getSearch().isEmpty()) {
				mModel.clearSearch();
				mNormalPageContainer.hideUnderPopPages();
				mNormalPageContainer.hidePopPages(node.sourcePageId);
				mNormalPageContainer.recreateMainPage();
			}
			return;
		}

		final Runnable onFinishRunnable = new Runnable() {
			@Override
			public void run() {
				// A link of -1, or a target page already shown, refreshes in place; otherwise the
				// target page is opened to show results.
				if (node.link == -1 || mPageStack.getCurrentPageId() == node.link) {
					mMagDialogs.closeAll(false);
					mNormalPageContainer.hideUnderPopPages();
					mNormalPageContainer.hidePopPages(node.sourcePageId);
					mNormalPageContainer.recreateMainPage();
				} else {
					OpenPageBody body = OpenPageBody.newBuilder(node.link).build();
					openPage(body);
				}
			}
		};

		if (node.isServer) {
			final ServerSearch task = new ServerSearch(searchString, node.subString, node.collections, node.skipCollections, node.pluginParameter);
			mManager.showWaitingDialog(TaskRunMode.DIM);
			mManager.performInBackground(new Runnable() {
				@Override
				public void run() {
					task.startSearch();
				}
			}, new CompleteListener() {
				@Override
				public void complete() {
					mManager.closeWaitingDialog();
					// A null server result shows the empty-search message and leaves earlier
					// results in place.
					if (task.getResult() != null) {
						mModel.clearSearch();
						mModel.addToSearch(task.getResult());
						onFinishRunnable.run();
					} else {
						openMessageBox(AppMessage.SEARCH_EMPTY, null);
					}
				}
			});
		} else {
			final String[] entries = mModel.getSearchEntries();
			// With no search entries nothing happens, not even the waiting dialog.
			if (entries != null) {
				mManager.showWaitingDialog(TaskRunMode.DIM);
				mManager.performInBackground(new Runnable() {
					@Override
					public void run() {
						// Clearing and searching run in the background; the page refresh waits for
						// the completion callback.
						mModel.clearSearch();
						// Local search uses only the first listed collection, or all when the list
						// is null or empty.
						String collection = (node.collections != null && node.collections.size() > 0) ? node.collections.get(0) : null;
						Set<String> result = mModel.searchFor(entries, collection, node.subString);
						if (result != null) {
							mModel.addToSearch(result);
						}
					}
				}, new CompleteListener() {
					@Override
					public void complete() {
						mManager.closeWaitingDialog();
						onFinishRunnable.run();
					}
				});
			}
		}
	}

	public void clearSearch() {
		// The flavor check comes first, so in that build an open epub book's search is not cleared
		// here.
		if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
			ExternalManagers.getPlugIn(GMPlugInAirDoctorSearch.class, true).clearSearch();
			refreshNormalMainPage();
		} else if (mEpubBook != null) {
			mEpubBook.clearSearch();
			refreshDialogPage();
		} else {
            mModel.clearSearch();
            refreshNormalMainPage();
        }
	}

    private TouchNodePick mPickedNode;

    public void setPhotoVideo(Uri rawUri) {
        if (mPickedNode == null) {
            return;
        }

        FieldCommon field = mPickedNode.field;
        // The field is set and redrawn only when the picked uri differs; a null uri clears it. The
        // click is forwarded either way.
        if (!TextUtils.equals(field.getString(), (rawUri != null) ? rawUri.toString() : null)) {
            field.setValue((rawUri != null) ? rawUri.toString() : null);
            updateFields(field);
        }
        ExternalManagers.onClick(mPickedNode);
        // The picked node is single-use; later results with no pick are ignored.
        mPickedNode = null;
    }

	public void setPlace(Place place) {
		if (mPickedNode == null) {
			return;
		}

		String streetAddress = place.getAddress().toString();
		// The picked field's number selects which address and location entry pair is written.
		int index = ((FieldCommonMulti) mPickedNode.field).getNumber();
		FieldManager.getInstance().getCommonMultiField(FieldName.ADDRESS_MULTI, index).setValue(streetAddress);

		// Location is stored as "latitude;longitude", e.g. "48.85;2.35".
		String location = place.getLatLng().latitude + ";" + place.getLatLng().longitude;
		FieldManager.getInstance().getCommonMultiField(FieldName.LOCATION_MULTI, index).setValue(location);

		updateAllFields();
		ExternalManagers.onClick(mPickedNode);
		mPickedNode = null;
	}

	private void updateUserFields(String fieldNames) {
		ContainerUtils.updateUserFields(getContainer(), fieldNames);
		invalidate();
    }

	public void updateFields(FieldName field) {
		updateUserFields(field.key);
	}

	public void updateFields(FieldBase field) {
		updateUserFields(field.name);
	}

	public void updateAllFields() {
		// A null name asks for every user field to be updated.
		updateUserFields(null);
	}

    public boolean isCartOpened() {
        return isFieldDisplayed(FieldName.SHIPMENT_METHOD);
    }

	public void trackEvent(AnalyticsEventInfo event, String article) {
		String eventArticle = article;
		if (eventArticle == null) {
			// Analytics use the opened page, which may differ from the current page used for
			// links.
			eventArticle = mPageStack.getOpenedPage().article;
		}
		String collection = mPageStack.getOpenedPage().collection;
		mManager.trackEvent(event, eventArticle, collection);
	}

	public void trackPage(StackItem stackItem) {
		mManager.trackScreen(stackItem.page.m.analyticsScreen, stackItem.article, stackItem.collection);
	}

	public void onKeyboardAppeared(int keyboardTop, int rootViewBottom) {
		// An open page dialog takes keyboard handling over the normal page.
		if (mMagDialogs.pageDialog != null) {
			mMagDialogs.pageDialog.onKeyboardAppeared(keyboardTop, rootViewBottom);
		} else if (mNormalPageContainer != null) {
			mNormalPageContainer.onKeyboardAppeared(keyboardTop, rootViewBottom);
		}
	}

	// Listeners

    @Override
    public void onPortalUpdated() {
    	LogSystem.d("onPortalUpdated");
		closeDialogs(false);
		refreshNormalPage();
	}

    @Override
    public void onPortalChanged() {
    	LogSystem.d("onPortalChanged");
    	ExternalManagers.onPortalLoginChange();
	}

    @Override
	public void onPortalMessage(AppMessage message) {
		if (message != null) {
			openMessageBox(message, null);
		} else {
			// A null message dismisses any shown message box.
			mMagDialogs.cancelMessageBox(false);
		}
	}

    @Override
	public void onPortalFieldsChanged() {
		updateAllFields();
	}

	@Override
	public void onSessionChanged(String currentId, Profile currentProfile) {
		LogSystem.d("On Facebook profile changed: " + currentId);
		// The cache of manager 2 is dropped before the refresh so the new profile's data is
		// loaded.
		BaseDataManager dataManager = ExternalManagers.get(2, false);
		if (dataManager != null) {
			dataManager.clearCache();
		}
		closeDialogs(false);
		refreshNormalPage();
	}

	// Media

	@Override
	public void onPlayItemChanged() {
		Page magDialogPage = mMagDialogs.getCurrentPage();
		// Each container is rebuilt only if its page shows the play item.
		if (magDialogPage != null && magDialogPage.m.hasMediaPlayItem) {
			mMagDialogs.recreateOpenedDialog();
		}
		if (mNormalPageContainer != null && mNormalPageContainer.getPage().m.hasMediaPlayItem) {
			refreshNormalPage();
		}
	}

	@Override
	public void updatePlayPauseButton() {
		dynamicFocusChanged(7);
	}

	@Override
	public void onMediaDownloadsChanged() {
		if (mNormalPageContainer.getPage().m.hasMediaDownloads) {
			refreshNormalMainPage();
		} else {
			dynamicFocusChanged(8);
		}
	}

	@Override
	public void onMediaPlayCompletion() {
		if (isVideoPlayerPageOpened()) {
			backFloatingPage(null);
		}
	}

	@Override
	public void addMediaAdContainer(View container) {
		MagPageViewContainer.this.addView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void removeMediaAdContainer(View container) {
		removeView(container);
	}

	@Override
	public void openSiblingMediaPage(boolean next) {
		MainPageStackItem topPage = mPageStack.getCurrentPage();
		// Without a current article there is no sibling to move to; if none is ready in that
		// direction nothing opens.
		if (topPage != null && topPage.article != null) {
			String newArticle;
			if (next) {
				newArticle = mModel.findNextReadyArticle(topPage.article, true);
			} else {
				newArticle = mModel.findPrevReadyArticle(topPage.article, true);
			}
			if (newArticle != null) {
				OpenPageBody pageBody = OpenPageBody
					.newBuilder(topPage.pageId)
					.updateArticle(newArticle)
					.updateCollection(topPage.collection)
					.build();
				openPage(pageBody);
			}
		}
	}

    public SimplePageContainer getOpenedContainer() {
		// The page dialog, when open, is treated as the opened container ahead of the normal page.
		return mMagDialogs.pageDialog != null ? mMagDialogs.pageDialog : mNormalPageContainer;
    }

	private void playSound(String data) {
		Data dataModel = mModel.getData(data);
		if (dataModel != null) {
			FileUrl fileUrl = FileUrl.create(dataModel.getTagValue(7));
			if (fileUrl != null) {
				mManager.playSound(fileUrl);
			}
		}
	}

	public EpubBook getEpubBook() {
		return mEpubBook;
	}

    private void openEpub(EpubUrl epubFile, int bookNumber, String search) {
		mEpubSeekBarTracking = false;
		mNeedRefreshAfterEpubSeekBar = false;
		// Night mode selects group 2, otherwise 1, before any page lookup below.
		mEnv.group = Preferences.getInstance().isEpubNight() ? 2 : 1;
		if (mEpubBook != null) {
			// Reopening the same book only shows its current page; a different book destroys the
			// old one first.
			if (mEpubBook.getName().equals(epubFile.name)) {
				openEpubPage(mEpubBook.getCurrentBookNumber(), false);
				return;
			}
			mEpubBook.destroy();
			mEpubBook = null;
		}
		File file = mManager.getTemplate().getFile(epubFile.name);

		final EpubBook book = new EpubBook(file, this, mModel, search);
		book.setTemplatePageId(bookNumber);

		openMessageBox(AppMessage.EPUB_OPEN, null);
    	final int timeout;
    	int epubOpenPageId = getAppMessagePageId(AppMessage.EPUB_OPEN);
		Page epubOpenPage = mModel.findPageById(epubOpenPageId, mEnv.group, mEnv.orientation);
		// The page timeout is in seconds and becomes milliseconds, so 5 gives 5000.
		timeout = epubOpenPage.m.timeout * 1000;
		mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);

		final EpubBook.LoadListener loadListener = new EpubBook.LoadListener() {
			@Override
			public void onFirstPageLoaded() {
				mManager.closeWaitingDialog();
				// The book is stored only once its first page loads; on error it is destroyed and
				// mEpubBook stays null.
				mEpubBook = book;
				openEpubPage(mEpubBook.getCurrentBookNumber(), false);
			}

			@Override
			public void onError(String message) {
				book.destroy();
				mManager.closeWaitingDialog();
			}

			@Override
			public void onUpdated() {
				// Updates during seek bar dragging are deferred by flag instead of refreshing
				// mid-drag.
				if (mEpubSeekBarTracking) {
					mNeedRefreshAfterEpubSeekBar = true;
				} else {
					refreshNormalPage();
				}
			}
		};

    	// The page rect is measured before the first load and then reused for later books.
    	if (mEpubRect != null) {
    		book.load(mEpubRect, timeout, loadListener);
    	} else {
    		updateEpubRect(bookNumber, new CompleteListener() {
				@Override
				public void complete() {
					book.load(mEpubRect, timeout, loadListener);
				}
    		});
    	}
    }
}
