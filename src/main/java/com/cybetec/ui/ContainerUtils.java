/*
 * Recursive depth-first walks over an Android view hierarchy, all stateless static methods that
 * share no fields. Every walk reads children through getViewChildCount and getViewChildAt, so
 * containers implementing IAdapterContainer are walked by the children they report rather than by
 * the plain ViewGroup children. The walks fall into five groups: broadcasts that notify the
 * painters of each UIContainerView and the children implementing a callback interface; searches
 * that return the first matching view or node; form-field collection and checks; touch-event
 * bitmask calculation; and screen-visibility propagation that clips a visible rectangle as it
 * descends.
 */
package com.cybetec.ui;

import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.calc.node.touch.TouchNodeHyperlink;
import com.cybetec.calc.node.touch.TouchNodePlugin;
import com.cybetec.calc.node.touch.TouchNodeSearch;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerZoom;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.template.Command;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.ZoomContainerView;
import com.cybetec.ui.container.draw.DrawCheckbox;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.interfaces.IAdapterContainer;
import com.cybetec.ui.container.interfaces.IDynamicFocusView;
import com.cybetec.ui.container.interfaces.IFieldView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.container.interfaces.IPlugInUpdated;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IWholeScreen;
import com.cybetec.ui.container.scroll.PullToRefreshContainer;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.ui.container.view.PDFDrawView;
import com.cybetec.ui.container.view.ViewFieldEditText;
import com.cybetec.ui.container.view.ViewVideo;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.util.thread.BackgroundThread;

import java.util.List;

public class ContainerUtils {
	/**
	 * Child count used by every traversal here; an adapter-backed container answers with its own
	 * count, otherwise the standard ViewGroup count is used.
	 */
	private static int getViewChildCount(ViewGroup cont) {
		if (cont instanceof IAdapterContainer) {
			return ((IAdapterContainer)cont).getViewChildCount();
		} else {
			return cont.getChildCount();
		}
	}
	
	/**
	 * Pairs with getViewChildCount; the adapter's item is cast to View, so an adapter container
	 * must hand back View instances.
	 */
	private static View getViewChildAt(ViewGroup cont, int index) {
		if (cont instanceof IAdapterContainer) {
			return (View) ((IAdapterContainer)cont).getViewChildAt(index);
		} else {
			return cont.getChildAt(index);
		}
	}
	
	/**
	 * Pre-order broadcast: this container's painters are told first, then each child; a child that
	 * is both IDynamicFocusView and ViewGroup is notified and then also descended into.
	 */
	public static void dynamicFocusChanged(ViewGroup cont, int dynamicFocus) {
		if (cont instanceof UIContainerView) {
			UIContainerView contView = (UIContainerView)cont;
			for (DrawObjectBase draw : contView.painters) {
				draw.onDynamicFocusChanged(dynamicFocus);
			}
		}

		for (int index = 0; index < getViewChildCount(cont); index++) {
			View child = getViewChildAt(cont, index);
			
			if (child instanceof IDynamicFocusView) {
				((IDynamicFocusView)child).onDynamicFocusChanged(dynamicFocus);
			}
			if (child instanceof ViewGroup) {
				dynamicFocusChanged((ViewGroup)child, dynamicFocus);
			}
		}
	}
	
	/**
	 * Same pre-order pattern as dynamicFocusChanged: painters of a UIContainerView, then
	 * ILinkToPanel children, then recursion into every child group with the same arguments.
	 */
	public static void linkedPanelChanged(ViewGroup cont,
			int panelId, int panelSubId, int dataSetId, String keyValue) {
		if (cont instanceof UIContainerView) {
			UIContainerView contView = (UIContainerView)cont;
			for (DrawObjectBase draw : contView.painters) {
				draw.onLinkedPanelChanged(panelId, panelSubId, dataSetId, keyValue);
			}
		}

		for (int index = 0; index < getViewChildCount(cont); index++) {
			View child = getViewChildAt(cont, index);
			
			if (child instanceof ILinkToPanel) {
				((ILinkToPanel)child).onLinkedPanelChanged(panelId, panelSubId, dataSetId, keyValue);
			}
			if (child instanceof ViewGroup) {
				linkedPanelChanged((ViewGroup)child, panelId, panelSubId, dataSetId, keyValue);
			}
		}
		
	}
	
	/**
	 * Same pre-order pattern again, passing the plug-in to painters and to IPlugInUpdated children
	 * at every depth.
	 */
	public static void plugInChanged(ViewGroup cont, GMPlugIn pPlugIn) {
		if (cont instanceof UIContainerView) {
			UIContainerView contView = (UIContainerView)cont;
			for (DrawObjectBase draw : contView.painters) {
				draw.onPlugInUpdated(pPlugIn);
			}
		}

		for (int index = 0; index < getViewChildCount(cont); index++) {
			View child = getViewChildAt(cont, index);
			
			if (child instanceof IPlugInUpdated) {
				((IPlugInUpdated)child).onPlugInUpdated(pPlugIn);
			}
			if (child instanceof ViewGroup) {
				plugInChanged((ViewGroup)child, pPlugIn);
			}
		}
	}
	
