package com.cybetec.ui;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.cybetec.NewManager;
import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeAddToCart;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodePlugin;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.touch.TouchNodeScrollPanel;
import com.cybetec.calc.node.touch.TouchNodeShare;
import com.cybetec.calc.node.touch.TouchNodeZoomPanel;
import com.cybetec.cart.Cart;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldPickerType;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.model.AppMessage;
import com.cybetec.model.CmdData;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.portal.Portal;
import com.cybetec.share.ShareTask;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.container.view.MyWebView;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.dialog.BirthdayPickerDialog;
import com.cybetec.ui.dialog.ExpirationPickerDialog;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.text.StringUtils;
import java.util.Calendar;

public class MagPageViewContainer extends FrameLayout implements Portal.UpdateListener, FacebookManager.FacebookListener, MediaListener {
	private FlipperContainerView mDraggedFlipper;
	private EpubBook mEpubBook;
	private InterstitialPageDialog mInterstitialPageDialog;
	private boolean mIsImageViewerOpening;
	private NormalPageContainer mNormalPageContainer;
	private PageScroller mPageScroller;
	private TouchNodePick mPickedNode;
	private MagDialogs mMagDialogs = new MagDialogs();
	private NewManager mManager = NewManager.getInstance();
	private Context mContext;
	private Template mModel;
	private Environment mEnv;
	private MainPageStack mPageStack;

	public boolean resetImageViewer() {
		if (mIsImageViewerOpening) {
			mIsImageViewerOpening = false;
			mManager.stopPicturesDownloading();
			mManager.closeWaitingDialog();
			return true;
		}
		return false;
	}

	public boolean onDragStart(TouchNode node, int direction) {
		if (node instanceof TouchNodeOpenClose) {
			int id = ((TouchNodeOpenClose)node).id;
			if (mMagDialogs.onDragStart(id)) {
				return true;
			}
			return mInterstitialPageDialog != null && mInterstitialPageDialog.onDragStart(id);
		}

		if (node instanceof TouchNodeScrollPanel) {
			TouchNodeScrollPanel tnScrollPanel = (TouchNodeScrollPanel)node;

			FlipperContainerView flipperView = ContainerUtils.findFlipper(getContainer(), node, tnScrollPanel.panelId,
					tnScrollPanel.panelArticle);
			if (flipperView != null) {
				// A non-negative result means the flipper took the drag and receives the following
				// onDrag/onDragEnd calls. A result of -2 means the panel cannot move further, so
				// the gesture is handed to the enclosing page scroll as a fling instead.
				int d = flipperView.onDragStart(direction, -1);
				if (d >= 0) {
					mDraggedFlipper = flipperView;
					return true;
				} else if (d == -2 && tnScrollPanel.tnScrollPage != null) {
					// Speed 21 is just above the threshold of 20 in handleFlingTouchNode, so this
					// forwarded fling is never dropped by the speed check.
					handleFlingTouchNode(tnScrollPanel.tnScrollPage, direction, 21);
				}
			}
			return false;
		}

		// Open/close and panel scrolls are handled above this check, so they still work while a
		// modal dialog is open; page drags, page scrolls and zooms are blocked.
		if (mMagDialogs.areModalDialogsOpened()) {
			return false;
		}

		if (node instanceof TouchNodeDragPage) {
			TouchNodeDragPage tnDragPage = (TouchNodeDragPage)node;
			if (mNormalPageContainer.onDragStart(tnDragPage, direction)) {
				return true;
			}
			if (tnDragPage.tnScrollPage == null) {
				return false;
			}
			// If the page container refuses the drag, it falls through to the linked scroll-page
			// node, which the next block handles as a page turn.
			node = tnDragPage.tnScrollPage;
		}

		if (node instanceof TouchNodeScrollPage) {
			// Only one page scroller may run at a time; it stays set after onDragEnd, so a new
			// page drag is refused until the scroller is cleared.
			if (mPageScroller != null) {
				return false;
			}

			if (mPageStack.getCurrentPage().hasOpenedUnderPopPages()) {
				return false;
			}

			if (mEpubBook != null && mEpubBook.isContextMenuOpened())
				return false;

			// Paging animation 7 selects the spring style for the scroller.
			boolean spring = mNormalPageContainer.getPage().getPagingAnimation() == 7;
			OpenPageBody body = null;
			int d = 0;

			// Direction 0 pulls in the right sibling and passes 2 to the scroller; direction 1
			// pulls in the left sibling and passes 0. Any other direction leaves body null and the
			// drag is refused.
			if (direction == 0) { // move to right page
				body = mNormalPageContainer.getSiblingPages().getRightPage();
				d = 2;
			} else if (direction == 1) { // move to left page
				body = mNormalPageContainer.getSiblingPages().getLeftPage();
				d = 0;
			}

			if (body != null && !body.disablePaging) {
				// The page must already be precreated; if it is not, the drag is refused rather
				// than started with nothing to show.
				PrecreatedPage page = findPrecreatedPage(body, true);
				if (page != null) {
					// Dialogs are closed before the scroller starts so they do not stay over the
					// page that is sliding in.
					closeDialogs(true);
					mPageScroller = new PageScroller(page, d, spring);
					mPageScroller.onDragStart();
					return true;
				}
			}
			return false;
		}

		if (node instanceof TouchNodeZoomPanel) {
			return mNormalPageContainer.onDragStart((TouchNodeZoomPanel)node);
		}
		return false;
	}

