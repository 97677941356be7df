package com.cybetec.ui;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import com.cybetec.calc.CalcPage;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.media.MediaListener;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.thread.BackgroundThread;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the current normal page, the dialogs, and precreated neighbour pages that can be dragged
 * into view.
 */
public class MagPageViewContainer extends FrameLayout implements Portal.UpdateListener, FacebookManager.FacebookListener, MediaListener
{
	private Context mContext;
	private MagDialogs mMagDialogs = new MagDialogs();
    private NormalPageContainer mNormalPageContainer;
	private MainPageStack mPageStack;
	private PageScroller mPageScroller;
    private List<PrecreatedPage> mPrecreatedPages = new ArrayList<PrecreatedPage>();
	private Environment mEnv;
	
	/**
	 * Drives one drag between the current page and a precreated page. A scroller is used for a
	 * single drag and then discarded.
	 */
	private class PageScroller
	{
		private static final int DRAG_BOTH = 0;
		private static final int DRAG_CURRENT = 1;
		private static final int DRAG_NEXT = 2;

		private NormalPageContainer mCurrentPage;
		private List<BasePageContainerView> mCurrentDragPopPages = new ArrayList<BasePageContainerView>();
		private DragInfo mCurrentDragInfo;
		private int mDragMode;
		private NormalPageContainer mNextPage;
		private List<BasePageContainerView> mNextDragPopPages = new ArrayList<BasePageContainerView>();
		private DragInfo mNextDragInfo;
		private PrecreatedPage mPrecreatedPage;
		private int mSide;
		
		/**
		 * holo selects which pages move during the drag. Without it both pages are dragged
		 * together.
		 */
		PageScroller(PrecreatedPage pre, int side, boolean holo)
		{
			mPrecreatedPage = pre;
			mSide = side;
			if (!holo)
				mDragMode = DRAG_BOTH;
			else if (side == 0)
				mDragMode = DRAG_CURRENT;
			else
				mDragMode = DRAG_CURRENT;
		    
			mCurrentPage = mNormalPageContainer;
			mNextPage = pre.pageContainer;
		}

		void onDragStart()
		{
			// scroll the next page into view
			mPrecreatedPage.show();
			
			// load the next page's images
			mNextPage.loadImages(null);
			
			// make a list of visible pop pages that aren't duplicates
			List<BasePageContainerView> currentVis = new ArrayList<BasePageContainerView>();
			for (BasePageContainerView pv: mCurrentPage.getPopPageViews().values())
				if (pv.getVisibility() == View.VISIBLE)
					currentVis.add(pv);
	        List<BasePageContainerView> nextVis = mNextPage.getVisiblePopPages();
			Set<Object> dups = new HashSet<Object>();
			for (BasePageContainerView pc: currentVis)
			{
				for (BasePageContainerView pv: nextVis)
				{
					// A pop page open on both pages is left in place rather than dragged. Its copy
					// on the next page is hidden so it isn't drawn twice.
					if (pv.getPage().m.id == pc.getPage().m.id)
					{
						dups.add(pv.getPage().m.id);
						break;
					}
				}
			}
			for (BasePageContainerView pc: currentVis) 
			{
				if (!dups.contains(pc.getPage().m.id))
					mCurrentDragPopPages.add(pc);
			}
			for (BasePageContainerView pc: nextVis) 
			{
				if (!dups.contains(pc.getPage().m.id))
				{
					mNextDragPopPages.add(pc);
					pc.setVisibility(VISIBLE);
				}
				else
					pc.setVisibility(GONE);
			}
			
			// make sure the two pages are on top of everything but the dialog
			mCurrentPage.bringToFront();
			mNextPage.bringToFront();

			// initialize drag info
			int dist = mEnv.width;
			if (mDragMode == DRAG_NEXT)
			{
				mNextDragInfo = new DragInfo();
				mNextDragInfo.side = 0;
				mNextDragInfo.distance = dist;
				mNextPage.getPageView().dragToX(dist);
				mNextPage.getPageView().onDragStart();
				mCurrentPage.getPageView().setDragged(true);
			}
			else if (mDragMode == DRAG_CURRENT)
			{
				mCurrentPage.bringToFront();
				mCurrentDragInfo = new DragInfo();
				mCurrentDragInfo.side = mSide;
				mCurrentDragInfo.distance = dist;
				mCurrentPage.getPageView().onDragStart();
				mNextPage.getPageView().setDragged(true);
			}
			else
			{
				mCurrentPage.bringToFront();
				mCurrentDragInfo = new DragInfo();
				mCurrentDragInfo.side = mSide;
				mCurrentDragInfo.distance = dist;
				mCurrentPage.getPageView().onDragStart();
				mNextDragInfo = new DragInfo();
				mNextDragInfo.side = DragInfo.oppositeSide(mSide);
				mNextDragInfo.distance = dist;
				// The next page starts one screen width off on the side opposite the drag. With
				// side 0 and a width of 720 it starts at -720.
				mNextPage.getPageView().dragToX(mSide == 0 ? -dist : dist);
				mNextPage.getPageView().onDragStart();
				mCurrentPage.getPageView().setDragged(true);
				mNextPage.getPageView().setDragged(true);
			}
			
			// make sure the dialog is in front
			mMagDialogs.bringToFront();
		}
		
