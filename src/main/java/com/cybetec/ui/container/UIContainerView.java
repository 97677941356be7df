/*
 * Builds and hosts the Android views and custom painters for one container node of a page layout,
 * and turns touches inside it into page-level actions. createViews sizes and places the container
 * from its node rectangle and creates the click detector, and fillNodes walks the node's children,
 * creating a child view for each view node and a painter for each draw node. Created views and
 * painters are also recorded in the public lists so callers can reach editable fields and content
 * loaders. Drawing layers painters under and over the child views. Touch positions are translated
 * up the parent chain to the base page view, which handles the resulting touch node, while drags,
 * pinches and flings go to the magazine container.
 */
package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.facebook.login.widget.LoginButton;
import com.cybetec.NewManager;
import com.cybetec.calc.ClickDetector;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINode3DViewer;
import com.cybetec.calc.node.ui.UINodeAdView;
import com.cybetec.calc.node.ui.UINodeAudio;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.calc.node.ui.UINodeContainerPanel;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.calc.node.ui.UINodeDrawObject;
import com.cybetec.calc.node.ui.UINodeEpub;
import com.cybetec.calc.node.ui.UINodeFacebook;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeIndicatorColor;
import com.cybetec.calc.node.ui.UINodeIndicatorPictures;
import com.cybetec.calc.node.ui.UINodeDorlebex;
import com.cybetec.calc.node.ui.UINodeMap;
import com.cybetec.calc.node.ui.UINodeNowPlayingIndicator;
import com.cybetec.calc.node.ui.UINodePdf;
import com.cybetec.calc.node.ui.UINodePhotoVideo;
import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.calc.node.ui.UINodePlayMedia;
import com.cybetec.calc.node.ui.UINodeProgressBar;
import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.calc.node.ui.UINodeTextIndicator;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.calc.node.ui.UINodeVideoOutput;
import com.cybetec.calc.node.ui.UINodeView;
import com.cybetec.calc.node.ui.UINodeWeb;
import com.cybetec.epub.EpubBook;
import com.cybetec.field.FieldName;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.container.draw.DrawCheckbox;
import com.cybetec.ui.container.draw.DrawCircleIndicator;
import com.cybetec.ui.container.draw.DrawColor;
import com.cybetec.ui.container.draw.DrawImage;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.draw.DrawPicturesIndicator;
import com.cybetec.ui.container.draw.DrawPlayMedia;
import com.cybetec.ui.container.draw.DrawRadioButton;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.ui.container.view.FacebookUserIcon;
import com.cybetec.ui.container.view.PDFDrawView;
import com.cybetec.ui.container.view.PhotoImageView;
import com.cybetec.ui.container.view.View3DViewer;
import com.cybetec.ui.container.view.ViewAd;
import com.cybetec.ui.container.view.ViewAudio;
import com.cybetec.ui.container.view.ViewEditTextPanel;
import com.cybetec.ui.container.view.ViewEpub;
import com.cybetec.ui.container.view.ViewFieldPicker;
import com.cybetec.ui.container.view.ViewFieldText;
import com.cybetec.ui.container.view.ViewFieldTextCombo;
import com.cybetec.ui.container.view.ViewMediaNowPlaying;
import com.cybetec.ui.container.view.ViewProgress;
import com.cybetec.ui.container.view.ViewSlider;
import com.cybetec.ui.container.view.ViewText;
import com.cybetec.ui.container.view.ViewTextIndicator;
import com.cybetec.ui.container.view.ViewVideoExternal;
import com.cybetec.ui.container.view.ViewVideoInternal;
import com.cybetec.ui.container.view.ViewVideoOutput;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.container.view.map.MapContainerView;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;
import com.dorlebex.sdk.api.FeedButton;
import com.dorlebex.sdk.api.DorlebexBanner;
import com.dorlebex.sdk.api.PanelView;
import com.dorlebex.sdk.api.interfaces.IOnPanelViewEventListener;
import com.dorlebex.sdk.api.ui_views.dorlebex_banner.DorlebexBannerListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract FrameLayout base for page containers; subclasses are chosen in processNodeView from the
 * node type, and createViews must run before any touch event arrives because it creates
 * mClickDetector.
 */
