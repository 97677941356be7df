/*
 * Shows a web page or inline HTML for a UI node inside a parent container, with a centred progress
 * spinner. Pages marked sport1Page reuse one static Sport1WebView, detached from its old parent,
 * and onDelete leaves it alive; other pages get their own MyWebView. Navigations pass through
 * shouldOverrideUrlLoading. There, handleUrl uses the tap time and flags set by the touch listener
 * and onBackPressed to decide whether the container opens the link instead. With resizeByData, the
 * page reports its body height through the HTMLOUT JavaScript bridge, and that height is pushed to
 * the parent with updateHeight.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.WebActivity;
import com.cybetec.calc.node.ui.UINodeWeb;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.util.LogSystem;
import com.cybetec.util.uri.UrlLink;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class ViewWeb extends FrameLayout implements ILifeCycle, IFocus {

	MyWebView web;
	ProgressBar progress;
	private UIContainerView mParent;

	UINodeWeb nodeWeb;

	/**
	 * Last height pushed to the parent, in view pixels.
	 */
	int height;

	FrameLayout clickView;

	/**
	 * Time of the last ACTION_UP on the web view; navigations within 1000 ms of it count as
	 * tap-driven, and it is reset to 0 once used so one tap triggers at most one action.
	 */
	long lastTouchTime;

	public ViewWeb(Context context,UIContainerView parent,UINodeWeb node) {
		super(context);
		mParent = parent;
		nodeWeb = node;

		progress = new ProgressBar(context);
		// Fallback height, used when the page reports zero or less.
		minHeight = node.rect.height();

		// Stays true, so the page reloads, unless the shared view was still attached to a parent.
		boolean reloadHTML = true;

		if (node.sport1Page) {
			Sport1WebView view = Sport1WebView.getSport1WebView();
			if (view==null) {
				view = new Sport1WebView(context);
				Sport1WebView.setSport1WebView(view);
				reloadHTML = true;
			} else {
				// A view can have only one parent, so it must be detached before addView below;
				// its loaded page is kept.
				if (view.getParent()!=null) {
					ViewGroup group = (ViewGroup) view.getParent();
					if (group!=null) {
						group.removeView(view);
					}
					reloadHTML = false;
				}
			}
			web = view;
			web.setVisibility(View.VISIBLE);
			LogSystem.d("same web view");
		} else {
			web = new MyWebView(context);
		}
		web.setBackgroundColor(node.color); 
		if (node.textZoom!=1.0f) {
			// Node zoom is a factor and WebSettings takes a percentage, so 1.5 becomes 150.
			web.getSettings().setTextZoom((int)(100*node.textZoom));
		}
		web.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					// Returns false so the web view still handles the touch; shouldHandle is false
					// when the parent's checkClick took the click.
					shouldHandle = ! mParent.checkClick(event);
					lastTouchTime = System.currentTimeMillis();
				}
				return false;
			}});
		// The shared view may still carry a bridge from an earlier ViewWeb; replacing it routes
		// height callbacks to this instance.
		web.removeJavascriptInterface("HTMLOUT");
		web.addJavascriptInterface(new LoadListener(), "HTMLOUT");
		web.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView webView, String url) {
				if (ExternalManagers.parsePluginUrlString(url)==true)
				{
				return true;
				}
				
				
				// Returning true cancels the web view's own navigation.
				boolean ret = handleUrl(url);
				if (ret==false) {
					if (super.shouldOverrideUrlLoading(webView, url)) {
						ret = true;
					} 
				}
				return ret;
			}
			
			@Override
			public void onLoadResource(WebView webView, String url) {
				super.onLoadResource(webView, url);
				// A PDF loaded within a second of a tap opens in the external browser.
				if (url!=null && url.endsWith(".pdf")) {
					if (System.currentTimeMillis()-lastTouchTime<1000) {
						lastTouchTime = 0;
						NewManager.getInstance().getContext().openBrowser(url);
					}
				}
			}

			@Override
			public void onPageCommitVisible(WebView view, String url) {
				super.onPageCommitVisible(view, url);
				// Set by handleUrl when a resizeByData page navigates by itself; the enclosing
				// scroll container returns to the top once the new page is visible.
				if (scrollToTop) {
						scrollToTop = false;
						scrollUp();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				web.onPageFinished();

				progress.setVisibility(View.GONE);
				mParent.getPageContainer().onWebPageLoaded();
				if (nodeWeb.resizeByData) {
			        // Asks the page for its body height after every load; the answer arrives
			        // through processHTML.
			        web.callJSFunction("javascript:window.HTMLOUT.processHTML(document.body.offsetHeight);");
				}
			}});

		web.requestFocus(View.FOCUS_DOWN);

		LayoutParams params;
		params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);

		addView(web,params);

		// Smallest of the dimension and half the node's width and height; for example, dimen 48
		// with an 80x200 rect gives min(48, 40, 100) = 40.
		int size = Math.min(context.getResources().getDimensionPixelSize(R.dimen.progress_size), Math.min(nodeWeb.rect.width()/2, nodeWeb.rect.height()/2));
		params =  new LayoutParams(size, size);
		params.gravity = Gravity.CENTER;
		addView(progress,params);
		progress.setVisibility(View.GONE);

		if (nodeWeb.sport1Page) {
			if (reloadHTML) {
				((Sport1WebView)web).loadSport1Page(nodeWeb.url);
			}
		} else {
			if (nodeWeb.isVideo) {
				loadVideoUrl();
			} else {
				// resizeByData pages load nothing here; onFocusObtained loads them on a focus that
				// is not the first show.
				if (!nodeWeb.resizeByData) {
					loadUrl(nodeWeb.url);
				}
			}
		}
	}

	int minHeight;
	
	/**
	 * WebView calls these methods off the UI thread, so onHeightUpdated posts its work to this
	 * view.
	 */
	private class LoadListener {
	    @JavascriptInterface
	    public void processHTML(final String html) {
	    	LogSystem.d("HTML processHTML "+html);
	        onHeightUpdated(html);
	    }
	    @JavascriptInterface
	    public void onWindowLoad(final String html) {
	    	LogSystem.d("HTML onWindowLoad "+html);
	        onHeightUpdated(html);
	    }
	}

	private void onHeightUpdated(final String html) {
        post(new Runnable(){

			@Override
			public void run() {
		        // The reported height is in CSS pixels and is multiplied by the page scale; "500"
		        // at scale 2.0 gives 1000.
		        int h = (int) (Integer.parseInt(html) * web.getScale());
		        LogSystem.d("HTML update height: "+html+", "+h);
		        if (h>0) {
		        	height = h;
		        } else {
		        	height = minHeight;
		        }
		        mParent.updateHeight(height);
			}});
	}

	public void loadUrl(String url) {
		// Stored in the node, so a later loadUrl() on focus reloads the same content.
		nodeWeb.url = url;
		loadUrl();
	}

	public void onBackPressed() {
		wasBackPressed = true;
	}

	public boolean isSport1Page() {
		return nodeWeb.sport1Page;
	}
	
	private void loadUrl() {
		progress.setVisibility(View.VISIBLE);
		
		try {
			try {
				// Parsed only as a check; a string without a known protocol throws and is loaded
				// as inline HTML instead.
				new URL(nodeWeb.url);
				web.loadHttpUrl(nodeWeb.url);
			} catch (MalformedURLException e2) {
				// not a URL: treat the content as inline HTML
		    	String html = URLEncoder.encode(nodeWeb.url, "utf-8");
		    	// URLEncoder turns spaces into '+', so they are restored; literal plus signs were
		    	// encoded as %2B and are unaffected.
		    	html = html.replaceAll("\\+", " ");
		    	web.loadData(html, "text/html", "utf-8");
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (nodeWeb.resizeByData) {
			StringBuilder buf = new StringBuilder();
	        buf.append("javascript:");
	    	buf.append("window.onload = function() {");
	        buf.append("javascript:");
	    	buf.append("window.HTMLOUT.onWindowLoad(document.body.offsetHeight);");
	        buf.append("}");
	        // Installs a window.onload hook right after the load starts, so the height is reported
	        // again through onWindowLoad.
	        web.callJSFunctionImmediately(buf.toString());
		}
	}

	private void loadVideoUrl() {
		progress.setVisibility(View.VISIBLE);
		// autoplayUrl always carries autoplay; mode 1 loads it inline, mode 0 loads plain with no
		// overlay, modes 2 and 3 and others add a click overlay that opens the url elsewhere.
		final String pageUrl,autoplayUrl = nodeWeb.url+"?autoplay=1";
		if (nodeWeb.videoMode==1) {
			pageUrl = autoplayUrl;
		} else {
			pageUrl = nodeWeb.url;
			if (nodeWeb.videoMode != 0) {
				// Added after the web view and spinner, so it lies on top and catches taps; mode 2
				// opens through the container, and other non-3 modes start WebActivity with the
				// autoplay url.
				clickView = new FrameLayout(getContext());
				addView(clickView);
				clickView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (nodeWeb.videoMode==3) {
							NewManager.getInstance().getContext().openBrowser(nodeWeb.url);
						} else {
							if (nodeWeb.videoMode == 2) {
								mParent.getMagContainer().openHyperlink(nodeWeb.url);
							} else {
								Intent intent = new Intent(getContext(), WebActivity.class);
								intent.setData(Uri.parse(autoplayUrl));
								getContext().startActivity(intent);
							}
						}
					}
				});
			}
		}
		web.loadUrl(pageUrl);
	}

	/**
	 * Set by onBackPressed; the next handleUrl opens only recognised links, then clears it.
	 */
	boolean wasBackPressed;
	
	boolean scrollToTop,shouldHandle;

	/**
	 * Returns true to cancel the web view's navigation. Example: a plain URL 300 ms after a tap
	 * with shouldHandle true gives openHyperlink's result; the same URL 2 s later gives false, and
	 * a resizeByData page then scrolls to top.
	 */
	private boolean handleUrl(String url) {
		LogSystem.d("handleUrl "+url+", time = "+(System.currentTimeMillis()-lastTouchTime)+", back = "+wasBackPressed);
		boolean ret = false;
		UrlLink link = UrlLink.create(url);
		// A link is any URL that UrlLink recognises with a non-zero type.
		boolean isLink = link!=null && link.getType()!=0;
		if (wasBackPressed) {
			if (isLink) {
				ret = mParent.getMagContainer().openHyperlink(url, nodeWeb.externalBrowser);
			}
			wasBackPressed = false;
		} else {
			if (isLink || System.currentTimeMillis()-lastTouchTime<1000) {
				lastTouchTime = 0;
				if (shouldHandle) {
					ret = mParent.getMagContainer().openHyperlink(url, nodeWeb.externalBrowser);
				} else {
					// The parent's checkClick already took the tap, so the navigation is cancelled
					// without opening anything.
					ret = true;
				}
			}
		}
		if (!ret) {
			if (nodeWeb.resizeByData) {
				scrollToTop = true;
			}
		}
		return ret;
	}

	public MyWebView getWeb() {
		return web;
	}

	private void scrollUp() {
		if (mParent.getParent() instanceof ScrollContainerView) {
			ScrollContainerView container = (ScrollContainerView) mParent.getParent();
			container.scrollUp();
		}
	}
	
	@Override
	public void onDelete() {
		// The shared view is kept intact for the next sport1 ViewWeb.
		if (nodeWeb.sport1Page) {
			return;
		}
		web.getSettings().setAppCacheEnabled(false);
		web.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		web.getSettings().setDatabaseEnabled(false);
		web.getSettings().setDomStorageEnabled(false);
		web.getSettings().setGeolocationEnabled(false);
		web.getSettings().setSaveFormData(false);
		web.getSettings().setJavaScriptEnabled(false);
		web.removeAllViews();
		// Detaches the web view from this layout before it is torn down.
		removeAllViews();

			web.setWebViewClient(null);
			web.destroyDrawingCache();
			web.clearCache(true);
			web.clearFormData();
			web.clearAnimation();
			web.clearDisappearingChildren();
			web.clearHistory();
			web.destroyDrawingCache();
			web.stopLoading();
	        // Wrapped so a failure in destroy is only logged and does not propagate.
	        try {
	        	web.destroy();
	        } catch (Throwable e) {
	        	e.printStackTrace();
	        }
	}
	
	@Override
	public void onFocusObtained(boolean restored, boolean firstShow) {
		// Reloading re-runs the onload hook, so a resizeByData page reports its height again on
		// later focus.
		if ( (!nodeWeb.isVideo) && (!firstShow) && (nodeWeb.resizeByData) ) {
			loadUrl();
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

}
