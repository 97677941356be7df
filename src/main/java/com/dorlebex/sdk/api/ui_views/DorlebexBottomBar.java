/*
 * Builds a bottom bar with a logo, a promotional caption and a button at the bottom right that
 * slides a web view panel open and closed. setUp adds the logo, then the caption, then the button
 * and the panel, so later children draw over earlier ones. The web view's client, touch and
 * long-click callbacks, the chevron's click handler and the main-thread handler all receive this
 * bar. slideToggle hands the panel and the anchor point to AnimationUtils2.toggleSlide, and isOpen
 * reports whether the panel is visible.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorlebex.events.DeviceMetrics;
import com.dorlebex.sdk.api.general.animations.AnimationUtils2;
import com.dorlebex.sdk.api.general.utils.ScreenUtils;
import com.dorlebex.sdk.api.general.utils.ViewUtils;
import com.dorlebex.sdk.api.players.web_player.DorlebexWebView;
import com.dorlebex.sdk.api.ui_views.custom_drawables.ChevronDrawable;

import java.io.File;

public class DorlebexBottomBar extends RelativeLayout {

    /**
     * Computed once in buildPanel from the button's layout params and passed unchanged to every
     * slide animation.
     */
    private int [] anchorPosition;
    boolean                 isPortrait;
    boolean                 isShown = true;
    DorlebexWebView            policyWebView;
    PolicyContainer          policyContainer;
    /**
     * Created lazily by getMyHandlerInstance and null until first requested.
     */
    private ViewUtils.UiHandler handler;
    /**
     * Only the File constructor assigns it, before setUp hands it to LogoView; with the
     * attribute-set constructor LogoView receives null.
     */
    private File cacheDir;

    public DorlebexBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUp();
    }

    public DorlebexBottomBar(Context context, File cacheDir) {
        super(context);
        this.cacheDir=cacheDir;
        setUp();
    }

    private void setUp() {
        isPortrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                true : false;
        addLogoView();
        addPromoText();
        buildPanel();
    }

    private void buildPanel() {


        // Uses the smaller of the two screen dimensions so sizes stay the same in either
        // orientation.
        int screenWidth = Math.min(ScreenUtils.getScreenDimension(getContext(), true),
                ScreenUtils.getScreenDimension(getContext(), false));
        // The margin is about 4.6 % of that side, e.g. 50 px on a 1080 px side.
        int outerButtonConfigWidth = (int) (screenWidth * 0.046296296296296f);

        ToggleButton policyButton = new ToggleButton(getContext());
        policyButton.setId(ViewUtils.generateViewId());
        policyButton.setOnClickListener(new BottomBarClickListener(this));
        RelativeLayout.LayoutParams btnParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnParams.rightMargin = outerButtonConfigWidth;
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        btnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        addView(policyButton, btnParams);

        anchorPosition = new int[2];
        anchorPosition[0] = policyButton.getLayoutParams().width / 2;
        anchorPosition[1] = policyButton.getLayoutParams().height;

        policyWebView = new DorlebexWebView(getContext());
        // A wide viewport together with overview mode fits the page to the view's width, and zoom
        // is turned off.
        policyWebView.getSettings().setUseWideViewPort(true);
        policyWebView.getSettings().setLoadWithOverviewMode(true);
        policyWebView.getSettings().setSupportZoom(false);
        policyWebView.setWebViewClient(new PolicyWebViewClient(this));

        policyWebView.setOnTouchListener(new PolicyTouchListener(this));
        policyWebView.setLongClickable(true);
        policyWebView.setOnLongClickListener(new PolicyLongClickListener(this));

        policyWebView.setVerticalScrollBarEnabled(false);
        policyWebView.setHorizontalScrollBarEnabled(false);

        // The page starts loading at construction, while the panel is still hidden.
        policyWebView.loadUrl("https://sdk-vendor.example/v3policy/");


        policyContainer = new PolicyContainer(getContext());
        // Starts INVISIBLE, so isOpen returns false until something makes the panel visible.
        policyContainer.setVisibility(View.INVISIBLE);
        LayoutParams webViewContainerParams =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        policyContainer.addView(policyWebView, webViewContainerParams);

        // chevron drawable for the close button of the policy container

        Point deviceMetrics = DeviceMetrics.getScreenSize(getContext());
        // The close chevron is a square 5.8 % of the shorter screen side, e.g. 62 px for a 1080 px
        // side, because the cast truncates 62.64.
        int anchorPoint = (int) (Math.min(deviceMetrics.x, deviceMetrics.y) * 0.058);


        ChevronDrawable chevron = new ChevronDrawable(getContext(), Color.parseColor("#04a0e1"));
        chevron.setBounds(0, 0, anchorPoint, anchorPoint);
        ImageView chevronBottomRight = new ImageView(getContext());
        chevronBottomRight.setScaleType(ImageView.ScaleType.FIT_XY);
        chevronBottomRight.setImageDrawable(chevron);
        chevronBottomRight.setOnClickListener(new LogoClickListener(this));

        RelativeLayout.LayoutParams chevronParams = new RelativeLayout.LayoutParams(anchorPoint, anchorPoint);
        chevronParams.addRule(ALIGN_PARENT_RIGHT);
        // Pinned to the container's top right corner and inset 5 dp from the top and the right.
        chevronParams.setMargins(0, ViewUtils.dpToPx(getContext(), 5), ViewUtils.dpToPx(getContext(), 5), 0);
        policyContainer.addView(chevronBottomRight, chevronParams);

        LayoutParams containerParams = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Aligning its right and bottom edges with the button places the panel over it, growing up
        // and to the left from the button's corner, with a left margin equal to the button's right
        // margin.
        containerParams.addRule(ALIGN_RIGHT, policyButton.getId());
        containerParams.addRule(ALIGN_BOTTOM, policyButton.getId());
        containerParams.leftMargin = outerButtonConfigWidth;
        addView(policyContainer, containerParams);
    }

    private void addLogoView() {
        LogoView logoView               = new LogoView(getContext(), this.cacheDir);

        RelativeLayout.LayoutParams p   = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(ALIGN_PARENT_BOTTOM);
        // Uses the same bottom and horizontally centered rules as the caption from addPromoText,
        // so both are anchored at the same place.
        p.addRule(CENTER_HORIZONTAL);
        addView(logoView, p);
    }

    private void addPromoText() {
        TextView promotedBy     = new TextView(getContext());

        promotedBy.setText("Promoted content by PLAYBOX");
        promotedBy.setTextSize(14);
        promotedBy.setSingleLine(true);
        promotedBy.setGravity(Gravity.CENTER);
        promotedBy.setTextColor(Color.WHITE);

        RelativeLayout.LayoutParams p   = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.addRule(ALIGN_PARENT_BOTTOM);
        p.addRule(CENTER_HORIZONTAL);
        addView(promotedBy, p);
    }

    /**
     * Returns one handler bound to the main looper, created on the first call, so the messages it
     * handles run on the UI thread.
     */
    final ViewUtils.UiHandler getMyHandlerInstance() {

        if (handler == null) {
            handler = new BottomBarHandler(this, Looper.getMainLooper());
        }

        return handler;
    }

    /**
     * Animates the panel relative to anchorPosition; SlideAnimationListener receives this bar for
     * the animation callbacks.
     */
    public void slideToggle() {
        AnimationUtils2.toggleSlide(policyContainer, anchorPosition, new SlideAnimationListener(this));
    }

    public boolean isOpen() {
        return policyContainer.getVisibility() == View.VISIBLE ? true : false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes the orientation flag from resources and scrolls the web page back to its top
        // left corner.
        this.isPortrait = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                true : false;

        policyWebView.scrollTo(0, 0);
    }
}