public abstract class UIContainerView extends FrameLayout implements IScreenPosition, View.OnFocusChangeListener
{
	/** Painters, necessary for draw of custom objects **/
	public List<DrawObjectBase> painters = new ArrayList<DrawObjectBase>();

	/** Objects that must be drawn above views **/
	public List<DrawObjectBase> overPainters = new ArrayList<DrawObjectBase>();

	/** Objects that must be drawn below views **/
	public List<DrawObjectBase> underPainters = new ArrayList<DrawObjectBase>();

	/** Editable field views **/
	public List<IFieldView> fieldViews = new ArrayList<IFieldView>();

	/** All views that can load content **/
	public List<ILoadContent> contentLoaders = new ArrayList<ILoadContent>();

	/** Holds last selection within search field, to reselect after returning from on-screen keyboard **/
	public static int sSearchFieldSelection = -1;
	/** When true, the keyboard should be shown for the field given by sShowKeyboardForField **/
	public static boolean sShowKeyboardForSearchField = false;
	/** Specifies field for which keyboard will be opened, through sShowKeyboardForSearchField flag **/
	public static FieldName sShowKeyboardForField = null;

	/**
	 * Node describing this container: its rectangle, child nodes, touch nodes, bound events and
	 * focus flag; read by layout, drawing, touch and child creation.
	 */
	protected UINodeContainer mNodeContainer;
	protected NewManager mManager;
	protected Context mContext;
	protected ClickDetector mClickDetector;
	/**
	 * Page view this container lives in; it is the start of the chain used by getBasePageView,
	 * getPageContainer and getMagContainer, and is null when the two-argument constructor is used.
	 */
	protected PageContainerView mPageView;

	/**
	 * Stroke paint for the outline drawn around a focused, focusable container; only its style is
	 * set, so its other settings stay at Paint defaults.
	 */
	private Paint mFocusPaint = new Paint();
	private RectF mFocusRect = new RectF();

	/**
	 * Builds a container with no page view, so the page and magazine lookups cannot be used by
	 * such an instance.
	 */
	public UIContainerView(Context context, UINodeContainer nodeContainer){
		this(context, nodeContainer, null);
	}

	public UIContainerView(Context context, UINodeContainer nodeContainer, PageContainerView pageView)
	{
		super(context);

		setNodeContainer(nodeContainer);
		mContext = context;
		mManager = NewManager.getInstance();
		mPageView = pageView;

		// ViewGroups skip their own draw step by default; clearing this flag makes the framework
		// run this view's draw pass.
		setWillNotDraw(false);
		mFocusPaint.setStyle(Paint.Style.STROKE);
	}

	public void setNodeContainer(UINodeContainer nodeContainer){
		mNodeContainer = nodeContainer;
	}

	public PageContainerView getPageView(){
		return mPageView;
	}

	/**
	 * Measures as FrameLayout does, then widens each dimension on its own to the largest child
	 * node rectangle, so children placed by margins are not clipped; e.g. measured 300x200 with
	 * child rects 400x50 and 100x500 gives 400x500.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = getMeasuredWidth();
		int h = getMeasuredHeight();
		for (UINode node : mNodeContainer.childs) {
			w = Math.max(w,node.rect.width());
			h = Math.max(h,node.rect.height());
		}

		// A scroll container also grows to its scroll rectangle, so its measured size covers the
		// whole scrollable area.
		if (mNodeContainer instanceof UINodeContainerScroll) {
			UINodeContainerScroll scroll = (UINodeContainerScroll) mNodeContainer;
			if (scroll.scrollRect != null) {
				w = Math.max(w,scroll.scrollRect.width());
				h = Math.max(h,scroll.scrollRect.height());
			}
		}

		setMeasuredDimension(w,h);
	}

	/** Get reference to magazine page container from some inner view **/
	public MagPageViewContainer getMagContainer(){
		return getPageContainer().getMagContainer();
	}