	public void onDrag(int dx, int dy) {
		// The interstitial dialog gets first claim on every drag event. After that the order is
		// page scroller, then dragged flipper, then dialogs, then the page, matching the owner
		// chosen in onDragStart.
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.onDrag(dx, dy)) {
			return;
		}
		if (mPageScroller != null) {
			mPageScroller.onDrag(dx);
		} else if (mDraggedFlipper != null) {
			mDraggedFlipper.onDrag(dx, dy);
		} else if (!mMagDialogs.onDrag(dx, dy)) {
			mNormalPageContainer.onDrag(dx, dy);
		}
	}

	public void onDragEnd(float vx, float vy) {
		if (mInterstitialPageDialog != null && mInterstitialPageDialog.onDragEnd()) {
			return;
		}
		if (mPageScroller != null) {
			mPageScroller.onDragEnd(vx, vy);
		} else if (mDraggedFlipper != null){
			mDraggedFlipper.onDragEnd();
			// The flipper is released here, while the page scroller is left set for the scroller
			// itself to finish.
			mDraggedFlipper = null;
		} else if (!mMagDialogs.onDragEnd()) {
			mNormalPageContainer.onDragEnd();
		}
	}

	private void handleShareNode(TouchNodeShare node) {
		String article = node.article;
		// Article fallback order: the node's own article, then the current page's article, then
		// the template's default article.
		if (article == null) {
			article = mPageStack.getCurrentPage().article;
			if (article == null) {
				article = mPageStack.getCurrentPage().page.templateModel.defArticleId;
			}
		}

		String collection = mPageStack.getCurrentPage().collection;
		if (collection == null) {
			collection = mPageStack.getCurrentPage().page.templateModel.defCollection;
		}

		String url = mModel.publishGetURL(article);
		String subject = null;
		String text = url;
		String to = null;
		boolean formatToHtml = true;
		boolean screenshot = false;
		// share target type: 0 e-mail, 1 Facebook, 2 Twitter, 3 WhatsApp, 5 Instagram, 6 gallery
		int type = 4;
		int defaultPicTagId = 5;
		switch(node.command) {
			case SHARE:
				text = mModel.templateModel.shareMsg;
				// With no configured share message, only the URL is shared; otherwise the URL is
				// appended on a new line, e.g. "Read this" becomes "Read this\n<url>".
				if (TextUtils.isEmpty(text)) {
					text = url;
					break;
				}
				if (!TextUtils.isEmpty(url)) {
					text += "\n" + url;
				}
				break;
			case SHARE_APP:
				String shareMsgApp = mModel.templateModel.shareMsgApp;
				if (!TextUtils.isEmpty(shareMsgApp)) {
					text = shareMsgApp;
				}
				subject = mModel.templateModel.publisherUrl;
				break;
			case SHARE_SCREENSHOT:
				text = null;
				screenshot = true;
				break;
			case SHARE_LAST_URL:
				text = ContainerUtils.getWebUrl(mNormalPageContainer);
				break;
			case SEND_EMAIL:
				text = mModel.templateModel.emailMsg;
				subject = mModel.templateModel.emailSubject;
				type = 0;
				break;
			case SHARE_APP_EMAIL:
				subject = mModel.templateModel.emailSubjectApp;
				text = mModel.templateModel.emailMsgApp;
				type = 0;
				break;
			case SHARE_SCREENSHOT_EMAIL:
				text = null;
				screenshot = true;
				type = 0;
				break;
			case SEND_SUPPORT_EMAIL:
				text = mModel.templateModel.supportMessage;
				subject = mModel.templateModel.supportSubject;
				type = 0;
				to = mModel.templateModel.supportEmail;
				break;
			case FACEBOOK:
				text = mModel.templateModel.facebookMsg;
				subject = url;
				type = 1;
				break;
			case SHARE_APP_FACEBOOK:
				text = mModel.templateModel.facebookMsgApp;
				subject = mModel.templateModel.publisherUrl;
				type = 1;
				break;
			case SHARE_SCREENSHOT_FACEBOOK:
				text = null;
				screenshot = true;
				type = 1;
				break;
			case TWITTER:
				text = mModel.templateModel.twitterMsg;
				subject = url;
				type = 2;
				break;
			case SHARE_APP_TWITTER:
				text = mModel.templateModel.twitterMsgApp;
				subject = mModel.templateModel.publisherUrl;
				type = 2;
				break;
			case SHARE_SCREENSHOT_TWITTER:
				text = null;
				screenshot = true;
				type = 2;
				break;
			case SHARE_SCREENSHOT_INSTAGRAM:
				text = null;
				screenshot = true;
				type = 5;
				break;
			case SHARE_SCREENSHOT_GALLERY:
				text = null;
				screenshot = true;
				type = 6;
				break;
			case WHATSAPP:
				text = mModel.templateModel.whatsAppMsg;
				type = 3;
				break;
			case SHARE_APP_WHATSAPP:
				text = mModel.templateModel.whatsAppMsgApp;
				subject = mModel.templateModel.publisherUrl;
				type = 3;
				break;
			default:
				text = null;
				type = -1;
				break;
		}

		final ShareTask task = ShareTask.create(mContext, type	);
		if (task != null) {
			if (task.checkApplication()) {
				// Screenshot source priority: a panel when panelId > 0, otherwise a picture of the
				// node's article. If neither gives a bitmap, nothing is shared and no message is
				// shown.
				if (screenshot) {
					String msg = mModel.formatStringWithFields(node.screenshotMsg, article, collection, false);
					Bitmap bitmap = null;
					if (node.panelId > 0) {
						SimplePanelContainerView panelView = ContainerUtils.findPanel(getContainer(), node.panelId);
						if (panelView != null) {
							bitmap = panelView.takeScreenshot();
						}
					} else if (node.article != null) {
						Data data = mModel.getData(node.article);
						if (data != null) {
							// Tag 5 is the picture tag used unless the node names a positive
							// tagId.
							if (node.tagId > 0) {
								defaultPicTagId = node.tagId;
							}
							String token = data.getTagValue(defaultPicTagId);
							Picture pic = Picture.create(token);
							if (pic != null) {
								// The large cached picture is preferred, with the small one as a
								// fallback; nothing is downloaded here.
								BitmapLoader loader = mManager.findLargePicture(pic.hash);
								if (loader == null) {
									loader = mManager.findSmallPicture(pic.hash);
								}
								if (loader != null) {
									bitmap = BitmapFactory.decodeFile(loader.getFile().getPath());
								}
							}
						}
					}
					if (bitmap != null) {
						// Saving to the gallery asks for confirmation first. It saves with the raw
						// screenshotMsg, while the other targets use the field-formatted msg.
						if (type == 6) {
							final Bitmap finalBitmap = bitmap;
							openConfirmMessageBox(AppMessage.SCREENSHOT_WILL_SAVE, null, new Runnable() {
								@Override
								public void run() {
									if (task.shareScreenshot(finalBitmap, node.screenshotMsg)) {
										openMessageBox(AppMessage.SCREENSHOT_SAVED, null);
									}
								}
							});
						} else {
							task.shareScreenshot(bitmap, msg);
						}
					}
				} else {
					task.shareMessage(
							mModel.formatStringWithFields(text, article, collection, type == 0 && formatToHtml),
							mModel.formatStringWithFields(subject, article, collection, false),
							mModel.formatStringWithFields(to, article, collection, false)
					);
				}
				return;
			}

			// The target application is unavailable, so the task's explanatory message is shown if
			// it has one.
			AppMessage message = task.getAppMessage();
			if (message != null) {
				openMessageBox(message, null);
			}
		}
	}

	private void handlePickNode(TouchNodePick node) {
		// The node is kept so the picker dialogs can forward a click for it after a value is set,
		// and then clear it.
		mPickedNode = node;
		boolean photoMedia = false;

		switch (node.type) {
			case 0:
				String uriStr = node.field.getString();
				if (uriStr != null) {
					// For an http photo, media is picked only if the large picture is not cached.
					// A cached picture, or a non-empty local value, leads to the confirmation for
					// clearing the field instead.
					if (uriStr.startsWith("http")) {
						String token = Picture.createUrlToken(uriStr);
						Picture pic = Picture.create(token);
						BitmapLoader loader = mManager.findLargePicture(pic.hash);
						if (loader == null) {
							photoMedia = true;
						}
					} else {
						photoMedia = StringUtils.isEmpty(uriStr);
					}
				} else {
					photoMedia = StringUtils.isEmpty(uriStr);
				}
				if (photoMedia) {
					mManager.takeMediaFromStorage(true);
				} else {
					openConfirmMessageBox(AppMessage.PHOTO_CLEAR, null, new Runnable() {
						@Override
						public void run() {
							node.field.clear();
							refreshAll();
						}
					});
				}
				break;
			case 1:
				mManager.takeMediaFromStorage(false);
				break;
			case 3:
				mManager.takePlace();
				break;
			case 4:
				// Type 4 assumes the node's field is a FieldPicker.
				FieldPicker picker = (FieldPicker)node.field;
				if (picker.pickerType == FieldPickerType.DATE) {
					showDatePickerDialog(picker);
				} else {
					showExpirationPickerDialog(picker);
				}
				break;
			default:
				break;
		}
	}

	public void showDatePickerDialog(FieldPicker picker) {
		BirthdayPickerDialog dialog = new BirthdayPickerDialog(mContext, new BirthdayPickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(int year, int monthOfYear, int dayOfMonth) {
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, monthOfYear);
				// Only the date fields are replaced, so the stored millisecond value keeps the
				// current time of day. monthOfYear is passed to Calendar.MONTH unchanged.
				calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
				String value = String.valueOf(calendar.getTimeInMillis());
				picker.setValue(value);
				updateFields(picker);
				if (mPickedNode != null) {
					ExternalManagers.onClick(mPickedNode);
					mPickedNode = null;
				}
			}
		}, picker.getDate());
		showAppDialog(dialog);
	}

	public void showExpirationPickerDialog(FieldPicker picker) {
		ExpirationPickerDialog dialog = new ExpirationPickerDialog(mContext, picker.getExpiration(), new ExpirationPickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(int year, int monthOfYear) {
				picker.setExpiration(year, monthOfYear);
				updateFields(picker);
				if (mPickedNode != null) {
					ExternalManagers.onClick(mPickedNode);
					mPickedNode = null;
				}
			}
		});
		showAppDialog(dialog);
	}

	private void handleBrowserCommand(Command command) {
		ViewWeb web = ContainerUtils.findWebView(mNormalPageContainer);
		MyWebView myWeb = null;
		if (web != null) {
			myWeb = web.getWeb();
		}
		switch(command) {
			case BROWSER_NEXT:
				if (myWeb != null) {
					myWeb.goForward();
				}
				break;
			case BROWSER_PREV:
				if (myWeb != null) {
					myWeb.goBack();
				}
				break;
			case BROWSER_REFRESH:
				if (myWeb != null) {
					myWeb.reload();
				}
				break;
			case BROWSER_PAGE_BACK:
				// Page-back first walks web history and leaves the page only when the web view has
				// no history or is absent.
				if (myWeb != null && myWeb.canGoBack()) {
					myWeb.goBack();
				} else {
					backPage();
				}
				break;
			default:
				break;
		}

	}

	private void addToCart(TouchNodeAddToCart node) {
		Cart cart = Cart.getInstance();
		Data.SkuResponse response = node.data.getSku();
		if (response.errorMessage == null) {
			// The target page is opened before the product is added, and the quantity is read from
			// the shared ADD_QUANTITY field, which must hold an Integer.
			openPage(OpenPageBody.newBuilder(node.pageId).build());
			int quantity = (Integer)FieldManager.getInstance()
					.getCommonField(FieldName.ADD_QUANTITY).getValue();
			cart.addProduct(node.data, response.summary, response.value, quantity);
			refreshAll();
			openMessageBox(AppMessage.CART_ADDED, null);
		} else {
			openMessageBox(response.errorMessage, response.errorExtra);
		}
	}

	public void handleCommandsSequence(String commands, String article) {
		// Commands run in order, separated by ';'. Empty pieces and pieces that do not parse are
		// skipped by handleCommandUrl.
		String[] array = commands.split(";");
		for(String command : array) {
			handleCommandUrl(command, article);
		}
	}

	public void handleCommandUrl(String cmd, String article) {
		final CmdData cmdData = CmdData.create(cmd, article);
		if (cmdData == null || cmdData.command == null) {
			return;
		}
		cmdData.convert(mModel, mPageStack.getCurrentPage().article);
		if (cmdData.plugIn != null && cmdData.command == Command.PLUGIN) {
			TouchNode node =
					new TouchNodePlugin(new Rect(), 1, 0, cmdData.plugIn, null, cmdData.articleId, cmdData.link);
			handleTouchNode(node);
		} else if (cmdData.article != null && cmdData.articleId == null) {
			mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
			mModel.downloadArticle(cmdData.article, new CompleteListener() {
				@Override
				public void complete() {
					mManager.closeWaitingDialog();
					String id = mModel.getArticleIdByBaseId(cmdData.article);
					if (id != null)  {
						TouchNode newNode = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link,
								id, cmdData.pageNumber, mModel);
						if (newNode != null) {
							handleTouchNode(newNode);
						}
					}
				}
			});
		} else {
			TouchNode newNode = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link,
					cmdData.articleId, cmdData.pageNumber, mModel);
			if (newNode != null) {
				handleTouchNode(newNode);
			}
		}
	}

	public void handleFlingTouchNode(TouchNode node, int direction, int speed) {
		// Flings slower than 20 are ignored.
		if (speed < 20) {
			return;
		}
		if (node instanceof TouchNodeScrollPage) {
			scrollPage(direction);
		} else if(node instanceof TouchNodeOpenClose) {
			TouchNodeOpenClose nodeOpenClose = (TouchNodeOpenClose)node;
			// Only a fling in the node's configured direction closes the page, and only for what
			// == 0 with action == 1.
			if (nodeOpenClose.what == 0 &&
				nodeOpenClose.action == 1 && nodeOpenClose.fling == direction) {
				closePageById(nodeOpenClose.id);
			}
		}
	}

	private void scrollPage(int direction) {
		OpenPageBody body = null;
		String collection = null;
		int fling = -1;
		if (direction == 0) {
			body = mNormalPageContainer.getSiblingPages().getRightPage();
			collection = mNormalPageContainer.getSiblingPages().getRightCollectionToLoad();
			// The fling flag depends on reading order. Moving right sets it to 1 in left-to-right
			// books, and moving left sets it to 1 otherwise.
			fling = mModel.templateModel.isLeftToRight ? 1 : 0;
		} else if(direction == 1) {
			body = mNormalPageContainer.getSiblingPages().getLeftPage();
			collection = mNormalPageContainer.getSiblingPages().getLeftCollectionToLoad();
			fling = !mModel.templateModel.isLeftToRight ? 1 : 0;
		}
		// A collection still to load takes priority over an existing sibling page. Once more
		// articles are fetched, the scroll is retried in the same direction.
		if (collection != null) {
			mManager.showWaitingDialog(TaskRunMode.DIM);
			final int scrollDirection = fling;
			((ExternalCollectionsManager)ExternalManagers.get(3)).loadMoreArticles(collection, fling == 1, new FetchListener() {
				@Override
				public void onFetchFinished(FetchResult result) {
					mManager.closeWaitingDialog();
					scrollToSiblingPage(scrollDirection, 15);
				}
			});
		} else if (body != null) {
			// Pages with paging disabled, and siblings meant to be reached only by dragging, are
			// not opened by a fling.
			if (body.disablePaging || mNormalPageContainer.getSiblingPages().scrollByDrag) {
				return;
			}
			openPage(body);
		}
	}

	public void handleTouchNode(TouchNode node) {
		handleTouchNode(node, this, this);
	}


	public void handleTouchNode(TouchNode node, View view, ViewGroup container) {
		handleTouchNode(node, mEnv.touchPoint, mEnv.touchArea, view, container);
	}

}
