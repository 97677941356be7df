/*
 * Shows a list of ad items in a RecyclerView, with a centered loading spinner above it, and can
 * switch among staggered, grid and linear layouts. Every constructor runs init, which creates the
 * RecyclerView, attaches the adapter, applies the layout manager and then adds the spinner.
 * updateContent refills the item list the adapter was built with and notifies it, and setLoading
 * shows or hides the spinner. On a configuration change the span count is recomputed from the
 * orientation and pushed to both the adapter and a fresh layout manager.
 */
package com.dorlebex.sdk.api.ui_views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dorlebex.sdk.api.general.utils.ViewUtils;
import com.dorlebex.sdk.api.structure.AdItem;
import com.dorlebex.sdk.api.structure.FeedModel;
import com.dorlebex.sdk.api.ui_views.loading_progress_view.LoadingProgressView;

import java.util.ArrayList;

public class ContentPanelView extends AbstractContentPanel {

public enum LayoutType {
    STAGGERED, GRID, LINEAR_VERTICAL, LINEAR_HORIZONTAL
}

    private RecyclerView recyclerView; //content list visual representation
    private LoadingProgressView loadingView; //loading spinner visual representation
    ContentAdapter adapter; //content adapter - contains AdItem data for each view element


    /**
     * The same list object is handed to the adapter in setupAdapter, and updateContent clears and
     * refills it in place rather than replacing it.
     */
    ArrayList<AdItem> items = new ArrayList<>(); //content items
    StaggeredGridLayoutManager staggeredLayoutManager; //layout manager for Staggered grid
    GridLayoutManager gridLayoutManager; // layout for normal Grid

    ItemDecorationHelper spacingDecoration; //custom ItemDecorator
    LayoutType layoutType = LayoutType.STAGGERED; //default layoutType

    int[] columnSizes = new int[3];

    int[] columnOffsets = new int[3];

    /**
     * Nothing in this class assigns it, so it stays 0 unless other code in the package sets it.
     * setupAdapter skips the jump at 0, while onConfigurationChanged always scrolls to it.
     */
    int scrollPosition = 0; // used to store the scroll position of the panel

    public ContentPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContentPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public ContentPanelView(Context context, LayoutType layoutType) {
        super(context);
        // Set before init so that applyLayoutManager builds the requested manager rather than the
        // STAGGERED default that the attribute constructors keep.
        this.layoutType=layoutType;
        init(context);
    }

    private void createLoadingView() {
        //loading spinner view setup
        loadingView = new LoadingProgressView(getContext());
        loadingView.setVisibility(GONE);
        Point screenSize = ViewUtils.getScreenSize(getContext());
        // The spinner is a square a quarter of the shorter screen side, e.g. 270 px on a 1080 x
        // 1920 screen.
        int loadingProgressMinimumSize = (int) (Math.min(screenSize.x, screenSize.y) * 0.25f);
        LayoutParams loadingParams = new LayoutParams(loadingProgressMinimumSize, loadingProgressMinimumSize);
        loadingParams.addRule(CENTER_IN_PARENT);
        // Added after the RecyclerView, so as the later child it is drawn above the list.
        addView(loadingView, loadingParams);
    }
    private void applyLayoutManager() {
        setLayoutManagerView(layoutType);
    }
    private void createRecyclerView(Context context) {
        //recyclerView for Adapter and Decorator
        //setting up RecyclerView view params
        recyclerView = new RecyclerView(context);
        recyclerView.setClipToPadding(false);
        LayoutParams recyclerViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(recyclerView, recyclerViewLayoutParams);
    }
    private int computeSpanCount(Context context) {
        int deviceMode = context.getResources().getConfiguration().orientation;
        // landscape shows three columns, any other orientation two
        int spanCount = 3;
        if (deviceMode == Configuration.ORIENTATION_LANDSCAPE) {
            ViewUtils.measureScreen(context);
        } else {
            ViewUtils.measureScreen(context);
            spanCount = 2;
        }
        return spanCount;
    }
    private void setupAdapter() {
        // The span count passed here comes from the orientation at construction time;
        // onConfigurationChanged later updates it through updateSpanCount.
        adapter = new ContentAdapter(getContext(), items, getCurrentSpanCount());
        spacingDecoration = new SpacingItemDecoration(this, 4);
        recyclerView.addOnScrollListener(new ContentScrollListener(this));
        recyclerView.setAdapter(adapter);
        if (scrollPosition != 0) {
            recyclerView.scrollToPosition(scrollPosition);
        }
    }
    private int getCurrentSpanCount() {
        int span = computeSpanCount(getContext());
        return span;
    }
    /**
     * Order matters: setupAdapter and applyLayoutManager both need recyclerView to exist, and
     * createLoadingView runs last so the spinner sits on top.
     */
    public void init(Context context) {

        createRecyclerView(context);

        setupAdapter();

        applyLayoutManager();

        createLoadingView();
    }
    public void updateContent(FeedModel feedModel) {
        // A null feed or a null item list leaves the current items and styles untouched.
        if (feedModel == null || feedModel.getItems() == null) {
            return;
        }

        adapter.setFeedStyle(feedModel.getPrimaryStyle(), feedModel.getSecondaryStyle());
        items.clear();
        items.addAll(feedModel.getItems());
        adapter.notifyDataSetChanged();
    }

    /**
     * The animation starts only after the view is made visible and stops before the view is
     * hidden.
     */
    public void setLoading(boolean status) {
        if (status) {
            loadingView.setVisibility(VISIBLE);
            loadingView.startLoadingAnimation();
        } else {
            loadingView.stopLoadingAnimation();
            loadingView.setVisibility(GONE);
        }
    }
    public RecyclerView getInnerRecyclerView() {
        return recyclerView;
    }
    public void setRoundingCorenrsValue(int value) {
    }
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The span count is recomputed here, e.g. rotating to landscape yields 3, and it is handed
        // to the adapter together with the new orientation.
        int newSpanSize = getCurrentSpanCount();
        adapter.updateSpanCount(newSpanSize, newConfig.orientation);
        // rebuild the layout manager with the new span count
        setLayoutManagerView(layoutType);
        // The freshly built layout manager starts at the top, so the list is moved back to
        // scrollPosition.
        recyclerView.scrollToPosition(scrollPosition);
    }

    /**
     * Installs a new layout manager on every call and records the type, so later configuration
     * changes rebuild the same kind; the linear types ignore the span count.
     */
    public void setLayoutManagerView(LayoutType layoutType) {
        this.layoutType = layoutType;

        switch (layoutType) {
            case LINEAR_HORIZONTAL: {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                recyclerView.setLayoutManager(layoutManager);
                break;
            }
            case LINEAR_VERTICAL: {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);
                break;
            }
            case STAGGERED: {
                // The second argument 1 is StaggeredGridLayoutManager.VERTICAL, so the columns
                // scroll vertically.
                staggeredLayoutManager = new StaggeredGridLayoutManager(getCurrentSpanCount(), 1);
                recyclerView.setLayoutManager(staggeredLayoutManager);
                break;
            }
            case GRID: {
                gridLayoutManager = new GridLayoutManager(getContext(), getCurrentSpanCount());
                recyclerView.setLayoutManager(gridLayoutManager);
                break;
            }
        }
    }

    public void setOnContentItemClickListener(ContentItemClickListener  contentItemClickListener) {
        if (adapter != null)
            adapter.setOnItemClickListener(contentItemClickListener);
    }
}