	/** Get reference to base page container - only from tag on this container level or less**/
	public BasePageContainerView getBasePageView(){
		return mPageView.getParentView();
	}
	/** Get reference to page container only from containers inside BaseLayout **/
	public SimplePageContainer getPageContainer(){
		return getBasePageView().getParentView();
	}

	public UINodeContainer getNode(){
		return mNodeContainer;
	}

	/**
	 * Gives the click detector the events bound to touch nodes under the pointer, then returns
	 * FrameLayout's own decision, so the detector sees every event without changing interception.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		int touchEvents = ContainerUtils.getBindedEvents(this, mNodeContainer.touchChilds, (int) event.getX(), (int) event.getY());
		mClickDetector.onTouch(event, touchEvents);
		return super.onInterceptTouchEvent(event);
	}


	/**
	 * Events that reach this container itself are consumed only when the detector reports it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return mClickDetector.onTouch(event);
	}

	/**
	 * Redraws so the focus outline in dispatchDraw appears or disappears.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		invalidate();
	}
	/**
	 * Draws in three layers: painters below the child views, the child views, then painters above
	 * them. A failure while drawing the children is caught and printed, so the upper painters and
	 * the focus outline are still drawn.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		drawPainters(canvas, underPainters);
		try
		{
			super.dispatchDraw(canvas);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		drawPainters(canvas, overPainters);

		// The outline spans the whole view bounds and is drawn only for a node marked focusable
		// that currently holds focus.
		if(mNodeContainer.focusable && isFocused()){
			mFocusRect.set(0, 0, getWidth(), getHeight());
			canvas.drawRect(mFocusRect, mFocusPaint);
		}
	}

	/**
	 * Draws each painter in list order, so earlier entries end up underneath later ones.
	 */
	public void drawPainters(Canvas canvas, List<DrawObjectBase> painters)
	{
		for(DrawObjectBase painter : painters)
		{
			painter.drawOnCanvas(canvas);
		}
	}

	/**
	 * Empties all three painter lists; fieldViews and contentLoaders keep any painters registered
	 * there.
	 */
	public void clearPainters()
	{
		underPainters.clear();
		overPainters.clear();
		painters.clear();
	}

	/** Handle touch node. Find appropriated page **/
	public void handleTouchNode(TouchNode node) {
		getBasePageView().handleTouchNode(node, this);
	}
	/** Handle touch node. Find appropriated page **/
	public void handleTouchNode(TouchNode node, Point move, Rect newRect) {
		getBasePageView().handleTouchNode(node, move, newRect, this);
	}