	/**
	 * Keeps only the events the given touch nodes handle at the point and that no child container
	 * claims: (node ^ child) & node equals node & ~child. Example: nodeEvents 0x18 and childEvents
	 * 0x50 give 0x48 after the XOR and 0x08 after the AND.
	 */
	public static int getBindedEvents(ViewGroup cont, List<TouchNode> layoutNodes, int x, int y) {
		int childEvents = getChildrenTouchEvents(cont, x, y);
		int nodeEvents = getViewTouchEvents(layoutNodes, x, y);
		int availableEvents = nodeEvents ^ childEvents;
		availableEvents &= nodeEvents;
		return availableEvents;
	}
	
	/**
	 * ORs together the event flags of touch nodes found under the point in descendant containers,
	 * with the point given in this container's coordinates.
	 */
	public static int getChildrenTouchEvents(ViewGroup cont, int x, int y) {
		int events = 0;
		
		for (int i = 0; i < getViewChildCount(cont); i++) {
			View view = getViewChildAt(cont, i);
			if (view instanceof ViewGroup) {
				ViewGroup vg = (ViewGroup) view;
				
				// Moves the point into the child's content coordinates, counting its scroll.
				// Example: x=100, left=40, scrollX=10 gives xChild=70.
				int xChild = x - vg.getLeft() + vg.getScrollX();
				int yChild = y - vg.getTop() + vg.getScrollY();
				
				UINodeContainer node = null;
				if (vg instanceof UIContainerView) {
					node = ((UIContainerView)vg).getNode();
				}
				else if (vg instanceof BasePageContainerView) {
					node = ((BasePageContainerView)vg).getNode();
				}
				
				// A known container node that is hidden, or that does not contain the point in its
				// local visible rect, is skipped together with its whole subtree, because continue
				// also bypasses the recursion below; plain groups without a node are descended
				// into unchecked.
				if (node != null) {
					if (!node.visible) {
						continue;
					}
					Rect rect = new Rect(); 
					vg.getLocalVisibleRect(rect);
					
					if (!rect.contains(xChild, yChild)) {
						continue;
					}
					events |= getViewTouchEvents(node.touchChilds, xChild, yChild);
				}
				
				events |= getChildrenTouchEvents(vg, xChild, yChild);
			}
			else if (view instanceof ViewFieldEditText) {
				ViewFieldEditText fav = (ViewFieldEditText) view;
				if ((fav.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) > 0) {
					int xChild = x - fav.getLeft();
					int yChild = y - fav.getTop();
						
					Rect rect = new Rect(); 
					fav.getLocalVisibleRect(rect);
					
					if (rect.contains(xChild, yChild)) {	// TODO - should we check the artwork rect?
						Layout layout = fav.getLayout();
						if (layout != null && layout.getHeight() > fav.getHeight()) {
							events |= 0x10;
						}
					}
				}
			}
		}
		// keep the paired event flags in sync
		if ((events & 0x8) > 0) {
			// Each flag of a pair forces the other, so 0x8 and 0x40 always come out together, as
			// do 0x10 and 0x80. Example: events 0x80 becomes 0x90. One pass suffices because the
			// two pairs share no bits.
			events |= 0x40;
		}
		if ((events & 0x40) > 0) {
			events |= 0x8;
		}
		if ((events & 0x10) > 0) {
			events |= 0x80;
		}
		if ((events & 0x80) > 0) {
			events |= 0x10;
		}
		
		return events;
	}
	
	/**
	 * Only active nodes whose rect contains the point count; an empty list yields 0. The point
	 * must be in the same coordinate space as the node rects.
	 */
	private static int getViewTouchEvents(List<TouchNode> layoutNodes, int x, int y) {
		int events = 0;
		for (TouchNode node : layoutNodes) {
			if (node.active && node.rect.contains(x, y)){
				events |= node.event;
			}
		}
		return events;
	}
	