		void onDrag(int amount)
		{
			// calculate each drag page's drag position and move the contents of
			// already dragged pages
			if (mDragMode != DRAG_NEXT)
			{
				// The new position is the last drag position minus the movement, passed through
				// checkValue. Views only move when the result differs from the current position,
				// which avoids redundant redraws.
				int pos = mCurrentPage.getPageView().getDragX() - amount;
				int newPos = mCurrentDragInfo.checkValue(pos);
				if (newPos != mCurrentPage.getPageView().getDragX())
				{
					mCurrentPage.getPageView().dragToX(newPos);
					for (BasePageContainerView pv: mCurrentDragPopPages)
						pv.dragToX(newPos);
				}
			}
				
			if (mDragMode != DRAG_CURRENT)
			{
				int pos = mNextPage.getPageView().getDragX() - amount;
				int newPos = mNextDragInfo.checkValue(pos);
				if (newPos != mNextPage.getPageView().getDragX())
				{
					mNextPage.getPageView().dragToX(newPos);
					for (BasePageContainerView mv: mNextDragPopPages)
						mv.dragToX(newPos);
				}
			}

			invalidate();
		}
		
		void onDragEnd(final float velX, final float velY)
		{
			// the call back functions must be defined before they are passed on below
			CompleteListener groupReveal = new CompleteListener()
			{
				public void complete()
				{
					// must be done by UI thread
					mNormalPageContainer.post(new Runnable()
					{
						@Override
						public void run()
						{
							// update the page stack
							mPageStack.processNormalPage(mPrecreatedPage.body, false, null);
							mPageStack.replaceTheLast(mPrecreatedPage.stackItem);

							// show the next page's pop page content
							for (BasePageContainerView pv: mNextPage.getVisiblePopPages())
							{
								pv.setVisibility(VISIBLE);
								pv.loadDataImages();
							}
							
							// Keep the old container in a local so it can be deleted and removed
							// before the field is pointed at the next page.
							NormalPageContainer pageContainer = mNormalPageContainer;
							pageContainer.delete();
				            removeView(pageContainer);
				            
							mNormalPageContainer = mNextPage;
							
							// Once shown, the page is no longer precreated. Taking it off the list
							// keeps it from being treated as a spare page later.
							mPrecreatedPages.remove(mPrecreatedPage);
							
				            onNormalPageOpened(mPrecreatedPage.body);
				            // point the page dialog's stack item at the new page
							if (mMagDialogs.pageDialog != null)
							{
								// Point the open page dialog at the new page's article and
								// collection, then rebuild it in the background so it matches the
								// page now showing.
								mMagDialogs.pageDialog.getStackItem().article = mPrecreatedPage.stackItem.article;
								mMagDialogs.pageDialog.getStackItem().collection = mPrecreatedPage.stackItem.collection;
			                	mMagDialogs.pageDialog.recreate(TaskRunMode.BG);
							}
				            
							onFinished();
						}
					});
				}
			};
			CompleteListener hideNext = new CompleteListener()
			{
				public void complete()
				{
					// the drag was cancelled, so put the next page away again
					mNextPage.unloadImages();
					mPrecreatedPage.hide();
					onFinished();
				}
			};

			// pass the fling velocity on to the drag infos
			if (mNextDragInfo != null)
			{
				mNextDragInfo.velocityX = velX;
				mNextDragInfo.velocityY = velY;
			}
			if (mCurrentDragInfo != null)
			{
				mCurrentDragInfo.velocityX = velX;
				mCurrentDragInfo.velocityY = velY;
			}
			
			if (mDragMode == DRAG_NEXT)
			{
				boolean vis = mNextPage.getPageView().isVisibleOnDragEnd(mNextDragInfo);
				int duration = mNextPage.getPageView().getPage().getAnimationSpeed();
				mNextPage.getPageView().onDragEnd(mNextDragInfo, vis, duration, vis ? groupReveal : hideNext);
				for (BasePageContainerView pv: mNextDragPopPages)
					pv.onDragEnd(mNextDragInfo, vis, duration, null);
				mCurrentPage.getPageView().setDragged(false);
			}
			else if (mDragMode == DRAG_CURRENT)
			{
				boolean vis = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
				int duration = mCurrentPage.getPageView().getPage().getAnimationSpeed();
				// In this mode vis describes the current page: if it stays visible the drag was
				// cancelled and the next page is put away, otherwise the next page is revealed.
				mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, vis, duration, vis ? hideNext : groupReveal);
				for (BasePageContainerView pv: mCurrentDragPopPages)
					pv.onDragEnd(mCurrentDragInfo, vis, duration, null);
				mNextPage.getPageView().setDragged(false);
			}
			else
			{
				boolean vis = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
				int duration = mCurrentPage.getPageView().getPage().getAnimationSpeed();
				mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, vis, duration, vis ? hideNext : groupReveal);
				for (BasePageContainerView pv: mCurrentDragPopPages)
					pv.onDragEnd(mCurrentDragInfo, vis, duration, null);
				// The next page always ends in the opposite state to the current page, so exactly
				// one of the two stays on screen. Only the current page's drag end carries a
				// completion listener.
				mNextPage.getPageView().onDragEnd(mNextDragInfo, !vis, duration, null);
				for (BasePageContainerView pv: mNextDragPopPages)
					pv.onDragEnd(mNextDragInfo, !vis, duration, null);
			}
		}
		
		void onFinished()
		{
			// Clearing the scroller ends this drag, so the next drag gets a fresh scroller.
			mPageScroller = null;
		}
	}

	/**
	 * A page built ahead of time so it can be revealed by a drag. Its container exists only after
	 * background calculation completes, so pageContainer is null until then.
	 */
	private class PrecreatedPage
	{
	    NormalPageContainer pageContainer;
	    OpenPageBody body;
	    MainPageStackItem stackItem;
	    boolean cancel;
	    
		PrecreatedPage(OpenPageBody body)
	    {
	        this.body = body;
			// The stack item is created up front and flagged as prebuilt. It replaces the last
			// stack entry only when the page is actually revealed.
			stackItem = mPageStack.precreatePage(body);
			stackItem.setPreBuild(true);

			// create new normal page view so it can start async loading of its pop pages
	        final CalcPage calcPage = new CalcPage(stackItem);
	        // The page calculation runs on a background thread. Views are created only in the
	        // completion listener.
	        new BackgroundThread(new Runnable()
			{
				@Override
				public void run()
				{
	    	        calcPage.calcNormalPage();
				}
	        }, new CompleteListener()
			{
				@Override
				public void complete()
				{
					if (!cancel)
					{
		    	        // put all of the views in a frame layout container
						NormalPageContainer pc = new NormalPageContainer(mContext, MagPageViewContainer.this, calcPage);
		                addView(pc);
						pc.create();
				        // cancel is checked again because delete() can run while the container is
				        // being created. If it did, this branch removes the new container, since
				        // delete() could not see it yet.
				        if (cancel)
						{
							// must do the following twice, here and after, in case there was a race condition
							pc.delete();
				            removeView(pc);
						}
						else
						{
							// we need to set this before we call hide, but we need it after delete (above)
							pageContainer = pc;
				        	hide();
						}
					}
				}
			}).start(true);
	    }

		public void delete()
	    {
			// Setting cancel first stops a still-running background build from adding its
			// container.
			cancel = true;
			if (pageContainer != null)
			{
				// must do this twice, here and above, in case there was a race condition
				pageContainer.delete();
		        removeView(pageContainer);
			}
	    }
	    
	    // show and hide the precreated page by scrolling its container into or out of view
	    
	    public void show()
	    {
			// show() assumes the background build has finished. Before that, pageContainer is
			// still null.
			pageContainer.scrollTo(0, 0);
	    }
	    
	    public void hide()
	    {
			// Scrolling by the full width and height moves the whole container out of view while
			// it stays attached.
			pageContainer.scrollTo(mEnv.width, mEnv.height);
	    }
	}
}