	/**
	 * Positions this container in its parent from the node rectangle (size from width and height,
	 * top-left margins from left and top), then creates the click detector that turns raw touches
	 * on the bound events into the callbacks below.
	 */
	public void createViews()
	{
		FrameLayout.LayoutParams par = new FrameLayout.LayoutParams(mNodeContainer.rect.width(), mNodeContainer.rect.height());
		par.gravity = Gravity.TOP;
		par.leftMargin = mNodeContainer.rect.left;
		par.topMargin = mNodeContainer.rect.top;
		setLayoutParams(par);

		mClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {
			@Override
			public void touchEvent(TouchNode node, Point startPos)
			{
				if (null == startPos || null == node)
				{
					return;
				}
				Point p = new Point(startPos);

				//very clever hack for flashing any content
				boolean haveClick = node.hasClickNodes();
				View parent = UIContainerView.this;
				// i and j track the node's top-left in the current level's content space for the
				// flash rectangle; i1 and j1 track it in the same space as p for the handler.
				int i = node.rect.left;
				int j = node.rect.top;
				int i1 = node.rect.left;
				int j1 = node.rect.top;
				ViewParent view;
				do {
					p.x += parent.getLeft() - parent.getScrollX();
					p.y += parent.getTop() - parent.getScrollY();
					i1 += parent.getLeft() - parent.getScrollX();
					j1 += parent.getTop() - parent.getScrollY();
					int dX = i - parent.getScrollX();
					int dY = j - parent.getScrollY();
					// The base page's own left and top are added to p, i1 and j1 before this
					// check, but not to the flash rectangle. Example: node left 10 in a container
					// at left 100 with no scroll, inside a base page scrolled by 50: the first
					// pass gives dX 10 and i 110, and the second pass gives dX 60, so the flash
					// starts at x 60.
					if (parent instanceof BasePageContainerView) {
						if (node.flash && !haveClick) {
							Rect r = new Rect(dX, dY, dX + node.rect.width(), dY + node.rect.height());
							BasePageContainerView basePage = (BasePageContainerView) parent;
							basePage.flashArea(r);
						}
						break;
					}
					view = parent.getParent();
					if (null == view || !(view instanceof View)) {
						break;
					}
					i = dX + parent.getLeft();
					j = dY + parent.getTop();
					parent = (View) view;

				} while (true);

				// Records each click node's focus before the touch is handled, so changes made by
				// the handler can be told apart from untouched nodes.
				boolean[] currentFoci = null;
				if (haveClick)
				{
					currentFoci = new boolean[node.clickNodes.size()];
					for (int a = 0; a < node.clickNodes.size(); a++)
					{
						currentFoci[a] = node.clickNodes.get(a).currentFocus;
					}
				}
				handleTouchNode(node, p, new Rect(i1, j1, i1 + node.rect.width(), j1 + node.rect.height()));
				// Any click node that was unfocused and stayed unfocused through the handler is
				// given focus; nodes the handler changed are left as it set them. A redraw is
				// requested only when at least one flag was set here.
				if (haveClick)
				{
					boolean changed = false;
					for (int a = 0; a < node.clickNodes.size(); a++)
					{
						UINode n = node.clickNodes.get(a);
						if (n.currentFocus == currentFoci[a] && !n.currentFocus)
						{
							n.currentFocus = true;
							changed = true;
						}
					}
					if (changed)
					{
						invalidate();
					}
				}
			}

			/** Long click for this container view returns here. Coordinates apply to current view **/
			@Override
			public void longTouchEvent(TouchNode node, Point startPos)
			{
				// Same upward translation as the click path, without flashing or focus changes;
				// the loop also stops after adding the base page view's offsets.
				Point p = new Point(startPos);
				int p_x = node.rect.left;
				int p_y = node.rect.top;
				View v = UIContainerView.this;
				do
				{
					p.x += v.getLeft() - v.getScrollX();
					p.y += v.getTop() - v.getScrollY();
					p_x += v.getLeft() - v.getScrollX();
					p_y += v.getTop() - v.getScrollY();

					if (v instanceof BasePageContainerView)
						break;

					ViewParent parent = v.getParent();
					if (parent == null || !(parent instanceof View))
						break;

					v = (View) parent;
				} while (true);
				handleTouchNode(node, p, new Rect(p_x, p_y, p_x + node.rect.width(), p_y + node.rect.height()));
			}

			// Drags, pinches and flings are passed straight to the magazine container, so these
			// callbacks also need a page view chain.
			@Override
			public boolean onDragStart(TouchNode node, int direction)
			{
				return getMagContainer().onDragStart(node, direction);
			}

			@Override
			public void onDrag(int dx, int dy)
			{
				getMagContainer().onDrag(dx, dy);
			}

			@Override
			public void onDragEnd(float velocityX, float velocityY)
			{
				getMagContainer().onDragEnd(velocityX, velocityY);
			}

			@Override
			public void spreadPinch(TouchNode node, boolean spreadZoom)
			{
				// handle pinch display screen
				getMagContainer().handleSpreadPinchNode(node, spreadZoom);

			}

			@Override
			public void flingEvent(TouchNode node, int velocityX, int velocityY)
			{
				getMagContainer().handleFlingTouchNode(node, velocityX, velocityY);
			}

		}, mNodeContainer.bindedEvents, mNodeContainer);
	}

	/**
	 * Reloads static content: each static loader first drops its content and then loads again, and
	 * child containers are handled through ContainerUtils with the same monitor and thread. The
	 * increment before the loop and the decrement after it bracket all these loads, so the monitor
	 * holds one count of its own while the loads are being started.
	 */
	public void loadStaticImages(BackgroundThread thread, CompleteListener complete) 
	{
		CreationMonitor monitor = new CreationMonitor();
		monitor.setCompleteListener(complete);
		monitor.increment();
		for (ILoadContent loader : contentLoaders) {
			if (loader.isStaticContent()) {
				loader.deleteContent();
				loader.loadContent(monitor, thread);
			}
		}
		ContainerUtils.loadChildStaticImages(this, thread, monitor);
		monitor.decrement();
	}

	/**
	 * Mirror of loadStaticImages: deletes static content here and in the children, leaving
	 * non-static loaders untouched.
	 */
	public void unloadStaticImages(){
		for (ILoadContent loader : contentLoaders) {
			if (loader.isStaticContent()) {
				loader.deleteContent();
			}
		}
		ContainerUtils.unloadChildStaticImages(this);
	}

	protected void onScreenChanged(boolean visible){
		//notify all internal views about screen status change
		ContainerUtils.onScreenChanged(this, visible);
	}

	/** Create inner views, corresponding to current node element **/
	protected void fillNodes()
	{
		for (UINode node : mNodeContainer.childs)
		{
			if (node instanceof UINodeView)
			{
				processNodeView((UINodeView) node);
			}
			else if (node instanceof UINodeDrawObject)
			{
				UINodeDrawObject drawObject = (UINodeDrawObject) node;
				// The overlap flag decides whether the painter draws above or below the child
				// views.
				List<DrawObjectBase> holder = drawObject.overlap ? overPainters : underPainters;
				processNodeDrawable(drawObject, holder);
			}
		}
	}

	/** Creation of any view, based on instance of UINodeView **/
	private void processNodeView(UINodeView view){
		View vw = null;
		if (view instanceof UINodeContainer)
		{
			UINodeContainer container = (UINodeContainer) view;
			UIContainerView containerView = null;
			// special container types
			if (view instanceof UINodeContainerFlipper) {
				containerView = new FlipperContainerView(mContext, (UINodeContainerFlipper) view, mPageView);
			}
			else if (view instanceof UINodeContainerZoom)
			{
				containerView = new ZoomContainerView(mContext, (UINodeContainerZoom) view, mPageView);
			}
			else if (view instanceof UINodeContainerScroll)
			{
				UINodeContainerScroll scroll = (UINodeContainerScroll) view;
				// scroll types up to 3 are shown as cover flow
				if (scroll.scrollType <= UINodeContainerScroll.SCROLL_TYPE_DISCO)
					containerView = new CoverFlowContainerView(mContext, scroll, mPageView);
				else
					containerView = new ScrollContainerView(mContext, scroll, mPageView);
			}
			else if (view instanceof UINodeContainerPanel)
			{
				containerView = new SimplePanelContainerView(mContext, (UINodeContainerPanel) view, mPageView);
			}
			// or different default types
			else if (container.responsive)
			{
				containerView = new ResponsiveContainerView(mContext, container, mPageView);
			}
			else
			{
				containerView = new SimpleContainerView(mContext, container, mPageView);
			}

			// Containers get their layout params from their own createViews and are added through
			// getViewToAttach, so they are not placed or registered in fieldViews and
			// contentLoaders at the end of this method.
			containerView.createViews();
			addView(containerView.getViewToAttach());

			// After sub-containers are created, pass a reference of the new
			// container to all IScrollContainers among the children

			if(container.containsScrollFloatingPanels){
				// Every current child that is a scroll container, including any just added,
				// receives the new container as a floating panel source.
				for(int i=0;i<getChildCount();i++){
					View v = getChildAt(i);
					if(v instanceof IScrollContainer){
						IScrollContainer carousel = (IScrollContainer) v;
						carousel.getScrollContainerView().fillFloatingPanels(containerView);
					}
				}
			}
		}
		else if (view instanceof UINodeText)
		{
			vw = new ViewText(mContext, this, (UINodeText) view);
		}
		else if (view instanceof UINodeTextIndicator)
		{
			vw = new ViewTextIndicator(mContext, (UINodeTextIndicator) view);
		}
		else if (view instanceof UINodeNowPlayingIndicator)
		{
			vw = new ViewMediaNowPlaying(mContext, (UINodeNowPlayingIndicator) view);
		}
		else if (view instanceof UINodeCartFieldCommon)
		{
			vw = new ViewFieldText(mContext, (UINodeCartFieldCommon) view);
		}
		else if (view instanceof UINodeCartFieldEdited)
		{
			// The panel is placed as the view, but its inner edit text is what is recorded as the
			// field view.
			ViewEditTextPanel editTextPanel = new ViewEditTextPanel(mContext, this, (UINodeCartFieldEdited) view);
			fieldViews.add(editTextPanel.getEditText());
			vw = editTextPanel;
		}
		else if (view instanceof UINodeComboBox)
		{
			vw = new ViewFieldTextCombo(mContext, (UINodeComboBox) view);
		}
		else if (view instanceof UINodePicker)
		{
			vw = new ViewFieldPicker(mContext, (UINodePicker) view);
		}
		else if (view instanceof UINodeProgressBar)
		{
			vw = new ViewProgress(mContext, view);
		}
		else if (view instanceof UINodeVideoOutput)
		{
			vw = new ViewVideoOutput(mContext);
		}
		else if(view instanceof UINodeSlider){
			vw = new ViewSlider(mContext,this,(UINodeSlider)view);
		}
		else if (view instanceof UINodeAdView) {
			vw = new ViewAd(mContext, this, (UINodeAdView)view);

		}
		else if (view instanceof UINodeAudio)
		{
			vw = new ViewAudio(mContext, (UINodeAudio) view);
		}
		else if(view instanceof UINodeVideo)
		{
			UINodeVideo video = (UINodeVideo) view;
			if(video.insidePage)
			{
				vw = new ViewVideoInternal(mContext, this, video);
			}
			else
			{
				vw = new ViewVideoExternal(mContext, this, video);
			}

		}
		else if(view instanceof UINodeWeb) {
			UINodeWeb web = (UINodeWeb) view;
			vw = new ViewWeb(mContext, this, (UINodeWeb) view);
			// A web view sized by its data fills this container and skips the shared placement and
			// registration below.
			if(web.resizeByData){
				addView(vw, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return;
			}
		}
		else if(view instanceof UINodeFacebook)
		{
			// When the login integration is not initialised no view is created for this node.
			if (GaiaApp.module().getFacebook().isInit())
			{
				UINodeFacebook uiNodeFacebook = (UINodeFacebook) view;
				// type 0 is the login button, anything else the user icon
				if (uiNodeFacebook.type == 0) {
					vw = new LoginButton(mContext);
				} else {
					vw = new FacebookUserIcon(mContext,uiNodeFacebook.cropped);
				}

			} else {
				return;
			}

		}
		else if (view instanceof UINodePdf)
		{
			vw = new PDFDrawView(mContext, (UINodePdf) view, getPageContainer());
		}
		else if (view instanceof UINodeMap)
		{
			vw = new MapContainerView(mContext, (UINodeMap) view,getPageContainer());

		}
		else if (view instanceof UINodePhotoVideo)
		{
			vw = new PhotoImageView(mContext, (UINodePhotoVideo)view);
		}
		else if(view instanceof UINodeDorlebex)
		{
			final UINodeDorlebex dorlebex = (UINodeDorlebex)view;
			// 0 - feed button, 1 - panel, 2 - banner
			if (dorlebex.type == 0)
			{
				vw = new FeedButton(mContext,view.rect.width());
			}
			else if (dorlebex.type == 1)
			{
				// The panel expands itself as soon as it reports ready.
				final PanelView dorlebexPanel = new PanelView(mContext);

				IOnPanelViewEventListener dorlebexListener = new IOnPanelViewEventListener()
				{
					@Override
					public void onPanelReady()
					{
						dorlebexPanel.expandPanelView();
					}
					@Override
					public void onPanelViewExpanded()
					{}
					@Override
					public void onPanelViewCollapsed()
					{}

				};
				dorlebexPanel.setOnPanelViewEventListener(dorlebexListener);
				vw = dorlebexPanel;
			}
			else if (dorlebex.type == 2)
			{
				// The banner is added here with content width, the node height and horizontal
				// centring, and shows itself once ready; vw stays null so the shared placement is
				// not applied.
				final DorlebexBanner dorlebexBanner = new DorlebexBanner(mContext);
				DorlebexBannerListener dorlebexBannerListener = new DorlebexBannerListener()
				{
					@Override
					public void onBannerReady()
					{
						super.onBannerReady();
						dorlebexBanner.showBanner();
					}
				};
				dorlebexBanner.setDorlebexBannerListener(dorlebexBannerListener);
				FrameLayout.LayoutParams dorlebexLayoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, view.rect.height());

				dorlebexLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				dorlebexLayoutParams.topMargin = view.rect.top;
				dorlebexLayoutParams.leftMargin = view.rect.left;
				addView(dorlebexBanner, dorlebexLayoutParams);
			}
		}
		else if (view instanceof UINodeEpub)
		{
			// Without an e-book in the magazine container no view is created for this node.
			EpubBook book = getMagContainer().getEpubBook();
			if (book != null)
			{
				vw = new ViewEpub(mContext, (UINodeEpub) view, book);
			}
		}else if (view instanceof UINode3DViewer)
		{
			vw = new View3DViewer(mContext, (UINode3DViewer) view);
		}

		// set layout params and add view to holder
		if (vw != null)
		{
			LayoutParams lpr = new LayoutParams(view.rect.width(), view.rect.height());
			lpr.gravity = Gravity.TOP;
			lpr.topMargin = view.rect.top;
			lpr.leftMargin = view.rect.left;
			addView(vw, lpr);
			if (vw instanceof IFieldView)
				fieldViews.add((IFieldView) vw);
			if (vw instanceof ILoadContent)
				contentLoaders.add((ILoadContent) vw);
		}
	}

	/**
	 * Creates the painter for a draw node; a node of any other type produces nothing. Each painter
	 * is kept in painters and in the given layer list, and is registered like views when it is a
	 * field or content loader.
	 */
	private void processNodeDrawable(UINodeDrawObject drawObject, List<DrawObjectBase> holder){
		DrawObjectBase draw = null;
		if (drawObject instanceof UINodeIndicatorColor)
		{
			draw = new DrawCircleIndicator(this, (UINodeIndicatorColor) drawObject);
		}
		else if (drawObject instanceof UINodeIndicatorPictures)
		{
			draw = new DrawPicturesIndicator(this, (UINodeIndicatorPictures) drawObject);
		}
		else if (drawObject instanceof UINodeColor)
		{
			draw = new DrawColor(this, (UINodeColor) drawObject);
		}
		else if (drawObject instanceof UINodeImage)
		{
			draw = new DrawImage(this, (UINodeImage) drawObject);
		}
		else if (drawObject instanceof UINodePlayMedia)
		{
			draw = new DrawPlayMedia(this, (UINodePlayMedia) drawObject);
		}
		else if (drawObject instanceof UINodeCheckbox)
		{
			draw = new DrawCheckbox(this, (UINodeCheckbox) drawObject);
		}
		else if (drawObject instanceof UINodeRadioButton)
		{
			draw = new DrawRadioButton(this, (UINodeRadioButton) drawObject);
		}

		if (draw != null)
		{
			painters.add(draw);
			holder.add(draw);
			if (draw instanceof IFieldView)
				fieldViews.add((IFieldView) draw);
			if (draw instanceof ILoadContent)
				contentLoaders.add((ILoadContent) draw);
		}
	}

	/**
	 * Reports the node rectangle itself, so a caller that changes the returned rectangle changes
	 * the node.
	 */
	@Override
	public Rect getSizeRect()
	{
		return mNodeContainer.rect;
	}

	/**
	 * The base container has no scroll offset; subclasses that scroll can override these.
	 */
	@Override
	public int getScrollXPos()
	{
		return 0;
	}

	@Override
	public int getScrollYPos()
	{
		return 0;
	}

	/**
	 * Asks the parent container to re-lay its children when this container's height changes; it
	 * has no effect when the height is unchanged or the parent is not a container view.
	 */
	public void updateHeight(int newHeight)
	{
		if (getParent() instanceof UIContainerView)
		{
			int currH = mNodeContainer.rect.height();
			if (currH == newHeight)
				return; // no need to update
			UIContainerView parent = (UIContainerView) getParent();
			parent.onChildHeightChanged(this, currH, newHeight);
		}
	}

	/**
	 * Moves every sibling container whose top is at or below the changed child's old bottom by the
	 * height difference, then resizes the child. Example: child 100 to 300 growing from 200 to 250
	 * gives delta 50; a sibling at top 320 moves to 370 and the child's bottom becomes 350.
	 * Siblings that are not container views do not move.
	 */
	protected void onChildHeightChanged(UIContainerView child, int oldHeight, int newHeight)
	{
		int delta = newHeight - oldHeight;
		// update positions of all children
		for (int ix = 0; ix < getChildCount(); ix++)
		{
			View view = getChildAt(ix);
			if (view != child && view instanceof UIContainerView)
			{
				UIContainerView childView = (UIContainerView) view;
				UINodeContainer node = childView.getNode();
				int top = node.rect.top;
				if (top >= child.getNode().rect.bottom)
				{
					node.rect.top = top + delta;
					node.rect.bottom += delta;
					// update views layout params
					LayoutParams par = (LayoutParams) childView.getLayoutParams();
					par.topMargin = node.rect.top;
					childView.setLayoutParams(par);
				}
			}
		}
		child.getNode().rect.bottom += delta;
		LayoutParams par = (LayoutParams) child.getLayoutParams();
		par.height = newHeight;
		child.setLayoutParams(par);

		// A scroll container also lengthens its scroll area so the added height can be scrolled
		// to.
		if (this instanceof ScrollContainerView)
		{
			UINodeContainerScroll scNode = (UINodeContainerScroll) getNode();
			scNode.scrollRect.bottom += delta;
		}

		requestLayout();
	}

	/**
	 * Reports whether the event lands on an active click touch node; the event position is offset
	 * by this view's left and top before being tested against the node rectangles.
	 */
	public boolean checkClick(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		int xp = x + getLeft();
		int yp = y + getTop();

		for (TouchNode node : mNodeContainer.touchChilds)
		{
			// event type 1 is a click
			if (node.active && node.event == 1)
			{
				if (node.rect.contains(xp, yp))
				{
					return true;
				}
			}
		}
		return false;
	}

	public List<TouchNode> getTouchNodes(){
		return mNodeContainer.touchChilds;
	}

	/**
	 * This container is added to its parent as itself; subclasses can override this to add a
	 * wrapping view instead.
	 */
	public ViewGroup getViewToAttach()
	{
		return this;
	}
}