	/**
	 * Notifies the view, then its painters, then every descendant, and only afterwards empties a
	 * UIContainerView. Removing the views before the loop would leave a plain container reporting
	 * no children, so its descendants would never get onDelete.
	 */
	public static void delete(View cont) {
		if (cont instanceof ILifeCycle) {
			((ILifeCycle) cont).onDelete();
		}
		if (cont instanceof UIContainerView) {
			UIContainerView tuic = (UIContainerView) cont;
			
			for (int i=0; i<tuic.painters.size(); i++) {
				DrawObjectBase draw = tuic.painters.get(i);
				
				if (draw instanceof ILifeCycle) {
					((ILifeCycle) draw).onDelete();
				}
			}
		}
		if (cont instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) cont;
			
			for (int i=0; i<getViewChildCount(vg); i++) {
				View childView = getViewChildAt(vg, i);

				delete(childView);
			}
		}
		if (cont instanceof UIContainerView) {
			((UIContainerView) cont).removeAllViews();
		}
	}

	/**
	 * Parent first, then children; Android visibility is not checked, so hidden subtrees are
	 * paused too.
	 */
	public static void pause(View cont) {
		if(cont instanceof ILifeCycle) {
			((ILifeCycle) cont).onPause();
		}
		if (cont instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) cont;
			
			for (int i=0; i<getViewChildCount(vg); i++) {
				pause(getViewChildAt(vg, i));
			}
		}
	}

	/**
	 * Mirror of pause with the same parent-first order and no visibility check.
	 */
	public static void resume(View cont) {
		if(cont instanceof ILifeCycle) {
			((ILifeCycle) cont).onResume();
		}

		if (cont instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) cont;
			
			for (int i=0; i<getViewChildCount(vg); i++) {
				resume(getViewChildAt(vg, i));
			}
		}
	}

	/**
	 * Looks for the node among the touch nodes of descendant UIContainerViews, using equals; the
	 * nodes of the starting view itself are not examined. The walk stops at the first match, and
	 * no children yields false.
	 */
	public static boolean findTouchNode(ViewGroup view, TouchNode value) {
		boolean result = false;
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			
			if (v instanceof UIContainerView) {
				List<TouchNode> list = ((UIContainerView) v).getTouchNodes();
				
				if (list != null && !list.isEmpty()) {
					for (TouchNode node : list) {
						if (node.equals(value)) {
							result = true;
						}
					}
				}
			}
			
			// Descends only while nothing has been found, so the result of an earlier match is not
			// overwritten.
			if ( !result && v instanceof ViewGroup) {
				result = findTouchNode((ViewGroup)v, value);
			}
			
			if (result) {
				break;
			}
		}

		return result;
	}

	/**
	 * A flipper matches when its panel id equals panelId and either its article equals
	 * panelArticle (TextUtils.equals, so two nulls match) or the node lies inside it. A flipper
	 * with the right id that fails the second test is still searched inside. A root that is not
	 * VISIBLE returns null, which prunes hidden subtrees at every depth.
	 */
	public static FlipperContainerView findFlipper(ViewGroup view, TouchNode node, int panelId, String panelArticle) {
		FlipperContainerView result = null;
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof FlipperContainerView) {
				FlipperContainerView vview = (FlipperContainerView) v;
				
				if (vview.getPanelId() == panelId) {
					if (TextUtils.equals(vview.getPanelArticle(), panelArticle) || findTouchNode(vview, node)) {
						// Find flipper view with panelId
						result = vview;
					}
				}
			}
			
			if (result == null && v instanceof ViewGroup) {
				// Find flipper view with panelId
				result = findFlipper((ViewGroup)v, node, panelId, panelArticle);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * Returns the first flipper met depth-first under visible groups; once a flipper is found its
	 * siblings and any flippers nested inside it are never looked at.
	 */
	public static FlipperContainerView findFlipper(ViewGroup view) {
		FlipperContainerView result = null;
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof FlipperContainerView) {
				FlipperContainerView vview = (FlipperContainerView) v;
				result = vview;
				break;
			}
			
			if (result == null && v instanceof ViewGroup) {
				result = findFlipper((ViewGroup)v);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * Like the panel-and-article search, but the panel id alone decides the match.
	 */
	public static FlipperContainerView findFlipper(ViewGroup view, int panelId) {
		FlipperContainerView result = null;
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof FlipperContainerView) {
				FlipperContainerView vview = (FlipperContainerView) v;
				
				if (vview.getPanelId() == panelId) {
					// Find flipper view with panelId
					result = vview;
				}
			}
			
			if (result == null && v instanceof ViewGroup) {
				// Find flipper view with panelId
				result = findFlipper((ViewGroup)v, panelId);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * Walks up the parents to the nearest flipper whose orientation is accepted: orientation 2
	 * skips horizontal flippers, 1 skips vertical ones, and any other value takes the nearest
	 * flipper of either kind. Example: orientation 1 with a vertical flipper as the direct parent
	 * keeps climbing to a horizontal one. Returns null at the root.
	 */
	public static FlipperContainerView findFlipperUp(View view, int orientation) {
		FlipperContainerView result = null;
		ViewParent parent = view.getParent();

		while (parent != null) {
			if (parent instanceof FlipperContainerView) {
				FlipperContainerView vview = (FlipperContainerView) parent; 
				if (vview.isHorizontal()) {
					if (orientation != 2) {
						result = vview;
						break;
					}
				}
				else {
					if (orientation != 1) {
						result = vview;
						break;
					}
					
				}
			}
			
			parent = parent.getParent();
		}
		return result;
	}

	/**
	 * First ScrollContainerView with the panel id, found depth-first; invisible roots and subtrees
	 * give null.
	 */
	public static ScrollContainerView findScroll(ViewGroup view, int panelId) {
		ScrollContainerView result = null;
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof ScrollContainerView) {
				ScrollContainerView vview = (ScrollContainerView) v;
				if (vview.getPanelId() == panelId) {
					// Find scroll view with panelId
					result = vview;
				}
			}
			
			if ( result == null && v instanceof ViewGroup) {
				// Find scroll view with panelId
				result = findScroll((ViewGroup)v, panelId);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * Matches by reference identity of the zoom node, not by equals; visibility pruning as in the
	 * other searches.
	 */
	public static ZoomContainerView findZoom(ViewGroup view, UINodeContainerZoom nodeZoom) {
		ZoomContainerView result = null;
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof ZoomContainerView) {
				ZoomContainerView vview = (ZoomContainerView) v;
				if (vview.getNode() == nodeZoom) {
					// Find zoom view for the node
					result = vview;
				}
			}
			
			if ( result == null && v instanceof ViewGroup) {
				// Find zoom view for the node
				result = findZoom((ViewGroup)v, nodeZoom);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}

	/**
	 * The candidate panel decides for itself through check; a panel that refuses is cleared back
	 * to null so its children are still searched.
	 */
	public static SimplePanelContainerView findShowHidePanel(ViewGroup view, int panelId, String article) {
		SimplePanelContainerView result = null;

		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);

			if (v instanceof SimplePanelContainerView) {
				result = (SimplePanelContainerView) v; 
				
				if (!result.check(panelId, article)) {
					result = null;
				}
			}
			
			if (result == null && v instanceof ViewGroup) {
				result = findShowHidePanel((ViewGroup)v, panelId, article);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * First SimplePanelContainerView with the panel id, with the usual visibility pruning.
	 */
	public static SimplePanelContainerView findPanel(ViewGroup view, int panelId) {
		SimplePanelContainerView result = null;
		if (view.getVisibility() != View.VISIBLE) {
			return result;
		}
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof SimplePanelContainerView) {
				SimplePanelContainerView vview = (SimplePanelContainerView) v;
				if (vview.getPanelId() == panelId) {
					// Find panel with panelId
					result = vview;
				}
			}
			
			if ( result == null && v instanceof ViewGroup) {
				// Find panel with panelId
				result = findPanel((ViewGroup)v, panelId);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * Unlike the other searches here, it does not check visibility, so a web view inside a hidden
	 * group can be returned.
	 */
	public static ViewWeb findWebView(ViewGroup view) {
		ViewWeb result = null;
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof ViewWeb) {
				result = (ViewWeb)v;
				break;
			}
			
			if ( result == null && v instanceof ViewGroup) {
				result = findWebView((ViewGroup)v);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * Generic depth-first search with no visibility check; a ViewGroup matching cls is returned
	 * before its own children are looked at. The unchecked cast matches because cls.isInstance
	 * accepted the view.
	 */
	public static <T extends View> T findView(ViewGroup viewGroup, Class<T> cls) {
		for (int i=0; i<getViewChildCount(viewGroup); i++) {
			View v = getViewChildAt(viewGroup, i);
			if (cls.isInstance(v)) {
				return (T)v;
			}
			
			if ( v instanceof ViewGroup) {
				v = findView((ViewGroup)v, cls);
				if (v != null) {
					return (T)v;
				}
			}
		}
		return null;
	}
	
	/**
	 * A ViewWeb ends the search in its own group even when its URL is null; the caller then goes
	 * on scanning the remaining siblings, so a later ViewWeb elsewhere may still supply a URL.
	 */
	public static String getWebUrl(ViewGroup view) {
		String result = null;
		for (int i=0; i<getViewChildCount(view); i++) {
			View v = getViewChildAt(view, i);
			if (v instanceof ViewWeb) {
				ViewWeb vweb = ((ViewWeb)v);
				result = vweb.getWeb().getUrl();
				break;
			}
			
			if ( result == null && v instanceof ViewGroup) {
				result = getWebUrl((ViewGroup)v);
			}
			
			if (result != null) {
				break;
			}
		}

		return result;
	}
	
	/**
	 * The container's own touch nodes come before any child's, and four kinds qualify: search
	 * nodes, web-search hyperlinks, SEARCH_EPUB commands and search plug-ins. The first qualifying
	 * node found depth-first is returned, or null.
	 */
	public static TouchNode findSearchTouchNode(ViewGroup layout) {
		//should search at the same layout first...
		if (layout instanceof UIContainerView) {
			UIContainerView uiContainer = ((UIContainerView)layout);
			for (TouchNode node : uiContainer.getNode().touchChilds) {
				if (node instanceof TouchNodeSearch ||
						(node instanceof TouchNodeHyperlink && ((TouchNodeHyperlink)node).isWebSearch) ||
						(node instanceof TouchNodeCommand && ((TouchNodeCommand)node).command == Command.SEARCH_EPUB) ||
						(node instanceof TouchNodePlugin && (((TouchNodePlugin) node).isSearch()))) {
					return node;
				}
			}
		}
		
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);

			if ( v instanceof ViewGroup) {
				TouchNode node = findSearchTouchNode((ViewGroup)v);
				if (node != null) {
					return node;
				}
			}
		}

		return null;
	}

	/**
	 * A null tag refreshes every field view; otherwise only views holding that key are refreshed.
	 * Visibility is not considered.
	 */
	public static void updateUserFields(ViewGroup layout, String tag) {
		if (layout instanceof UIContainerView) {
			UIContainerView uiContainer = ((UIContainerView)layout);
			for (IFieldView view : uiContainer.fieldViews) {
				if (tag == null || view.hasKey(tag)) {
					view.onUpdate();
				}
			}
		}
		
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof ViewGroup) {
				updateUserFields((ViewGroup)v, tag);
			}
		}
	}

	/**
	 * True as soon as any ViewFieldEditText appears at any depth; a UIContainerView whose node is
	 * not visible is skipped with its subtree, while Android view visibility is not looked at.
	 */
	public static boolean areActiveEditableUserFields(ViewGroup layout) {
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof ViewFieldEditText ) {
				return true;
			} else if ( v instanceof ViewGroup) {
				if (v instanceof UIContainerView && !((UIContainerView)v).getNode().visible) {
					continue;
				}
				if (areActiveEditableUserFields((ViewGroup)v)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Appends to the caller's list in pre-order tree order, leaving out views whose field to
	 * upload is null; the list is not cleared first.
	 */
	public static void prepareUpload(ViewGroup layout, List<FieldBase> fields) {
		if (layout instanceof UIContainerView) {
			UIContainerView uiContainer = ((UIContainerView)layout);
			for (IFieldView view : uiContainer.fieldViews) {
				if (view.getFieldToUpload() != null) {
					fields.add(view.getFieldToUpload());
				}
			}
		}
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof ViewGroup ) {
				prepareUpload((ViewGroup)v, fields);
			}
		}
	}

	/**
	 * With onlyVisibleFields, a group that is not VISIBLE is skipped with everything under it.
	 * Each non-null key returned by passField is appended to errorKeys, so an empty list
	 * afterwards means every checked field passed.
	 */
	public static void checkFields(ViewGroup layout, boolean logged, boolean onlyVisibleFields, List<String> errorKeys) {
		if (onlyVisibleFields && layout.getVisibility() != View.VISIBLE) {
			return;
		}

		if (layout instanceof UIContainerView) {
			UIContainerView uiContainer = ((UIContainerView)layout);
			for (IFieldView view : uiContainer.fieldViews) {
				String key = view.passField(logged);
				if (key != null) {
					errorKeys.add(key);
				}
			}
		}
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof ViewGroup ) {
				checkFields((ViewGroup)v, logged, onlyVisibleFields, errorKeys);
			}
		}
	}
	
	/**
	 * Pre-order walk asking every field view in every UIContainerView to clear itself after an
	 * upload.
	 */
	public static void clearFieldsOnUpload(ViewGroup layout) {
		if (layout instanceof UIContainerView) {
			UIContainerView uiContainer = ((UIContainerView)layout);
			for (IFieldView view : uiContainer.fieldViews) {
				view.clearFieldOnUpload();
			}
		}
		
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof ViewGroup ) {
				clearFieldsOnUpload((ViewGroup)v);
			}
		}
	}
	
	/**
	 * Same walk as clearFieldsOnUpload, with the page-open clearing callback instead.
	 */
	public static void clearFieldsOnPageOpen(ViewGroup layout) {
		if (layout instanceof UIContainerView) {
			UIContainerView uiContainer = ((UIContainerView)layout);
			for (IFieldView view : uiContainer.fieldViews) {
				view.clearFieldOnPageOpen();
			}
		}
		
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof ViewGroup ) {
				clearFieldsOnPageOpen((ViewGroup)v);
			}
		}
	}

	/**
	 * A null layout gives false. With isOnlyVisible, a UIContainerView whose node is hidden
	 * answers false for its whole subtree, and the search then moves on to its siblings.
	 */
	public static boolean isKeyFieldDisplayed(ViewGroup layout, String key, boolean isOnlyVisible) {
		if (layout == null) {
			return false;
		}
		
		if (layout instanceof UIContainerView) {
			UIContainerView uiContainer = ((UIContainerView)layout);
			
			if (isOnlyVisible && !uiContainer.getNode().visible) {
				return false;
			}
			
			for (IFieldView view : uiContainer.fieldViews) {
				if (view.hasKey(key)) {
					return true;
				}
			}
		}
		
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof ViewGroup ) {
				if (isKeyFieldDisplayed((ViewGroup)v, key, isOnlyVisible)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Stops at the first visible vertical ScrollContainerView on each branch and never descends
	 * into it. It scrolls that view up by however much the focused field sits lower than yPosition
	 * allows. Example: height 1920, deltaY 0, field top 1500 and height 100 leave 320 below the
	 * field; yPosition 800 gives delta 480.
	 */
	public static void onKeyboardAppeared(ViewGroup layout, int deltaY, int yPosition) {
		if ((layout instanceof ScrollContainerView && ((ScrollContainerView) layout).isVertical())
				&& layout.getVisibility() == View.VISIBLE) {
			ScrollContainerView scroll = (ScrollContainerView) layout;
			EditText field = getFocusedInputField(scroll);
			if (field != null) {
				int[] location = new int[2];
				field.getLocationOnScreen(location);
				int delta = yPosition - (Environment.getInstance().height + deltaY - location[1] - field.getHeight());
				if (delta > 0) {
					scroll.scrollUpBy(delta);
				}
			}
		} else {
			for (int i=0; i<getViewChildCount(layout); i++) {
				View v = getViewChildAt(layout, i);
				if ( v instanceof ViewGroup) {
					onKeyboardAppeared((ViewGroup)v, deltaY, yPosition);
				}
			}
		}
	}
	
	/**
	 * First focused EditText found depth-first, or null; an EditText that is not focused is not
	 * descended into.
	 */
	public static EditText getFocusedInputField(ViewGroup layout) {
		for (int i=0; i<getViewChildCount(layout); i++) {
			View v = getViewChildAt(layout, i);
			if ( v instanceof EditText ) {
				EditText field = (EditText) v;
				if (field.isFocused()) {
					return field;
				}
			} else if ( v instanceof ViewGroup) {
				EditText field = getFocusedInputField((ViewGroup)v);
				if (field != null) {
					return field;
				}
			}
		}
		return null;
	}

	
	/**
	 * Always returns false; the recursive results are ignored. A group that is not VISIBLE is
	 * skipped, but a hidden child group that implements IFocus is still notified directly by its
	 * parent before its own call returns early.
	 */
	public static boolean onFocusObtained(ViewGroup viewGroup, boolean obtained, boolean normal) {
		if (viewGroup.getVisibility() != View.VISIBLE) {
			return false;
		}
		
		if (viewGroup instanceof UIContainerView) {
			UIContainerView tuic = (UIContainerView) viewGroup;
			for (DrawObjectBase draw : tuic.painters) {
				if (draw instanceof IFocus) {
					((IFocus) draw).onFocusObtained(obtained, normal);
				}
			}
		}
		
		for (int i=0; i<getViewChildCount(viewGroup); i++) {
			View v = getViewChildAt(viewGroup, i);
			if ( v instanceof IFocus ) {
				((IFocus)v).onFocusObtained(obtained, normal);
			}
			if ( v instanceof ViewGroup ) {
				onFocusObtained((ViewGroup) v, obtained, normal);
			}
		}
		return false;
	}
	
	/**
	 * PDF views are not descended into; every PDF view found at any depth is fitted to its width.
	 */
	public static void fitPdfByWidth(ViewGroup viewGroup) {
		for (int i=0; i<getViewChildCount(viewGroup); i++) {
			View v = getViewChildAt(viewGroup, i);
			if ( v instanceof PDFDrawView ) {
				((PDFDrawView)v).fitByWidth();
			}
			else if ( v instanceof ViewGroup ) {
				fitPdfByWidth((ViewGroup)v);
			}
		}
	}
	
	/**
	 * Same walk as fitPdfByWidth, fitting every PDF view to its page.
	 */
	public static void fitPdfByPage(ViewGroup viewGroup) {
		for (int i=0; i<getViewChildCount(viewGroup); i++) {
			View v = getViewChildAt(viewGroup, i);
			if ( v instanceof PDFDrawView ) {
				((PDFDrawView)v).fitByPage();
			}
			else if ( v instanceof ViewGroup ) {
				fitPdfByPage((ViewGroup)v);
			}
		}
	}

	/**
	 * Starts every video view whose media node is the same object as node, not only the first one
	 * found.
	 */
	public static void playVideo(ViewGroup viewGroup, UINodeVideo node) {
		for (int i=0; i<getViewChildCount(viewGroup); i++) {
			View v = getViewChildAt(viewGroup, i);
			if ( v instanceof ViewVideo ) {
				ViewVideo vview = (ViewVideo)v;
				if (vview.nodeMedia == node) {
					vview.startVideo();
				}
			}
			else if ( v instanceof ViewGroup ) {
				playVideo((ViewGroup)v, node);
			}
		}
		
	}

	/**
	 * Pre-order walk passing itemId to every DrawCheckbox painter at every depth.
	 */
	public static void resetCheckboxes(ViewGroup viewGroup, int itemId) {
		if (viewGroup instanceof UIContainerView) {
			UIContainerView uiContainer = (UIContainerView) viewGroup;
			for (DrawObjectBase draw : uiContainer.painters) {
				if (draw instanceof DrawCheckbox) {
					((DrawCheckbox)draw).resetValue(itemId);
				}
			}
		}
		
		for (int i=0; i<getViewChildCount(viewGroup); i++) {
			View v = getViewChildAt(viewGroup, i);
			if ( v instanceof ViewGroup ) {
				resetCheckboxes((ViewGroup) v, itemId);
			}
		}
	}
	
	//search for the static images inside the container...
	public static void loadChildStaticImages(ViewGroup container, BackgroundThread thread, CreationMonitor monitor) {
		// A UIContainerView loads its own static images and is not walked here, each with a fresh
		// listener from the monitor; only other groups are descended into.
		for (int i=0; i<getViewChildCount(container); i++) {
			View v = getViewChildAt(container, i);
			if ( v instanceof ViewGroup ) {
				if (v instanceof UIContainerView) {
					((UIContainerView)v).loadStaticImages(thread, monitor.createNewListener());
				}
				else {
					loadChildStaticImages((ViewGroup)v, thread, monitor);
				}
			}
		}
	}
	
	//search for the static images inside the container...
	public static void unloadChildStaticImages(ViewGroup container) {
		// Same split as the loading walk: UIContainerViews unload their own images and are not
		// descended into here.
		for (int i=0; i<getViewChildCount(container); i++) {
			View v = getViewChildAt(container, i);
			if ( v instanceof ViewGroup ) {
				if (v instanceof UIContainerView) {
					((UIContainerView)v).unloadStaticImages();
				}
				else {
					unloadChildStaticImages((ViewGroup)v);
				}
			}
		}
	}
	
	/**
	 * The starting visible rect is the container's own size in its coordinates. When the container
	 * has not been laid out (0 by 0), a pull-to-refresh wrapper is swapped for its scroll view and
	 * the size is taken from IScreenPosition if available; the swapped view is also the one
	 * walked.
	 */
	public static void onScreenChanged(ViewGroup container, boolean isVisible) {
		int width = container.getWidth();
		int height = container.getHeight();
		
		if (width == 0 && height == 0) {
			if ( container instanceof PullToRefreshContainer) {
				container = ((PullToRefreshContainer) container).getScrollView();
			}
			if (container instanceof IScreenPosition) {
				IScreenPosition ospVisible = (IScreenPosition) container;
				width = ospVisible.getSizeRect().width();
				height = ospVisible.getSizeRect().height();
			}
		}
		
		onScreenChanged(container, isVisible, new Rect(0, 0, width, height));
	}
	
	/**
	 * visibleRect is the part of this container that is on screen, in its own coordinates; each
	 * child gets a rect clipped to its bounds and shifted into its own coordinates.
	 */
	private static void onScreenChanged(ViewGroup container, boolean isVisible, Rect visibleRect) {
		if (container instanceof IWholeScreen) {
			onWholeScreenChanged(container, isVisible);
			return;
		}
		
		// Scrolling shifts the visible window into content coordinates. Example: rect
		// (0,0,1080,1920) with scrollY 500 becomes (0,500,1080,2420). A scroll view that has not
		// been laid out uses its stored IScreenPosition scroll instead.
		if (container instanceof HorizontalScrollView || container instanceof ScrollView) {
			int dx = container.getScrollX();
			int dy = container.getScrollY();
			
			if (container.getWidth() == 0 && container.getHeight() == 0) {
				if (container instanceof IScreenPosition) {
					IScreenPosition position = (IScreenPosition) container;
					dx = position.getScrollXPos();
					dy = position.getScrollYPos();
				}
			}
			visibleRect.left += dx;
			visibleRect.right += dx;
			visibleRect.top += dy;
			visibleRect.bottom += dy;
		}
		
		// check visibility of the container
		isVisible &= container.getVisibility() == View.VISIBLE;
		
		// Painters that load static content are skipped; each other screen-aware painter is
		// visible when its rect meets visibleRect. The rect is copied first because Rect.intersect
		// changes the rect it is called on.
		if (container instanceof UIContainerView) {
			for (DrawObjectBase draw : ((UIContainerView)container).painters) {
				if (draw instanceof IScreenChanged) {
					if (!(draw instanceof ILoadContent) || !((ILoadContent)draw).isStaticContent()) {
						Rect testRect = new Rect(draw.getRect());
						boolean testVisible = isVisible && testRect.intersect(visibleRect);
						
						((IScreenChanged)draw).onScreenChanged(testVisible);
					}
				}
			}
		}
		for (int i=0; i<getViewChildCount(container); i++) {
			View v = getViewChildAt(container, i);
			
			// Adapter children get the visibility without any clipping, and non-group children of
			// an adapter container are not notified.
			if (container instanceof IAdapterContainer) {
				if (v instanceof ViewGroup) {
					onWholeScreenChanged((ViewGroup)v, isVisible);
				}
			}
			else {
				if (v instanceof PullToRefreshContainer) {
					v = ((PullToRefreshContainer) v).getScrollView();
				}
				
				// Position and size of the child; right and bottom hold its width and height here,
				// not edges. A child not yet laid out takes both from its IScreenPosition size
				// rect.
				Rect testRect = new Rect();
				int left = v.getLeft();
				int top = v.getTop();
				int right = v.getWidth();
				int bottom = v.getHeight();
				
				if (right == 0 && bottom == 0 && v instanceof IScreenPosition) {
					IScreenPosition position = (IScreenPosition) v;
					Rect rect = position.getSizeRect();
					left = rect.left;
					top = rect.top;
					right = rect.width();
					bottom = rect.height();
				}
				
				// Clips visibleRect to the child and shifts it into child coordinates. Example:
				// child left 100, width 300, visibleRect left 0 and right 250 gives left 0 and
				// right 300 - (400 - 250) = 150. With visibleRect right 80 the right edge becomes
				// -20 and the child counts as off screen.
				testRect.left = 0;
				if (visibleRect.left > left) {
					testRect.left += visibleRect.left - left;
				}
				testRect.right = right;
				if (visibleRect.right < left + right) {
					testRect.right -= (left + right) - visibleRect.right;
				}
				testRect.top = 0;
				if (visibleRect.top > top) {
					testRect.top += visibleRect.top - top;
				}
				testRect.bottom = bottom;
				if (visibleRect.bottom < top + bottom) {
					testRect.bottom -= (top + bottom) - visibleRect.bottom;
				}
				
				// Visible only if every ancestor was visible, the child itself is VISIBLE, and the
				// clipped rect still overlaps the child's own 0..width by 0..height area.
				boolean testVisible = isVisible &&
						(v.getVisibility() == View.VISIBLE && 
					testRect.right > 0 &&
					testRect.bottom > 0 &&
					testRect.left < right &&
					testRect.top < bottom);
				
				if (v instanceof IScreenChanged) {
					((IScreenChanged)v).onScreenChanged(testVisible);
				}
				if (v instanceof ViewGroup) {
					onScreenChanged((ViewGroup)v, testVisible, testRect);
				}
			}
		}
	}
	
	/**
	 * Passes the same visibility to the whole subtree without clipping. A child that is both a
	 * group and IScreenChanged is only descended into, never notified itself; painters are
	 * filtered as in the clipped walk.
	 */
	public static void onWholeScreenChanged(ViewGroup container, boolean isVisible) {
		if (container instanceof UIContainerView) {
			for (DrawObjectBase draw : ((UIContainerView)container).painters) {
				if (draw instanceof IScreenChanged) {
					if (!(draw instanceof ILoadContent) || !((ILoadContent)draw).isStaticContent()) {
						((IScreenChanged)draw).onScreenChanged(isVisible);
					}
				}
			}
		}
		for (int i=0; i<getViewChildCount(container); i++) {
			View v = getViewChildAt(container, i);

			if (v instanceof ViewGroup) {
				onWholeScreenChanged((ViewGroup)v, isVisible);
			}
			else if (v instanceof IScreenChanged) {
				((IScreenChanged)v).onScreenChanged(isVisible);
			}
		}
	}

	/**
	 * Adds each view's left and top minus its own scroll offsets while climbing, stopping once the
	 * parent is cont, so cont's own offset is never added. Example: view left 20 inside a group at
	 * left 50 whose parent is cont, with no scrolling, gives x = 70. If cont is not an ancestor,
	 * the sum runs up to the first parent that is not a View.
	 */
	public static void getViewPosInContainer(ViewGroup cont, View view, Point posInCont) {
		posInCont.y = 0;
		posInCont.x = 0;
		while (true) {
			posInCont.x += view.getLeft() - view.getScrollX();
			posInCont.y += view.getTop() - view.getScrollY();
			ViewParent parent = view.getParent();
			if (parent != null && parent instanceof View) {
				view = (View)parent;
				if (parent == cont) {
					break;
				}
			} else {
				break;
			}
		}
	}
}
