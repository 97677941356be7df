/*
 * Hosts one main page view and a layer of pop page views as children, and keeps their visibility,
 * z-order, activity and drag offsets in step with the pop stacks held by the main stack item. Pop
 * pages are opened and closed through the stack: an open or close request updates the stack items,
 * then processPopPage finds or builds the matching view and animates it. Drags on an edge page
 * move the main page and the top/bottom drag pops together by the same offset. A quarter click
 * detector, built only when needed, toggles edge pop pages on taps near the screen border. Dialogs
 * and visible modals deactivate the views beneath them.
 */
package com.cybetec.ui;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.cybetec.BuildFlavor;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.ClickDetector;
import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeQuarter;
import com.cybetec.calc.node.touch.TouchNodeZoomPanel;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.model.template.page.Page;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.ZoomContainerView;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NormalPageContainer extends SimplePageContainer
{
	/**
	 * Views of modal pop pages (floating 1). updatePagesActivity uses this list to keep only these
	 * views active while any of them is visible.
	 */
	private List<BasePageContainerView> mModals = new ArrayList<>();
	/**
	 * Pop views of type 3 or 4 that are moved by the same offset as the main page during drags and
	 * slide animations. This list is filled only in the constructor.
	 */
	private List<BasePageContainerView> mDragPopPages = new ArrayList<>();
	/**
	 * Set only while a page drag is running: from a successful onDragStart until onDragEnd clears
	 * it. It takes priority over mDraggedZoom in onDrag and onDragEnd.
	 */
	private DraggedItem mDraggedPage;
	/**
	 * Zoom view being dragged. It is set by the panel onDragStart and cleared in onDragEnd.
	 */
	private ZoomContainerView mDraggedZoom;
	/**
	 * Pop views whose node was visible at the last rebuild. Only the constructor and
	 * removeInvisiblePopPages update this list.
	 */
	private List<BasePageContainerView> mVisiblePopPages = new ArrayList<>();
	
	/**
	 * True while a dialog reported through onDialog is open. While it is set, every page is
	 * inactive and the quarter detector ignores touches.
	 */
	private boolean mIsDialogOpened;
	
	/**
	 * Both quarter fields stay null unless addQuarterClickListener ran. The touch handlers test
	 * the detector for null before using either field.
	 */
	private UINodeContainer mQuarterNodeContainer;
	private ClickDetector mQuarterClickDetector;
	
	public NormalPageContainer(Context context, MagPageViewContainer magPageContainer,
		CalcPage calcPage)
	{
		super(context, magPageContainer, calcPage);
		
		// The main view must exist before the pop loop, because the drag offsets and addView below
		// act on it.
		mPageView = new BasePageContainerView(mContext, this, calcPage.main.container,
				calcPage.main.page);
		
		// A LinkedHashMap keeps the non-floating pops in their calculated order, so addView below
		// stacks them in that order.
		Map<StackItem, BasePageContainerView> popMap = new LinkedHashMap<StackItem, BasePageContainerView>();
		Map<StackItem, BasePageContainerView> floatingPopMap = new HashMap<StackItem, BasePageContainerView>();
		
		for (PageUITree pt : calcPage.pops)
		{
			BasePageContainerView containerView = new BasePageContainerView(mContext,
					this, pt.container, pt.page);
			
			// Under pages (floating 3) are collected apart. They are added before the main view,
			// which places them beneath it in the child order.
			if (pt.page.m.floating == 3)
			{
				floatingPopMap.put(pt.stackItem, containerView);
			}
			else
			{
				popMap.put(pt.stackItem, containerView);
				
				if (pt.page.m.floating == 1)
				{
					mModals.add(containerView);
				}
				
				if (pt.page.m.type == 3
					|| pt.page.m.type == 4)
				{
					mDragPopPages.add(containerView);
				}
			}
			
			if (pt.stackItem.visible)
			{
				mVisiblePopPages.add(containerView);
			}
			else
			{
				// Both the node flag and the Android visibility are cleared. Activity checks and
				// drag logic read the node flag, and drawing reads the view visibility.
				containerView.getNode().visible = false;
				containerView.setVisibility(View.INVISIBLE);
			}
		}
		
		for (BasePageContainerView containerView : floatingPopMap.values())
		{
			addView(containerView);
		}
		
		// A non-zero start offset restores a drag position. The same offset goes to the main view
		// and to every drag pop so they stay aligned.
		if (calcPage.startDragX != 0)
		{
			mPageView.dragToX(calcPage.startDragX);
			
			for (BasePageContainerView containerView : mDragPopPages)
			{
				containerView.dragToX(calcPage.startDragX);
			}
		}
		
		if (calcPage.startDragY != 0)
		{
			mPageView.dragToY(calcPage.startDragY);
			
			for (BasePageContainerView containerView : mDragPopPages)
			{
				containerView.dragToY(calcPage.startDragY);
			}
		}
		
		addView(mPageView);
		
		for (BasePageContainerView popView : popMap.values())
		{
			addView(popView);
		}
		
		// mPopPageViews is keyed by stack item and is the lookup used by every later open, close
		// and drag step.
		mPopPageViews.putAll(floatingPopMap);
		mPopPageViews.putAll(popMap);
		
		// Sets initial activity now that mModals and the visibility flags are filled.
		updatePagesActivity();
		
		//pop pages opened by touching a screen edge need the quarter click listener
		for (int popPageId : getPage().m.getPopPages(mEnv.orientation))
		{
			Page popPage = mModel.findPageById(popPageId, mEnv.group, mEnv.orientation);
			
			// Only a pop page with popMethod 1 needs the edge tap zones. The first one found is
			// enough, so the loop stops there.
			boolean found = (popPage != null) && (popPage.m.popMethod == 1);
			
			if (found)
			{
				addQuarterClickListener();
				break;
			}
		}
	}

	@Override
	public void delete()
	{
		// On the SPORT_1 flavor, a Sport1 web page found in this container is hidden through
		// JavaScript before the base class deletes the views.
		if (BuildFlavor.SPORT_1.isCurrent())
		{	
			ViewWeb webView = ContainerUtils.findWebView(this);
		
			if ((webView != null) && webView.isSport1Page())
			{
				((Sport1WebView)webView.getWeb()).jsHide();
			}
		}
		
		super.delete();
	}
	
	public List<BasePageContainerView> getVisiblePopPages()
	{
		return mVisiblePopPages;
	}
	
	/**
	 * Rebuilds the visible list from each view's node flag. Hidden views are removed from the
	 * layout but stay in mPopPageViews, so they can still be found by stack item.
	 */
	public void removeInvisiblePopPages()
	{
		mVisiblePopPages.clear();
		
		for (BasePageContainerView containerView : mPopPageViews.values())
		{
			if (containerView.getNode().visible)
			{
				mVisiblePopPages.add(containerView);
			}
			else
			{
				removeView(containerView);
			}
		}
	}
	
	/**
	 * Only views in mModals count. Cover and under pages never block activity here.
	 */
	private boolean areThereVisibleModals()
	{
		for (BasePageContainerView containerView : mModals)
		{
			if (containerView.getNode().visible)
			{
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void recreate(TaskRunMode runMode)
	{
		// Pop pages are recalculated first, then the base class refreshes the main page.
		recreatePopPages();
		super.recreate(runMode);
	}
	
	public void recreatePopPages()
	{
		for (Map.Entry<StackItem, BasePageContainerView> entry : mPopPageViews.entrySet())
		{
			recreatePopPage(entry.getKey(), entry.getValue());
		}
	}
	
	public void recreateMainPage()
	{
		recreateMainPage(TaskRunMode.BG);
	}
	
	public void recreateMainPage(TaskRunMode runMode)
	{
		LogSystem.d("Refresh main page");
		recreateMainPage(runMode, false);
	}
	
	/**
	 * The panel id is searched in each pop page's model, and only the first pop that contains it
	 * is rebuilt. When no pop contains it, the panel is assumed to be on the main page, which is
	 * rebuilt instead.
	 */
	public void recreatePanel(int id, TaskRunMode runMode)
	{
		for (Map.Entry<StackItem, BasePageContainerView> entry : mPopPageViews.entrySet())
		{
			Page pageModel = mModel.findPageById(
				entry.getKey().pageId, mEnv.group, mEnv.orientation);
			
			if (pageModel.getPanelById(id) != null)
			{
				recreatePopPage(entry.getKey(), entry.getValue());
				return;
			}
		}
		
		recreateMainPage(runMode);
	}
	
	/**
	 * Recalculates one pop page on a background thread and swaps the result into the existing
	 * view. The new content is read from main of the CalcPage after recalcPopPage. Both callbacks
	 * return early when the container was deleted while the work ran.
	 */
	private void recreatePopPage(final StackItem stackItem, final BasePageContainerView containerView)
	{
		CalcPage calcPage = new CalcPage(mMainStackItem);
		calcPage.setRefresh(true);
		
		final CalcPage finalCalcPage = calcPage;
		
		Runnable calcRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				finalCalcPage.recalcPopPage(stackItem, containerView.getPage());
			}
		};
		
		BackgroundThread backgroundThread = new BackgroundThread(calcRunnable,
			new CompleteListener()
		{
			@Override
			public void complete()
			{	
				if (NormalPageContainer.this.mIsDeleted)
				{
					return;
				}
				
				//load the pictures collected while calculating the page
				mManager.loadPictures(finalCalcPage.resultData.getPicturesList());
				
				containerView.updateChildView(finalCalcPage.main.container,
						finalCalcPage.main.page, new CompleteListener()
				{
					@Override
					public void complete()
					{
						if (NormalPageContainer.this.mIsDeleted)
						{
							return;
						}
						
						//send on focus event
						ContainerUtils.onFocusObtained(containerView, true, false);
					}
				});
			}
		});
		
		backgroundThread.start(true);
	}
	
	/**
	 * Accepts a drag only when the touched page is the top item of its type's pop stack. A visible
	 * page may be dragged closed. A hidden page may be dragged open only if it allows slideToOpen,
	 * is listed as a pop page of the main page, and no other visible pop is an under page or has
	 * the same type. Returns true when the drag was started.
	 */
	public boolean onDragStart(TouchNodeDragPage touchNode, int side)
	{
		// A drag started while a drag animation of the main page runs would fight that animation,
		// so it is refused.
		if (mPageView.isTherePageDragAnim())
		{
			return false;
		}
		
		StackItem moveStackItem = null;
		
		List<StackItem> stackItems = mMainStackItem.getPopStack(touchNode.pageType, false);
		
		if (stackItems != null)
		{
			int size = stackItems.size();
			
			if (size > 0)
			{
				StackItem stackItem = stackItems.get(size - 1);
				
				if (stackItem.pageId == touchNode.pageId)
				{
					moveStackItem = stackItem;
				}
			}
		}
		
		if (moveStackItem == null)
		{
			return false;
		}
		
		BasePageContainerView pageView = mPopPageViews.get(moveStackItem);
		
		if ((pageView == null) || (pageView.getPage().m.popMethod == 3))
		{
			return false;
		}
		
		// youCanOpen is true when the page is already visible, so the drag will close it. When it
		// is false, the drag will reveal the page.
		boolean youCanOpen = pageView.getNode().visible;
		
		if (!youCanOpen)
		{
			if (!pageView.getPage().m.slideToOpen)
			{
				return false;
			}
			
			List<Integer> popIds = mPageView.getPage().m.getPopPages(
					Environment.getInstance().orientation);
			boolean contains = popIds.contains(pageView.getPage().m.id);
			
			if (!contains)
			{
				return false;
			}
			
			for (BasePageContainerView cv : mPopPageViews.values())
			{
				if ((cv.getPage().m.id != touchNode.pageId) && cv.getNode().visible)
				{
					if ((cv.getPage().m.floating == 3)
						|| (cv.getPage().m.type == pageView.getPage().m.type))
					{
						return false;
					}
				}
			}
		}
		
		// The allowed side depends on the type and on the current state. For example, a hidden
		// type 5 page starts only with side 1, and a visible one only with side 0. Types 3/4 and
		// 5/6 use opposite pairs. Other types skip this check.
		switch (pageView.getPage().m.type)
		{
			case 3:
				if (youCanOpen && (side != 2))
				{
					return false;
				}
				
				if (!youCanOpen && (side != 3))
				{
					return false;
				}
				break;
			case 4:
				if (youCanOpen && (side != 3))
				{
					return false;
				}
				
				if (!youCanOpen && (side != 2))
				{
					return false;
				}
				break;
			case 5:
				if (youCanOpen && (side != 0))
				{
					return false;
				}
				
				if (!youCanOpen && (side != 1))
				{
					return false;
				}
				break;
			case 6:
				if (youCanOpen && (side != 1))
				{
					return false;
				}
				
				if (!youCanOpen && (side != 0))
				{
					return false;
				}
				break;
		}
		
		mDraggedPage = new DraggedItem(pageView, moveStackItem);
		
		// A hidden page is made visible and its images loaded, so it can be seen while it slides
		// in under the moving main page.
		if (!mDraggedPage.stackItem.visible)
		{
			mDraggedPage.view.setVisibility(View.VISIBLE);
			mDraggedPage.view.loadDataImages();
		}
		
		mPageView.onDragStart();
		
		for (BasePageContainerView containerView : mDragPopPages)
		{
			containerView.onDragStart();
		}
		
		return true;
	}
	
	public boolean onDragStart(TouchNodeZoomPanel panel)
	{
		ZoomContainerView zoomView = ContainerUtils.findZoom(this, panel.uiNode);
		
		if ((zoomView != null) && zoomView.onDragStart())
		{
			mDraggedZoom = zoomView;
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Each delta is subtracted from the current main offset and clamped by dragInfo.checkValue.
	 * Example: dragX 100 and dx 30 give a candidate of 70 before clamping. The redraw is skipped
	 * when clamping leaves the offset unchanged.
	 */
	public void onDrag(int dx, int dy)
	{
		if (mDraggedPage != null)
		{
			if (mDraggedPage.dragInfo.vertical())
			{
				int dragY = mPageView.getDragY();
				int newDragY = mDraggedPage.dragInfo.checkValue(dragY - dy);
				
				if (newDragY != mPageView.getDragY())
				{
					mPageView.dragToY(newDragY);
					
					for (BasePageContainerView containerView : mDragPopPages)
					{
						containerView.dragToY(newDragY);
					}
					
					invalidate();
				}
			}
			else
			{
				int dragX = mPageView.getDragX();
				int newDragX = mDraggedPage.dragInfo.checkValue(dragX - dx);
				
				if (newDragX != mPageView.getDragX())
				{
					mPageView.dragToX(newDragX);
					
					for (BasePageContainerView containerView : mDragPopPages)
					{
						containerView.dragToX(newDragX);
					}
					
					invalidate();
				}
			}
		}
		else if (mDraggedZoom != null)
		{
			mDraggedZoom.onDrag(dx, dy);
		}
	}
	
	/**
	 * The main view decides from the final offset whether the dragged page ends closed. When it
	 * closes, the view is hidden only after the main page's settle animation completes. The stack
	 * item and node flags are updated at once in both cases.
	 */
	public void onDragEnd()
	{
		if (mDraggedPage != null)
		{
			final View draggedView = mDraggedPage.view;
			
			CompleteListener completeListener = new CompleteListener()
			{	
				@Override
				public void complete()
				{
					draggedView.setVisibility(View.INVISIBLE);
				}
			};
			
			boolean youCanClose = mPageView.isVisibleOnDragEnd(mDraggedPage.dragInfo);
			int speed = mPageView.getPage().getAnimationSpeed();
			
			mPageView.onDragEnd(mDraggedPage.dragInfo, youCanClose, speed, youCanClose ? completeListener : null);
			
			for (BasePageContainerView containerView : mDragPopPages)
			{
				containerView.onDragEnd(mDraggedPage.dragInfo, youCanClose, speed, null);
			}
			
			if (youCanClose)
			{
				mDraggedPage.view.getNode().visible = false;
				mDraggedPage.stackItem.visible = false;
				
				onPopPageDisappeared(mDraggedPage.stackItem);
			}
			else
			{
				mDraggedPage.view.getNode().visible = true;
				mDraggedPage.stackItem.visible = true;
				
				onPopPageAppeared(mDraggedPage.stackItem);
			}
			
			invalidate();
			// Cleared before updatePagesActivity, so later drags start fresh.
			mDraggedPage = null;
			updatePagesActivity();
		}
		else if (mDraggedZoom != null)
		{
			mDraggedZoom.onDragEnd();
			mDraggedZoom = null;
		}
	}
	
	/**
	 * Builds a stack item for the page and searches the type's stack for an equal item. If that
	 * item is already the top, it is only made visible again, or nothing opens when it is already
	 * shown. Otherwise the equal item and every item above it are dropped and the new item is
	 * pushed. Example: stack [A,B,C] with the new item equal to B removes B and C, hides C, and
	 * ends as [A,new].
	 */
	public void openPopPage(final OpenPageBody openPageBody)
	{
		List<StackItem> stackItems = mMainStackItem.getPopStack(openPageBody.page.m.type, true);
		StackItem newStackItem = new StackItem(openPageBody.page);
		newStackItem.article = openPageBody.updateArticle ? openPageBody.baseArticle : mMainStackItem.article;
		newStackItem.collection = openPageBody.updateCollection ? openPageBody.baseCollection : mMainStackItem.collection;
		
		StackItem hiddenTopItem = null;
		StackItem samePopPageItem = null;
		StackItem topPopPageItem = null;
		
		List<StackItem> similarStackItems = null;
		
		for (int i = 0, size = stackItems.size(); i < size; ++i)
		{
			StackItem si = stackItems.get(i);
			
			// Each match restarts the collected list, so the last equal item and all items after
			// it are collected.
			if (si.equals(newStackItem))
			{
				similarStackItems = new ArrayList<StackItem>();
				samePopPageItem = si;
			}
			
			if (similarStackItems != null)
			{
				similarStackItems.add(si);
			}
			
			if (i == size - 1)
			{
				topPopPageItem = si;
			}
		}
		
		if ((samePopPageItem != null) && (samePopPageItem == topPopPageItem))
		{
			if (!samePopPageItem.visible)
			{
				samePopPageItem.visible = true;
				
				newStackItem = samePopPageItem;
			}
			else
			{
				newStackItem = null;
			}
		}
		else
		{
			if (similarStackItems != null)
			{
				stackItems.removeAll(similarStackItems);
			}
			
			//a modal opened over a non-floating top item keeps that item visible
			if ((topPopPageItem != null) && topPopPageItem.visible
				&& ((topPopPageItem.page.m.floating != 0)
					|| (newStackItem.page.m.floating != 1)))
			{
				// The hidden top is passed to processPopPage as the item to close. This holds even
				// when removeAll above has already dropped it from the stack.
				topPopPageItem.visible = false;
				hiddenTopItem = topPopPageItem;
			}
			
			newStackItem.visible = true;
			stackItems.add(newStackItem);
		}
		
		if (newStackItem != null)
		{
			onPopPageAppeared(newStackItem);
			
			newStackItem.fromUser = true;
			newStackItem.isInterstitial = openPageBody.isInterstitial;
		}
		
		// processPopPage is called even when newStackItem is null. It returns early when there is
		// neither an item to open nor a view to close.
		processPopPage(newStackItem, hiddenTopItem);
	}
	
	/**
	 * Checks only the top item of each type's stack. The first visible top with the id is closed,
	 * and true is returned.
	 */
	public boolean closePopPageById(int pageId, boolean showUnder)
	{
		for (int i = 0; i < MainPageStackItem.TYPES.length; ++i)
		{
			List<StackItem> stackItems = mMainStackItem.getPopStack(MainPageStackItem.TYPES[i], false);
			
			if (stackItems != null)
			{
				int size = stackItems.size();
				
				if (size > 0)
				{
					StackItem stackItem = stackItems.get(size - 1);
					
					if (stackItem.visible && (stackItem.pageId == pageId))
					{
						closePopPage(stackItems, stackItem, showUnder);
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public boolean closePopPageByType(int type, boolean showUnder)
	{
		List<StackItem> stackItems = mMainStackItem.getPopStack(type, false);
		
		if (stackItems != null)
		{
			int size = stackItems.size();
			
			if (size > 0)
			{
				StackItem stackItem = stackItems.get(size - 1);
			
				if (stackItem.visible)
				{
					closePopPage(stackItems, stackItem, showUnder);
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * With showUnder and at least two items, the top is removed and the item below is revealed if
	 * it was hidden. Otherwise the item is hidden, and it is removed only when it is not
	 * slideToOpen. Keeping a slideToOpen page as the stack top lets onDragStart find it and drag
	 * it open again.
	 */
	private void closePopPage(List<StackItem> stackItems, StackItem closeStackItem, boolean showUnder)
	{
		int size = stackItems.size();
		
		if ((size > 1) && showUnder)
		{
			StackItem underStackItem = stackItems.get(size - 2);
			closeStackItem.visible = false;
			stackItems.remove(closeStackItem);
			
			if (!underStackItem.visible)
			{
				underStackItem.visible = true;
				
				onPopPageAppeared(underStackItem);
				processPopPage(underStackItem, closeStackItem);
			}
			else
			{
				processPopPage(null, closeStackItem);
			}
		}
		else
		{
			closeStackItem.visible = false;
			
			if (!closeStackItem.page.m.slideToOpen)
			{
				stackItems.remove(closeStackItem);
			}
			
			onPopPageDisappeared(closeStackItem);
			processPopPage(null, closeStackItem);
		}
	}
	
	/**
	 * Resolves the view for the closing item, closes all mag dialogs, and rebuilds the whole mag
	 * container when either page is non-floating (floating 0). Otherwise it reuses or builds the
	 * open view and animates both views.
	 */
	private void processPopPage(final StackItem openStackItem, final StackItem closeStackItem)
	{
		final BasePageContainerView oldPopPage;
		
		if (closeStackItem != null)
		{
			oldPopPage = mPopPageViews.get(closeStackItem);
		}
		else
		{
			oldPopPage = null;
		}
		
		// In every case this is the view mapped to closeStackItem, or null when there is none.
		final BasePageContainerView closeSPopPage = ((closeStackItem != null) && (oldPopPage == null)) ? null : oldPopPage;
		
		if ((openStackItem == null) && (closeSPopPage == null))
		{
			return;
		}
		
		mMagContainer.getMagDialogs().closeAll(true);
		
		// A non-floating page changes the layout of the whole container, so a full rebuild is used
		// instead of a view animation.
		boolean recreateAll = (openStackItem != null) && (openStackItem.page.m.floating == 0);
		recreateAll |= (closeSPopPage != null) && (closeStackItem.page.m.floating == 0);
		
		if (recreateAll)
		{
			mMagContainer.recreateAll(null);
			return;
		}
		
		boolean alreadyContains = false;
		
		if (closeSPopPage != null)
		{
			List<StackItem> stackItems = mMainStackItem.getPopStack(closeStackItem.page.m.type, false);
			
			// alreadyContains becomes true when the type's stack no longer holds the closing item.
			// The view is then dropped from the map and from mModals here, and later deleted and
			// removed from the layout.
			if ((stackItems != null) && !stackItems.contains(closeStackItem))
			{
				alreadyContains = true;
			}
			
			if (alreadyContains)
			{
				mPopPageViews.remove(closeStackItem);
				
				if (closeStackItem.page.m.floating == 1)
				{
					mModals.remove(closeSPopPage);
				}
			}
		}
		
		if (openStackItem != null)
		{
			BasePageContainerView openPopPage = mPopPageViews.get(openStackItem);
			
			if (openPopPage == null)
			{
				// No view exists yet for this item. The page is calculated in the background
				// inside the free rectangle of the last build, with a waiting dialog shown until
				// the images are loaded.
				final CalcPage calcPage = new CalcPage(mMainStackItem);
				final BasePageContainerView finalCloseSPopPage = closeSPopPage;
				final boolean finalAlreadyContains = alreadyContains;
				
				BackgroundThread backgroundThread = new BackgroundThread(new Runnable()
				{
					@Override
					public void run()
					{
						calcPage.calcPopPage(openStackItem, mBuildResultData.freeRect);
					}
				},
				new CompleteListener()
				{
					@Override
					public void complete()
					{
						mMagContainer.setPageOpening(true);
						
						final BasePageContainerView openView = new BasePageContainerView(mContext,
							NormalPageContainer.this, calcPage.main.container, calcPage.main.page);
						openView.create();
						
						//load the pictures collected while calculating the page
						mManager.loadPictures(calcPage.resultData.getPicturesList());
						
						openView.loadImages(new CompleteListener()
						{
							@Override
							public void complete()
							{	
								// Sets the insertion index. Under pages go to index 0. A vertical
								// cover page (floating 2) goes before the first horizontal cover
								// page, or at getChildCount() when none is found, which appends
								// it. All other pages keep -1 and are appended.
								int i = -1;
								
								if (openStackItem.page.m.floating != 3)
								{
									if (openStackItem.page.m.floating == 2)
									{
										if (openStackItem.page.isVert())
										{
											for (i = 0; i < getChildCount(); ++i)
											{
												View view = getChildAt(i);
												
												if (view instanceof BasePageContainerView)
												{
													Page page = ((BasePageContainerView)view).getPage();
													
													if (page.isHor() && (page.m.floating == 2))
													{
														break;
													}
												}
											}
										}
									}
								}
								else
								{
									//under pages go below all other views
									i = 0;
								}
								
								if (i == -1)
								{
									addView(openView);
								}
								else
								{
									addView(openView, i);
								}
								
								mPopPageViews.put(openStackItem, openView);
								
								if (openStackItem.page.m.floating == 1)
								{
									mModals.add(openView);
								}
								
								updatePagesActivity();
								processPopPageView(openView, finalCloseSPopPage, finalAlreadyContains);
								
								// The page-opening flag brackets only the insertion and the
								// animation start.
								mMagContainer.setPageOpening(false);
								
								mManager.closeWaitingDialog();
							}
						});
					}
				});
				
				mManager.showWaitingDialog(openStackItem.page.m.hourGlass ?
						TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
				backgroundThread.start(true);
			}
			else
			{
				processPopPageView(openPopPage, closeSPopPage, alreadyContains);
			}
		}
		else
		{
			processPopPageView(null, closeSPopPage, alreadyContains);
		}
	}
	
	/**
	 * Shows openView and hides closeView. Under pages (floating 3) are revealed by sliding the
	 * main page and the drag pops away, and other pages use view animations. When remove is true,
	 * the close view is deleted and removed from the layout after its animation instead of being
	 * hidden.
	 */
	private void processPopPageView(final BasePageContainerView openView, final BasePageContainerView closeView,
		final boolean remove)
	{
		if (openView != null)
		{
			openView.setVisibility(View.VISIBLE);
			openView.getNode().visible = true;
			updatePagesActivity();
			openView.loadDataImages();
			
			Page openPage = openView.getPage();
			int speed = openPage.getAnimationSpeed();
			
			if (openPage.m.floating == 3)
			{
				boolean shift = false;
				
				// Replacing one under page with another uses a shift animation between them. The
				// close branch below is then skipped through the return further down.
				if ((closeView != null)
					&& (closeView.getPage().m.floating == 3))
				{
					shift = true;
				}
				
				if (shift)
				{
					PageAnimationLauncher.startShiftAnimation(openView, closeView, speed, new CompleteListener()
					{
						@Override
						public void complete()
						{
							closeView.getNode().visible = false;
							closeView.setVisibility(View.INVISIBLE);	
							updatePagesActivity();
						}
					});
				}
				
				// The drag touch nodes are updated for the new under page, so later drags match
				// its type.
				mPageView.updateDragTouchNodes(openPage);
				
				for (BasePageContainerView containerView : mDragPopPages)
				{
					containerView.updateDragTouchNodes(openPage);
				}
				
				// The main page slides by the page size away from the revealed edge. Example: a
				// type 5 page 300 wide moves the main page to x=300, and a type 6 page moves it to
				// x=-300.
				switch (openPage.m.type)
				{
					case 3:
					{
						mPageView.dragToY(openPage.b.height, speed, null);
						
						for (BasePageContainerView containerView : mDragPopPages)
						{
							containerView.dragToY(openPage.b.height, speed, null);
						}
						break;
					}
					case 4:
					{
						mPageView.dragToY(-openPage.b.height, speed, null);
						
						for (BasePageContainerView containerView : mDragPopPages)
						{
							containerView.dragToY(-openPage.b.height, speed, null);
						}
						break;
					}
					case 5:
					{
						mPageView.dragToX(openPage.b.width, speed, null);
						
						for (BasePageContainerView containerView : mDragPopPages)
						{
							containerView.dragToX(openPage.b.width, speed, null);
						}
						break;
					}
					case 6:
					{
						mPageView.dragToX(-openPage.b.width, speed, null);
						
						for (BasePageContainerView containerView : mDragPopPages)
						{
							containerView.dragToX(-openPage.b.width, speed, null);
						}
						break;
					}
				}
				
				if (shift)
				{
					return;
				}
			}
			else
			{
				int anim = PageAnimationLauncher.createOpenAnimation(openPage);
					
				PageAnimationLauncher.startAnimationForView(openView,
					PageAnimationLauncher.createAnimation(mContext, anim, speed), null);
			}
		}
		
		if (closeView != null)
		{
			Page closePage = closeView.getPage();
			int speed = closePage.getAnimationSpeed();
			
			// Closing an under page slides the main page back to 0: along X for a vertical page,
			// along Y otherwise. Only the main slide carries the completion listener, so removal
			// or hiding happens once.
			if (closePage.m.floating == 3)
			{
				CompleteListener completeListener = new CompleteListener()
				{
					@Override
					public void complete()
					{
						if (remove)
						{
							ContainerUtils.delete(closeView);
							removeView(closeView);
						}
						else
						{
							closeView.setVisibility(View.INVISIBLE);
						}
					}
				};
				
				if (closePage.isVert())
				{
					mPageView.dragToX(0, speed, completeListener);

					for (BasePageContainerView containerView : mDragPopPages)
					{
						containerView.dragToX(0, speed, null);
					}
				}
				else
				{
					mPageView.dragToY(0, speed, completeListener);
					
					for (BasePageContainerView containerView : mDragPopPages)
					{
						containerView.dragToY(0, speed, null);
					}
				}
				
				// The node is cleared at once, so updatePagesActivity below already treats the
				// page as hidden while it slides back.
				closeView.getNode().visible = false;
				
				invalidate();
				
				updatePagesActivity();
			}
			else
			{
				int anim = PageAnimationLauncher.createCloseAnimation(closePage);
				
				CompleteListener completeListener = new CompleteListener()
				{
					@Override
					public void complete()
					{
						if (remove)
						{
							ContainerUtils.delete(closeView);
							removeView(closeView);
						}
						else
						{
							closeView.getNode().visible = false;
							closeView.setVisibility(View.INVISIBLE);
						}
						
						updatePagesActivity();
					}
				};
				
				PageAnimationLauncher.startAnimationForView(closeView,
					PageAnimationLauncher.createAnimation(mContext, anim, speed), completeListener);
			}
		}
	}
	
	/**
	 * closePopPagesByFloating returns the closed under page items, and each is then animated away.
	 * Returns true when at least one was processed.
	 */
	public boolean hideUnderPopPages()
	{
		boolean processed = false;
		
		for (StackItem stackItem : mMainStackItem.closePopPagesByFloating(
			3, false))
		{
			processPopPage(null, stackItem);
			
			processed = true;
		}
		
		return processed;
	}
	
	/**
	 * Closes cover pages (floating 2) first, then modals (floating 1). Of the returned items, only
	 * those opened by a user through openPopPage are animated and counted. Disappearance callbacks
	 * run only when animation is requested.
	 */
	public boolean hideCoverPopPages(boolean animation)
	{
		boolean processed = false;
		
		for (StackItem stackItem : mMainStackItem.closePopPagesByFloating(2, animation))
		{
			if (stackItem.fromUser)
			{
				if (animation)
				{
					onPopPageDisappeared(stackItem);
				}
				
				processPopPage(null, stackItem);
				
				processed = true;
			}
		}
		
		for (StackItem stackItem : mMainStackItem.closePopPagesByFloating(
			1, animation))
		{
			if (stackItem.fromUser)
			{
				if (animation)
				{
					onPopPageDisappeared(stackItem);
				}
				
				processPopPage(null, stackItem);
				
				processed = true;
			}
		}
		
		return processed;
	}
	
	public void hidePopPages(int popPageId)
	{
		for (StackItem stackItem : mMainStackItem.closePopPagesById(popPageId))
		{
			processPopPage(null, stackItem);
		}
	}
	
	/**
	 * Records the dialog state and recomputes which pages receive input.
	 */
	public void onDialog(boolean opened)
	{
		mIsDialogOpened = opened;
		updatePagesActivity();
	}
	
	
	/**
	 * The main page is active only when no dialog is open and no modal is visible. A hidden under
	 * page is always inactive. Any other pop is active with no dialog when it is itself a modal or
	 * when no modal is visible. Example: a visible modal M over cover page C leaves M active and
	 * both C and the main page inactive.
	 */
	private void updatePagesActivity()
	{
		boolean thereAreVisibleModals = areThereVisibleModals();
		
		mPageView.setActive(!thereAreVisibleModals && !mIsDialogOpened);
		
		for (BasePageContainerView containerView : mPopPageViews.values())
		{
			//hidden under pages stay inactive
			if (containerView.getPage().m.floating == 3)
			{
				if (!containerView.getNode().visible)
				{
					containerView.setActive(false);
					continue;
				}
			}
			
			containerView.setActive(!mIsDialogOpened && (mModals.contains(containerView)
					|| !thereAreVisibleModals));
		}
		
		Environment.getInstance().onPresentedPagesChanged();
	}
	
	private void onPopPageAppeared(StackItem newStackItem)
	{
		mMagContainer.trackPage(newStackItem);
		ContainerUtils.dynamicFocusChanged(this, 13);
	}
	
	private void onPopPageDisappeared(StackItem closeStackItem)
	{
		ContainerUtils.dynamicFocusChanged(this, 13);
		
		// Interstitial pages report their closing to the model's interstitial tracker.
		if (closeStackItem.isInterstitial)
		{
			mModel.getInterstitials().onInterstitialClosed(closeStackItem.pageId);
		}
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// Every event is passed to the quarter detector together with the bound events hit under
		// the touch point. It then defers to the superclass, so the children still receive the
		// gesture.
		if ((mQuarterClickDetector != null) && !mIsDialogOpened && !areThereVisibleModals())
		{
			int bind = ContainerUtils.getBindedEvents(this, mQuarterNodeContainer.touchChilds,
					(int)event.getX(), (int)event.getY());
			
			mQuarterClickDetector.onTouch(event, bind);
		}
		
		return super.onInterceptTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Events that no child consumed reach the detector directly. Without a detector, or while
		// a dialog or modal is showing, nothing is consumed.
		if ((mQuarterClickDetector != null) && !mIsDialogOpened && !areThereVisibleModals())
		{	
			return mQuarterClickDetector.onTouch(event);
		}
		else
		{
			return false;
		}
	}
	
	//open/close pop pages by touching the edge areas of the screen
	private void addQuarterClickListener()
	{
		// Splits the screen into quarters on each axis and covers the border ring with eight
		// zones. The central half in each direction has no zone. Example: 1000x800 gives offsets
		// 250/750 and 200/600, so the top-left corner is (0,0,250,200) with position 3, left and
		// top.
		mQuarterNodeContainer = new UINodeContainer(new Rect(),
				null, 0, null);
		
		mQuarterNodeContainer.bindedEvents = 1;
		
		int offsetX = mEnv.width / 4;
		int offsetLrX = offsetX * 3;
		int offsetY = mEnv.height / 4;
		int offsetLrY = offsetY * 3;
		
		//position bits: 1 - left, 2 - top, 4 - right, 8 - bottom
		TouchNodeQuarter tnq = new TouchNodeQuarter(new Rect(0, 0, offsetX,
			offsetY), 1, 0, 3);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		tnq = new TouchNodeQuarter(new Rect(offsetX, 0, offsetLrX,
				offsetY), 1, 0, 2);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		tnq = new TouchNodeQuarter(new Rect(offsetLrX, 0,
			mEnv.width, offsetY), 1, 0,
			6);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		tnq = new TouchNodeQuarter(new Rect(offsetLrX, offsetY,
			mEnv.width, offsetLrY), 1, 0,
			4);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		tnq = new TouchNodeQuarter(new Rect(offsetLrX, offsetLrY,
			mEnv.width, mEnv.height), 1, 0,
			12);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		tnq = new TouchNodeQuarter(new Rect(offsetX, offsetLrY,
			offsetLrX, mEnv.height), 1, 0,
			8);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		tnq = new TouchNodeQuarter(new Rect(0, offsetLrY, offsetX,
			mEnv.height), 1, 0,
			9);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		tnq = new TouchNodeQuarter(new Rect(0, offsetY, offsetX,
			offsetLrY), 1, 0, 1);
		mQuarterNodeContainer.touchChilds.add(tnq);
		
		mQuarterClickDetector = new ClickDetector(new ClickDetector.OnClickListener()
		{	
			@Override
			public void touchEvent(TouchNode touchNode, Point pos)
			{
				TouchNodeQuarter tnq = (TouchNodeQuarter)touchNode;
				
				// Main page pop pages are tried in order. The first popMethod 1 page whose type
				// matches a bit of the tapped zone is toggled. It is closed if it is the visible
				// top of its stack, otherwise it is opened. Example: a tap in zone 3 matches a
				// type 5 page through the left bit.
				for (int popPageId : getPage().m.getPopPages(
						mEnv.orientation))
				{
					Page popPage = mModel.findPageById(popPageId, mEnv.group,
							mEnv.orientation);
					
					if ((popPage != null) && (popPage.m.popMethod == 1))
					{
						boolean left = (popPage.m.type == 5)
							&& ((tnq.position & 1) > 0);
						boolean right = (popPage.m.type == 6)
							&& ((tnq.position & 4) > 0);
						boolean top = (popPage.m.type == 3)
							&& ((tnq.position & 2) > 0);
						boolean bottom = (popPage.m.type == 4)
							&& ((tnq.position & 8) > 0);
						
						if (left || right || top || bottom)
						{
							if (!closePopPageById(popPageId, false))
							{
								OpenPageBody openPageBody = OpenPageBody.newBuilder(
										popPageId).build();
								openPageBody.page = popPage;
								
								openPopPage(openPageBody);
							}
							break;
						}
					}
				}
				
			}
			
			// Only taps are handled. Long touches, drags, flings and pinches are ignored, and drag
			// starts are refused.
			@Override
			public void longTouchEvent(TouchNode touchNode, Point pos) {}
			
			@Override
			public boolean onDragStart(TouchNode touchNode, int alignment)
			{
				return false;
			}
			
			@Override
			public void onDrag(int dx, int dy) {}
			
			@Override
			public void onDragEnd(float velocityX, float velocityY) {}

			@Override
			public void flingEvent(TouchNode touchNode, int dx, int dy) {}
			
			@Override
			public void spreadPinch(TouchNode touchNode, boolean may) {}
		},
		mQuarterNodeContainer.bindedEvents,
		mQuarterNodeContainer);
	}
	
	/**
	 * Pairs the dragged view with its stack item and derives drag data from the page type. Types 3
	 * and 4 use the page height as distance, and types 5 and 6 use the width. Any other type
	 * leaves the DragInfo defaults.
	 */
	private static class DraggedItem
	{
		BasePageContainerView view;
		StackItem stackItem;
		DragInfo dragInfo;
		
		DraggedItem(BasePageContainerView view, StackItem stackItem)
		{
			this.view = view;
			this.stackItem = stackItem;
			
			dragInfo = new DragInfo();
			
			switch (stackItem.page.m.type)
			{
				case 3:
					dragInfo.side = 1;
					dragInfo.distance = stackItem.page.b.height;
					break;
				case 4:
					dragInfo.side = 3;
					dragInfo.distance = stackItem.page.b.height;
					break;
				case 5:
					dragInfo.side = 0;
					dragInfo.distance = stackItem.page.b.width;
					break;
				case 6:
					dragInfo.side = 2;
					dragInfo.distance = stackItem.page.b.width;
					break;
			}
		}
	}
	
	@Override
	protected boolean isInFocus()
	{
		// The container has focus only while its main stack item is the current page of the
		// environment's page stack.
		return mEnv.getPageStack().getCurrentPage() == mMainStackItem;
	}
}
