/*
 * Builds the display and touch tree for one page: startProcess places a root container at the
 * page's position, adds page-level gesture nodes chosen by the page's type and floating mode, and
 * puts an inner origin-based container inside it for the page colour, screen picture and panel
 * content built by ProcessPanel. It then reshapes that inner tree by wrapping sandwiched draw
 * objects, pulling negative offsets back into parent containers, and collecting a sorted tab
 * order, before logging the tree. The static createCommandTouchNode maps a Command plus its
 * article context to the touch node that carries it out, returning null when required data is
 * missing. startProcess reads the sibling pages and other pop-up trees held by the CalcPage, and
 * those pop-up trees must already be built.
 */
package com.cybetec.calc.node;

import android.graphics.Rect;
import android.net.Uri;
import android.util.SparseIntArray;

import com.cybetec.calc.CalcPage;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeAddToCart;
import com.cybetec.calc.node.touch.TouchNodeBuyRemote;
import com.cybetec.calc.node.touch.TouchNodeCheckout;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeEdition;
import com.cybetec.calc.node.touch.TouchNodeEpub;
import com.cybetec.calc.node.touch.TouchNodeHyperlink;
import com.cybetec.calc.node.touch.TouchNodeImage;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodeOpenPage;
import com.cybetec.calc.node.touch.TouchNodePageGroup;
import com.cybetec.calc.node.touch.TouchNodePlayVideo;
import com.cybetec.calc.node.touch.TouchNodePlugin;
import com.cybetec.calc.node.touch.TouchNodeReplaceArticle;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelDirection;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelNumber;
import com.cybetec.calc.node.touch.TouchNodeSearch;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.calc.node.touch.TouchNodeShare;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeDrawObject;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeView;
import com.cybetec.field.type.FieldBase;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;
import com.cybetec.model.template.article.BasePanel;
import com.cybetec.model.template.article.Panel;
import com.cybetec.model.template.page.Page;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PageUITree {
	
	/**
	 * The page whose model (m) and built values (b) drive every step of startProcess.
	 */
	public Page page;
	/**
	 * Root of the built tree; null until startProcess runs, and read through other trees'
	 * containers when pop-ups register drag nodes.
	 */
	public UINodeContainer container;
	/**
	 * Its visible flag is read by other pages' startProcess to decide which floating pop-up type
	 * was last shown.
	 */
	public StackItem stackItem;
	
	/**
	 * Shared owner of the sibling-page state and the list of pop-up trees that startProcess reads
	 * and writes.
	 */
	CalcPage mCalcPage;
	
	int mPageNumberCounter;
	
	/**
	 * Only stores references; no node exists until startProcess is called.
	 */
	public PageUITree(CalcPage calcPage, Page page, StackItem stackItem) {
		mCalcPage = calcPage;
		this.page = page;
		this.stackItem = stackItem;
	}
	
	
	/**
	 * Assigned in startProcess only for page types 0 and 1 that have a sibling page or a
	 * collection to load.
	 */
	TouchNodeScrollPage tnScrollPage;
	SparseIntArray mLinkToPanelCount = new SparseIntArray();
	
	public void startProcess() {
		// rect positions the root in its parent's coordinates, while nrect has the same size at
		// the origin for everything inside the root; e.g. a page at left 100, top 50, size 300x200
		// gives rect (100,50,400,250) and nrect (0,0,300,200).
		Rect rect = new Rect(page.b.left, page.b.top, page.b.left + page.b.width, page.b.top + page.b.height);
		Rect nrect = new Rect(0, 0, page.b.width, page.b.height);
		
		// Root container: no parent and depth 0, so resolveNegativeMargins stops climbing here.
		container = new UINodeContainer(rect, null, 0, null);
		
		if (page.m.type == 0 || page.m.type == 1) {
			// create page scroller when there are sibling pages to scroll to
			if (mCalcPage.resultData.siblingPages.getLeftPage() != null || mCalcPage.resultData.siblingPages.getRightPage() != null || mCalcPage.resultData.siblingPages.needLoadCollection()) {
				// Paging animation 0 or 7 selects drag scrolling, stored on the shared
				// siblingPages so code outside this tree sees the same choice.
				int paging = page.getPagingAnimation();
				mCalcPage.resultData.siblingPages.scrollByDrag = (paging == 0 || paging == 7);
				// Flag value for the scroller: drag scrolling starts at 64, otherwise 8; a pending
				// collection load ORs in 8, so drag plus load gives 72 and non-drag stays 8.
				int fps = mCalcPage.resultData.siblingPages.scrollByDrag ? 64 : 8;
				if (mCalcPage.resultData.siblingPages.needLoadCollection()) {
					fps |= 8;
				}
				tnScrollPage = new TouchNodeScrollPage(nrect, fps, 0);
				// The container's bindedEvents accumulates the event bits of every touch child
				// added to it, here and in each branch below.
				container.bindedEvents |= tnScrollPage.event;
				container.touchChilds.add(tnScrollPage);
			}

			// register drag touch nodes for draggable pop-ups
			int lastFloatingType = -1;
			// Registers drag handles for every draggable (floating 3) pop-up, skipping a pop-up
			// whose type equals the type of the last visible one met in list order; e.g. visible
			// types 5, 5, 6 register the first 5 and the 6 only. Hidden pop-ups never update
			// lastFloatingType, so they do not suppress the next one.
			for (PageUITree utree : mCalcPage.pops) {
				if (utree.page.m.floating == 3) {
					if (lastFloatingType != utree.page.m.type) {
						container.updateDragTouchNodes(utree.page);
						
						// When the draggable pop-up has type 5 or 6, every type 3 pop-up also gets
						// its drag nodes, which needs that pop-up's container to be built already.
						for (PageUITree utree2 : mCalcPage.pops) {
							if (utree2.page.m.type == 3
									&& (utree.page.m.type == 5 || utree.page.m.type == 6)) {
								utree2.container.updateDragTouchNodes(utree.page);
							}
						}
					}
					
					if (utree.stackItem.visible) {
						lastFloatingType = utree.page.m.type;
					}
				}
			}
		} else if (page.m.type == 2) {
			// add edge touch to close the page
			if (page.m.closeAnimation == 0) {
				// Page type 2 with closeAnimation 0 gets a full-page close gesture; scrollFrom 0
				// or 3 selects flag 128, any other value 64.
				TouchNodeOpenClose touchNode = TouchNodeOpenClose.createClosePage(nrect, page.m.scrollFrom == 0 || page.m.scrollFrom == 3 ? 128 : 64, 0, page.m.id, page.m.type);
				container.bindedEvents |= touchNode.event;
				container.touchChilds.add(touchNode);
			}
		} else if (page.m.floating == 3) {
			// Reached only for types other than 0, 1 and 2: a draggable page gets a drag node with
			// 128 when horizontal and 64 otherwise.
			int fps = page.isHor() ? 128 : 64;
			TouchNodeDragPage touchNode = new TouchNodeDragPage(nrect, fps, 0, page.m.id, page.m.type);
			touchNode.tnScrollPage = tnScrollPage;
			container.bindedEvents |= touchNode.event;
			container.touchChilds.add(touchNode);
		} else if (page.m.floating == 2 && page.m.closeAnimation != 5) {
			// create to swipe to remove pop-up
			int fps = 0;
			// Swipe-to-close pop-ups (floating 2, closeAnimation not 5) use 16 when horizontal and
			// 8 otherwise.
			fps |= page.isHor() ? 16 : 8;
			TouchNodeOpenClose touchNode = TouchNodeOpenClose.createClosePage(nrect, fps, 0, page.m.id, page.m.type);
			
			// The fling value depends on the pop-up type (3 gives 2, 4 gives 3, 5 gives 0, 6 gives
			// 1); any other type keeps the node's default fling.
			switch (page.m.type) {
			case 3:
				touchNode.fling = 2;
				break;
			case 4:
				touchNode.fling = 3;
				break;
			case 5:
				touchNode.fling = 0;
				break;
			case 6:
				touchNode.fling = 1;
				break;
			}
			
			
			container.bindedEvents |= touchNode.event;
			container.touchChilds.add(touchNode);
		}
		
		// create wrap around container
		UINodeContainer icont = new UINodeContainer(nrect, container, 0, null); 
		// All page content lives in this inner container, so its children use nrect coordinates
		// while the root keeps the page offset and the page-level touch nodes.
		container.childs.add(icont);
		
		// page background color
		if (!Utils.isColorTransparent(page.m.background)) {
			// Added before the screen picture and the panel content so it comes first in child
			// order; a transparent background adds no node.
			UINodeColor cnod = new UINodeColor(nrect, icont, 1, null);
			cnod.color = page.m.background;
			icont.childs.add(cnod);
		}
	
		// screen picture
		if (page.b.screenPicture != null) {
			// The screen picture fills the same origin rectangle as the colour layer.
			UINodeImage imgNode = new UINodeImage(nrect, icont, 1, null);
			imgNode.picture = page.b.screenPicture;
			imgNode.scaleType = 4;
			icont.childs.add(imgNode);
		}
		
		// process all the page
		new ProcessPanel(this, page.panel, icont, 0, 0, 1).start();
		
		// some items requires to edit the tree layout
		resolveOverlaps(icont);
		resolveNegativeMargins(icont);
		
		// save tab order list
		icont.tabOrder = new ArrayList<Integer>();
		// Collects distinct positive tab orders from the whole inner tree and sorts them
		// ascending; e.g. edited fields with 3, 0, 1 and 3 yield [1, 3].
		fillTabOrderList(icont, icont.tabOrder);
		Collections.sort(icont.tabOrder);
		
		// dump to output
		dump(container);
	}
	
	/**
	 * Depth-first logging: each child is logged as parent class, child class, size, left, top and
	 * depth, and child containers are logged right after their own line.
	 */
	private void dump(UINodeContainer container) {
		for (UINode node : container.childs) {
			LogSystem.d(LogSystem.Tag.PAGE_BUILDER, container.getClass().getSimpleName() + "->" + node.getClass().getSimpleName() + "("+ node.rect.width() + "x" + node.rect.height() + "," + node.rect.left + "," + node.rect.top + "), deep = " + node.deep);
			
			if (node instanceof UINodeContainer) {
				dump((UINodeContainer) node);
			}
		}
	}

	/**
	 * Only UINodeCartFieldEdited nodes contribute, and only with a tab order above 0; contains()
	 * drops repeats, and the search descends through nested containers.
	 */
	private void fillTabOrderList(UINodeContainer container, List<Integer> tabList) {
		for (UINode node : container.childs) {
			if (node instanceof UINodeCartFieldEdited) {
				UINodeCartFieldEdited editedField = (UINodeCartFieldEdited) node;
				if (editedField.tabOrder > 0 && !tabList.contains(editedField.tabOrder)) {
					tabList.add(editedField.tabOrder);
				}
			} else if (node instanceof UINodeContainer) {
				fillTabOrderList((UINodeContainer) node, tabList);
			}
		}
	}

	/**
	 * Works on one container's direct children, then recurses. A UINodeDrawObject that intersects
	 * an earlier UINodeView is marked overlap; if it also intersects a later UINodeView it is
	 * moved into its own container. E.g. [view A, draw D, view B] all intersecting wraps D, while
	 * [view A, draw D] only marks D.
	 */
	private void resolveOverlaps(UINodeContainer container) {
		List<UINode> nodes = new ArrayList<UINode>();
		// Repeats until a pass wraps nothing; a wrapped item now sits under a container and is no
		// longer a direct child, so each pass removes candidates and the loop ends.
		do {
			// find all child items that overlaps and wrap them with an container
			nodes.clear();
			Iterator<UINode> iter1 = container.childs.iterator();
			while (iter1.hasNext()) {
				UINode uin = iter1.next();
				
				// choose a stuff item
				if (uin instanceof UINodeDrawObject) {
					// is there any stuff before and after this item
					Iterator<UINode> iter2 = container.childs.iterator();
					boolean stop = false;
					boolean hasPrev = false;
					boolean afterSelf = false;
					boolean hasNext = false;
					// One scan over all children: before reaching the draw object it looks for the
					// first intersecting view; on reaching it with none found it stops; after it,
					// the first intersecting view ends the scan.
					while (iter2.hasNext() && !stop) {
						UINode next = iter2.next();
						if (next == uin) {
							if (!hasPrev) {
								// found DrawObject without background item above it -> no overlap
								stop = true;
								continue;
							}
							afterSelf = true;
						}
						if (next instanceof UINodeView) {
							if (!afterSelf && !hasPrev && Rect.intersects(uin.rect, next.rect)) {
								hasPrev = true;
							} else if (afterSelf && Rect.intersects(uin.rect, next.rect)) {
								hasNext = true;
								stop = true;
							}
						}
					}
					if (hasPrev) {
						if (hasNext) {
							nodes.add(uin);
						} else {
							((UINodeDrawObject) uin).overlap = true;
						}
					}
				}
			}
			
			// wrap items
			for (UINode uin : nodes) {
				// create an container
				UINodeContainer newCont = new UINodeContainer(uin.rect, container, uin.deep, null);
				
				// move the item from the parent container into the new container
				int index = container.childs.indexOf(uin);
				// Reinserting at the saved index keeps the sibling order that the overlap scan
				// depends on.
				container.childs.remove(uin);
				container.childs.add(index, newCont);
				newCont.childs.add(uin);

				// update item rect & deep and parent to be all inside new container
				uin.rect = new Rect(0, 0, uin.rect.width(), uin.rect.height());
				uin.deep = 0;
				uin.parentNode = newCont;
			}
		} while (nodes.size() > 0);
		
		// loop on all child containers
		for (UINode uin : container.childs) {
			if (uin instanceof UINodeContainer) {
				resolveOverlaps((UINodeContainer)uin);
			}
		}
	}

	/**
	 * For each child with a negative top or left, climbs from its container toward the root while
	 * the shortfall remains and the current container's coordinate is not negative. Each container
	 * with a positive offset gives up as much as it can: its own top or left edge moves by that
	 * amount (bottom and right stay), and all its children and touch children shift the other way
	 * by the same amount, so they keep their screen position.
	 */
	private void resolveNegativeMargins(UINodeContainer container) {
		for (UINode node : container.childs) {
			if (node.rect.top < 0) {
				int needToMove = -node.rect.top;
				
				// go up in the containers chain and try to move all containers that has a positive top value
				UINodeContainer current = container;
				// A container whose top is 0 moves nothing but lets the climb continue; one with a
				// negative top ends it.
				while (needToMove > 0 && current != null && current.rect.top >= 0) {
					// try to move as much as needed
					if (current.rect.top > 0) {
						// E.g. a child at top -10 in a container at top 4: the container's top
						// becomes 0, every child moves down 4 so this one is at -6, and the
						// remaining 6 is asked of the next container up.
						int canTradeMove = Math.min(needToMove, current.rect.top);
						
						current.rect.top -= canTradeMove;
						
						// The node being fixed is one of these children, so its own top changes
						// here too.
						for (UINode ui : current.childs) {
							ui.rect.top += canTradeMove;
							ui.rect.bottom += canTradeMove;
						}
						for (TouchNode tn : current.touchChilds) {
							tn.rect.top += canTradeMove;
							tn.rect.bottom += canTradeMove;
						}
						
						needToMove -= canTradeMove;
					}
					
					current = current.parentNode;
				}
			}

			if (node.rect.left < 0) {
				int needToMove = -node.rect.left;
				
				// go up in the containers chain and try to move all containers that has a positive left value
				UINodeContainer current = container;
				while (needToMove > 0 && current != null && current.rect.left >= 0) {
					// try to move as much as needed
					if (current.rect.left > 0) {
						int canTradeMove = Math.min(needToMove, current.rect.left);
						
						current.rect.left -= canTradeMove;
						
						for (UINode ui : current.childs) {
							ui.rect.left += canTradeMove;
							ui.rect.right += canTradeMove;
						}
						for (TouchNode tn : current.touchChilds) {
							tn.rect.left += canTradeMove;
							tn.rect.right += canTradeMove;
						}
						
						needToMove -= canTradeMove;
					}
					
					current = current.parentNode;
				}
			}
			
			// Recurses after this level's shifts, so nested containers are checked with offsets
			// already adjusted by their parents.
			if (node instanceof UINodeContainer) {
				resolveNegativeMargins((UINodeContainer) node);
			}
		}
	}

	/**
	 * Chooses and configures a touch node for src.command; returns null whenever a case's required
	 * article, id, URL, field, data or plug-in is missing. A node built with an article present is
	 * then initialised from it.
	 */
	static TouchNode createCommandTouchNode(CommandNodeBody src) {
		TouchNode tn = null;
		
		switch (src.command) {
		case OPEN_PAGE:
			// With an article, the open action takes forgetCollection, animation speed and the
			// article's first collection from it, and always asks for base values to be updated
			// with src.id.
			if (src.article != null) {
				// this article is open-page, use its values
				tn = TouchNodeOpenClose.createOpenPage(src.rect, src.event, src.deep, src.link, src.article.m.forgetCollection);
				
				((TouchNodeOpenClose) tn).updateBaseValues = true;
				((TouchNodeOpenClose) tn).newId = src.id;
				((TouchNodeOpenClose) tn).newCollection = src.article.getFirstCollection();
				((TouchNodeOpenClose) tn).animationSpeed = src.article.m.animationSpeed;
				
			} else {
				// No article and no link (-1): opens by page number instead, returning straight
				// away; initFromArticle would not run here anyway since the article is null.
				if (src.link == -1) {
					return new TouchNodeOpenPage(src.rect, src.event, src.deep, src.pageNumber);
				}
				
				tn = TouchNodeOpenClose.createOpenPage(src.rect, src.event, src.deep, src.link, false);
				
				// Base values are updated only when an id is given, and with no collection since
				// there is no article to supply one.
				if (src.id != null) {
					((TouchNodeOpenClose) tn).updateBaseValues = true;
					((TouchNodeOpenClose) tn).newId = src.id;
					((TouchNodeOpenClose) tn).newCollection = null;
				}
			}
			break;
		case CLOSE_PAGE:
			if (src.article != null) {
				int closePageId = -1;

				// An explicit link wins; without one, a dialog closes its own page, and anything
				// else passes -1.
				if (src.link != -1) {
					closePageId = src.link;
				} else if (src.article.page.isDialog()){
					// a dialog without a link closes itself
					closePageId = src.article.page.m.id;
				}

				tn = TouchNodeOpenClose.createClosePage(src.rect, src.event, src.deep, closePageId, src.article.page.m.type);
				((TouchNodeOpenClose) tn).animationSpeed = src.article.m.animationSpeed;
				
			} else {
				// Without an article the close uses the plain constructor with only the link, so
				// the target page's type is not passed.
				tn = new TouchNodeOpenClose(src.rect, src.event, src.deep, 0, 1, src.link);
			}
			break;
		case OPEN_CLOSE_PAGE:
			// The id is stored even without an article; the animation speed, base-value update and
			// collection need one.
			tn = new TouchNodeOpenClose(src.rect, src.event, src.deep, 0, 2, src.link);
			((TouchNodeOpenClose) tn).newId = src.id;
			if (src.article != null) {
				((TouchNodeOpenClose) tn).animationSpeed = src.article.m.animationSpeed;
				((TouchNodeOpenClose) tn).updateBaseValues = true;
				((TouchNodeOpenClose) tn).newCollection = src.article.getFirstCollection();
			}
			break;
		case BACK_PAGE:
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command);
			break;
		case SHOW_PANEL:
			// The four panel cases share this constructor with different second arguments; each
			// stores src.id as the panel's article and, with an article, its base collection.
			tn = new TouchNodeOpenClose(src.rect, src.event, src.deep, 1, 0, src.link);
			((TouchNodeOpenClose)tn).article = src.id;
			if (src.article != null) {
				((TouchNodeOpenClose)tn).collection = src.article.b.baseCollection;
			}
			break;
		case HIDE_PANEL:
			tn = new TouchNodeOpenClose(src.rect, src.event, src.deep, 1, 1, src.link);
			((TouchNodeOpenClose)tn).article = src.id;
			if (src.article != null) {
				((TouchNodeOpenClose)tn).collection = src.article.b.baseCollection;
			}
			break;
		case SHOW_HIDE_PANEL:
			tn = new TouchNodeOpenClose(src.rect, src.event, src.deep, 1, 2, src.link);
			((TouchNodeOpenClose)tn).article = src.id;
			if (src.article != null) {
				((TouchNodeOpenClose)tn).collection = src.article.b.baseCollection;
			}
			break;
		case SHOW_THEN_HIDE_PANEL:
			// Same node as SHOW_PANEL plus hideAutomatically.
			tn = new TouchNodeOpenClose(src.rect, src.event, src.deep, 1, 0, src.link);
			((TouchNodeOpenClose)tn).hideAutomatically = true;
			((TouchNodeOpenClose)tn).article = src.id;
			if (src.article != null) {
				((TouchNodeOpenClose)tn).collection = src.article.b.baseCollection;
			}
			break;
		case SCROLL_TO_PANEL:
			// Built even without an article; with one it also targets the article's linked panel
			// article and its linkToAnotherPage setting.
			tn = new TouchNodeScrollPanelNumber(src.rect, src.event, src.deep, src.link, null, src.pageNumber);
			if (src.article != null) {
				((TouchNodeScrollPanelNumber)tn).panelArticle = src.article.b.linkedPanelArticle;
				((TouchNodeScrollPanelNumber)tn).linkToAnotherPage = src.article.b.linkToAnotherPage;
			}
			break;
		case SCROLL_PANEL_LEFT:
			if (src.article != null) {
				// The four panel-direction cases differ only in the last argument (1, 0, 3, 2) and
				// scroll the article's linked panel; each shares the page scroller from
				// src.pageNode.
				tn = new TouchNodeScrollPanelDirection(src.rect, src.event, src.deep, src.link, src.article.b.linkedPanelArticle, 1);
				
				((TouchNodeScrollPanelDirection) tn).tnScrollPage = src.pageNode;
			}
			break;
		case SCROLL_PANEL_RIGHT:
			if (src.article != null) {
				tn = new TouchNodeScrollPanelDirection(src.rect, src.event, src.deep, src.link, src.article.b.linkedPanelArticle, 0);
				
				((TouchNodeScrollPanelDirection) tn).tnScrollPage = src.pageNode;
			}
			break;
		case SCROLL_PANEL_UP:
			if (src.article != null) {
				tn = new TouchNodeScrollPanelDirection(src.rect, src.event, src.deep, src.link, src.article.b.linkedPanelArticle, 3);
				
				((TouchNodeScrollPanelDirection) tn).tnScrollPage = src.pageNode;
			}
			break;
		case SCROLL_PANEL_DOWN:
			if (src.article != null) {
				tn = new TouchNodeScrollPanelDirection(src.rect, src.event, src.deep, src.link, src.article.b.linkedPanelArticle, 2);
				
				((TouchNodeScrollPanelDirection) tn).tnScrollPage = src.pageNode;
			}
			break;
		case SCROLL_PAGE_UP:
			if (src.article != null) {
				Panel panelContainer = src.article.page.panel;
				// Page scrolling reuses the up and down values 3 and 2 but targets the page's root
				// panel id and base article instead of a linked panel.
				tn = new TouchNodeScrollPanelDirection(src.rect, src.event, src.deep, panelContainer.m.id, panelContainer.b.baseArticleId, 3);
				
				((TouchNodeScrollPanelDirection) tn).tnScrollPage = src.pageNode;
			}
			break;
		case SCROLL_PAGE_DOWN:
			if (src.article != null) {
				Panel panelContainer = src.article.page.panel;
				tn = new TouchNodeScrollPanelDirection(src.rect, src.event, src.deep, panelContainer.m.id, panelContainer.b.baseArticleId, 2);

				((TouchNodeScrollPanelDirection) tn).tnScrollPage = src.pageNode;
			}
			break;
		case CLEAR_FIELD:
			if (src.article != null) {
				// Nothing is built when the article has no user field.
				FieldBase field = src.article.getUserField();
				if (field != null) {
					tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, field);
				}
			}
			break;
		case DOWNLOAD_EDITION:
			if (src.article != null) {
				// A template URL takes precedence over an epub URL; with neither, no node is
				// built. DOWNLOAD_EDITION passes 2, ARCHIVE_EDITION 1 and OPEN_EDITION 0.
				if (src.article.b.templateUrl != null) {
					tn = new TouchNodeEdition(src.rect, src.event, src.deep, 2, src.article.b.templateUrl);
				} else if (src.article.b.epubUrl != null) {
					tn = new TouchNodeEpub(src.rect, src.event, src.deep, 2, src.article.b.epubUrl);
				}
			}
			break;
		case ARCHIVE_EDITION:
			if (src.article != null) {
				if (src.article.b.templateUrl != null) {
					tn = new TouchNodeEdition(src.rect, src.event, src.deep, 1, src.article.b.templateUrl);
				} else if (src.article.b.epubUrl != null) {
					tn = new TouchNodeEpub(src.rect, src.event, src.deep, 1, src.article.b.epubUrl);
				}
			}
			break;
		case OPEN_EDITION:
			if (src.article != null && src.article.b.templateUrl != null) {
				tn = new TouchNodeEdition(src.rect, src.event, src.deep, 0, src.article.b.templateUrl);
			}
			break;
		case OPEN_EPUB:
			// Unlike the edition cases, an epub open also keeps the link.
			if (src.article != null && src.article.b.epubUrl != null) {
				tn = new TouchNodeEpub(src.rect, src.event, src.deep, 0, src.article.b.epubUrl);
				((TouchNodeEpub) tn).link = src.link;
			}
			break;
		case PLAY_BACKGROUND:
		case PLAY_FOREGROUND:
		case PLAY_PAUSE:
		case PLAY_RESUME:
			// All four play commands share one node type and keep the exact command.
			tn = new TouchNodeMediaPlay(src.rect, src.event, src.deep);
			((TouchNodeMediaPlay) tn).articleId = src.id;
			((TouchNodeMediaPlay) tn).command = src.command;
			if (src.article != null) {
				((TouchNodeMediaPlay) tn).tagId = src.article.m.tagId;
				((TouchNodeMediaPlay) tn).isVideo = src.article.tagType == 2;
				((TouchNodeMediaPlay) tn).fromDownloads = src.article.page.m.hasMediaDownloads;
				((TouchNodeMediaPlay) tn).fromFavorites = src.article.page.m.hasFavorites;
				if (src.article.b.isBrowser && src.article.b.text != null) {
					((TouchNodeMediaPlay) tn).uri = Uri.parse(src.article.b.text.toString());
				}
				// The parameter holds whole seconds converted to milliseconds, e.g. "15" gives
				// 15000.
				if (src.article.m.plugInParameter != null) { // start position in seconds
					((TouchNodeMediaPlay) tn).startPosition = ParseUtils.parseInteger(src.article.m.plugInParameter, 0) * 1000;
				}
			}
			break;
		case PLUGIN:
			// The plug-in node is skipped when the article's text contains a dollar sign, and also
			// when no plug-in is found for the article.
			if (src.article != null && (src.article.b.text == null || !src.article.b.text.toString().contains("$"))) {
				GMPlugIn iPlugIn = src.article.findPlugin();
				if (iPlugIn != null) {
					tn = new TouchNodePlugin(src.rect, src.event, src.deep, iPlugIn, src.id, src.article.m.plugInParameter, src.article.link);
				}
			}
			break;
		case OPEN_GALLERY:
			if (src.id != null && src.article != null) {
				tn = new TouchNodeImage(src.rect, src.event, src.deep, src.article.findPictureHash(), src.id);
			}
			break;
		case INTERNET_LINK_INTERNAL:
		case INTERNET_LINK_EXTERNAL:
			// The URL comes from the article's text, else its tag text; with no article src.id is
			// used as the URL itself.
			CharSequence urls = src.article != null ? (src.article.b.text != null ? src.article.b.text : src.article.b.tagText) : src.id;
			if (urls != null) {
				tn = new TouchNodeHyperlink(src.rect, src.event, src.deep, urls.toString());
				((TouchNodeHyperlink) tn).externalBrowser = src.command != Command.INTERNET_LINK_INTERNAL ? 1 : 0;
				((TouchNodeHyperlink) tn).linkedPage = src.link;
			}
			break;
		case SHARE:
		case SHARE_LAST_URL:
		case SHARE_APP:
		case SHARE_APP_EMAIL:
		case SHARE_APP_FACEBOOK:
		case SHARE_APP_TWITTER:
		case SHARE_APP_WHATSAPP:
		case TWITTER:
		case FACEBOOK:
		case WHATSAPP:
		case SEND_EMAIL:
		case SEND_SUPPORT_EMAIL:
			tn = new TouchNodeShare(src.rect, src.event, src.deep, src.id, src.command);
			break;
		case SHARE_SCREENSHOT:
		case SHARE_SCREENSHOT_EMAIL:
		case SHARE_SCREENSHOT_GALLERY:
		case SHARE_SCREENSHOT_TWITTER:
		case SHARE_SCREENSHOT_FACEBOOK:
		case SHARE_SCREENSHOT_INSTAGRAM:
			// Screenshot shares also carry the link as panelId and, with an article, its tag id
			// and plug-in parameter as the message.
			tn = new TouchNodeShare(src.rect, src.event, src.deep, src.id, src.command);
			((TouchNodeShare) tn).panelId = src.link;
			if (src.article != null) {
				((TouchNodeShare) tn).tagId = src.article.m.tagId;
				((TouchNodeShare) tn).screenshotMsg = src.article.m.plugInParameter;
			}
			break;
		case WEB_SEARCH:
			if (src.article != null) {
				// Unlike the internet-link cases, the browser choice comes from the article's own
				// externalBrowser setting, and an article is required.
				CharSequence webUrls = src.article.b.text != null ? src.article.b.text : src.article.b.tagText;
				if (webUrls != null) {
					tn = new TouchNodeHyperlink(src.rect, src.event, src.deep, webUrls.toString());
					((TouchNodeHyperlink) tn).isWebSearch = true;
					((TouchNodeHyperlink) tn).externalBrowser = src.article.m.externalBrowser;
					((TouchNodeHyperlink) tn).linkedPage = src.link;
				}
			}
			break;
		case SWITCH_PAGE_GROUP:
			tn = new TouchNodePageGroup(src.rect, src.event, src.deep, src.pageNumber);
			break;
		case SWITCH_BETWEEN_DAY_AND_NIGHT:
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.pageNumber);
			break;
		case INCREASE_FONT:
		case DECREASE_FONT:
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.link);
			break;
		case INCREMENT_QUANTITY:
		case DECREMENT_QUANTITY:
			if (src.article != null && src.article.b.sku != null) {
				tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article.b.sku);
			}
			break;
		case BUY_STORE_ITEM:
			if (src.id != null) {
				// Requires an id, a data record for it in the model, and a value under tag 18
				// (read even when secured); otherwise no node.
				Data dataParameters = src.model.getData(src.id);
				if (dataParameters != null) {
					String remotePurchaseId = dataParameters.getTagValueEvenIfSecured(18);
					if (remotePurchaseId != null) {
						tn = new TouchNodeBuyRemote(src.rect, src.event, src.deep, remotePurchaseId);
						((TouchNodeBuyRemote) tn).link = src.link;
						if (src.article != null) {
							((TouchNodeBuyRemote) tn).plugin = src.article.findPlugin();
						}
					}
				}
			}
			break;
		case PAY_VIA_SERVER:
		case PAY_VIA_PAYPAL:
			// PAY_VIA_PAYPAL passes 0 and PAY_VIA_SERVER passes 1.
			tn = new TouchNodeCheckout(src.rect, src.event, src.deep, src.command == Command.PAY_VIA_PAYPAL ? 0 : 1, src.link);
			break;
		case LOGIN:
			// These form commands pass the article as it is, which may be null.
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article);
			break;
		case REGISTER_USER:
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article);
			break;
		case UPLOAD_FORM:
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article);
			break;
		case PANEL_REPLACE_ARTICLE:
			if (src.article != null) {
				tn = new TouchNodeReplaceArticle(src.rect, src.event, src.deep, src.link, src.article.b.linkedPanelArticle, src.id);
			}
			break;
		case DOWNLOAD_MEDIA:
			// Without an article the tag id is -1.
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article != null ? src.article.m.tagId : -1);
			break;
		case TOGGLE_FAVOURITES:
		case ADD_TO_FAVOURITES:
		case REMOVE_TO_FAVOURITES:
			if (src.id != null) {
				tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.id);
			}
			break;
		case ADD_TO_CART:
			if (src.id != null) {
				// Adding to the cart needs the id to resolve to a data record in the model.
				Data cartItem = src.model.getData(src.id);
				if (cartItem != null) {
					tn = new TouchNodeAddToCart(src.rect, src.event, src.deep, cartItem, src.link);
				}
			}
			break;
		case REMOVE_FROM_CART:
			if (src.article != null && src.article.b.sku != null) {
				tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article.b.sku);
			}
			break;
		case DONT_SHOW_PAGE:
			if (src.article != null) {
				tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article.page.m.id);
			}
			break;
		case COMBO_DROP_DOWN:
			if (src.article != null) {
				// find the enclosing combo box article
				Article combo = null;
				// Starts at the article's parent, so the nearest enclosing Article with dataType 2
				// is used, never the tapped article itself; the drop-down opens that combo's page.
				BasePanel panel = src.article.parent;
				while (combo == null && panel != null) {
					if (panel instanceof Article) {
						Article article = (Article) panel;
						if (article.dataType == 2) {
							combo = article;
						}
					}
					panel = panel.parent;
				}
				if (combo != null) {
					int comboPage = Template.getComboBoxPageId(combo);
					tn = TouchNodeOpenClose.createOpenPage(src.rect, src.event, src.deep, comboPage, src.article.m.forgetCollection);
				}
			}
			break;
		case SERVER_SEARCH_SUBSTRING:
			// The server and client cases differ in the two boolean arguments; only the server
			// cases also copy the plug-in parameter.
			tn = new TouchNodeSearch(src.rect, src.event, src.deep, true, true, src.link);
			if (src.article != null) {
				((TouchNodeSearch) tn).collections = src.article.collections;
				((TouchNodeSearch) tn).skipCollections = src.article.m.skipCollections;
				((TouchNodeSearch) tn).sourcePageId = src.article.page.m.id;
				((TouchNodeSearch) tn).pluginParameter = src.article.m.plugInParameter;
			}
			break;
		case SERVER_SEARCH_ASTERISK:
			tn = new TouchNodeSearch(src.rect, src.event, src.deep, true, false, src.link);
			if (src.article != null) {
				((TouchNodeSearch) tn).collections = src.article.collections;
				((TouchNodeSearch) tn).skipCollections = src.article.m.skipCollections;
				((TouchNodeSearch) tn).sourcePageId = src.article.page.m.id;
				((TouchNodeSearch) tn).pluginParameter = src.article.m.plugInParameter;
			}
			break;
		case CLIENT_SEARCH_SUBSTRING:
			tn = new TouchNodeSearch(src.rect, src.event, src.deep, false, true, src.link);
			if (src.article != null) {
				((TouchNodeSearch) tn).collections = src.article.collections;
				((TouchNodeSearch) tn).skipCollections = src.article.m.skipCollections;
				((TouchNodeSearch) tn).sourcePageId = src.article.page.m.id;
			}
			break;
		case CLIENT_SEARCH_ASTERISK:
			tn = new TouchNodeSearch(src.rect, src.event, src.deep, false, false, src.link);
			if (src.article != null) {
				((TouchNodeSearch) tn).collections = src.article.collections;
				((TouchNodeSearch) tn).skipCollections = src.article.m.skipCollections;
				((TouchNodeSearch) tn).sourcePageId = src.article.page.m.id;
			}
			break;
		case FILTER_COMBO_BOX:
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.id);
			break;
		case SELECT_IN_COMBO:
			if (src.article != null) {
				tn = new TouchNodeSelectPageComboBox(src.rect, src.event, src.deep, src.article);
			}
			break;
		case PLAY_VIDEO_IN_OBJECT:
		case PLAY_VIDEO_FS:
			// Requires the article to already have its video node.
			if (src.article != null && src.article.b.uiNodeVideo != null) {
				tn = new TouchNodePlayVideo(src.rect, src.event, src.deep, src.article.b.uiNodeVideo);
			}
			break;
		case SELECT_ANIMATION:
			if (src.article != null) {
				tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article.m.animationTap);
			}
			break;
		case SELECT_FONT:
			if (src.article != null) {
				tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command, src.article.getFirstCollection());
			}
			break; 
		default:
			// Commands without a case get a plain command node, so the switch returns null only
			// from the guarded cases above.
			tn = new TouchNodeCommand(src.rect, src.event, src.deep, src.command);
			break;
		}
		// Runs for every built node when an article exists, after the case-specific setup.
		if (tn != null && src.article != null) {
			tn.initFromArticle(src.article);
		}
		return tn;
	}


	/**
	 * Public entry that packs the arguments into a CommandNodeBody and stores the id as the node's
	 * articleId whenever a node is returned.
	 */
	public static TouchNode createCommandTouchNode(Command cmd, int link, String id, int pageNumber, Template model) {
		TouchNode res = createCommandTouchNode(new CommandNodeBody(cmd, link, id, pageNumber, model));
		if (res != null) {
			res.articleId = id;
		}
		return res;
	}
}
