package com.dorlebex.sdk.api.ui_views.panel_view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import com.dorlebex.sdk.api.general.assets_handling.AssetsHelper;
import com.dorlebex.sdk.api.general.assets_handling.AssetsHelper.AssetKey;
import com.dorlebex.sdk.api.general.utils.Logger;
import com.dorlebex.sdk.api.general.utils.PrefsUtils;
import com.dorlebex.sdk.api.general.utils.ScreenUtils;
import com.dorlebex.sdk.api.picasso_related.ImageLoader2;

import java.io.File;

/**
 * PanelView is an ImageView for a panel button.
 * 
 * - If an icon file is available for the button type, the icon is loaded into the view
 * - Otherwise the panel background and the button shape are drawn
 */
class PanelView2 extends ImageView {

	PANEL_TYPE panelType;
	private ButtonType buttonType;

    PanelListener listener;
    private File imageFile;
	private final String logTag = PanelView2.class.getSimpleName();

    private int width;
    private int height;
    int animationEnabled;
    private int color;
    private RectF bounds;
    private Paint paint;
    private RectF panelRect;
    private RectF lockBodyRect;
    private RectF lockKeyholeRect;
    private RectF bottomLeftRect;
    private RectF bottomRightRect;


    private PanelSide handleSide = PanelSide.LEFT;

    /**
	 * Base constructor for the PanelView.
	 * 
	 * @param context
	 * 		the parent context.
	 * @param panelType
	 * 		The used panel type, see PANEL_TYPE
	 * @param buttonType
	 * 		The button type to use, if needed.
	 */
    public PanelView2(Context context, PANEL_TYPE panelType, ButtonType buttonType, PanelListener listener) {
        super(context);
        this.panelType = panelType;
        this.buttonType = buttonType;
        this.listener = listener;
        setScaleType(ScaleType.FIT_XY);
        init();
    }
        
    /**
     * Initialization of the PanelView 
     */
    private void init () {
    	// The icon lookup must run first, because loadParameters reads imageFile to decide whether
    	// the stored button size applies.
    	loadIconFile();
        // Width and height must be set before initRects, because every rectangle is a fraction of
        // them.
        loadParameters();
        initPaint();
        initRects();
        setupClickListener();
    }

    /**
     * Looks up the icon file for the button type. 
     */
    private void loadIconFile() {

    	// If no icon file is available, the button is drawn in onDraw below. 
    	AssetKey key = null;
		Context context = null;
        switch (buttonType) {
        
        	case EXIT:
				context = getContext();
				key = AssetKey.PANEL_BUTTON_EXIT;
        		break;
        		
        	case ABOUT_DORLEBEX:
				context = getContext();
				key = AssetKey.PANEL_BUTTON_ABOUT_DORLEBEX;
        		break;

        	case PARENTAL_LOCK:
				context = getContext();
				key = AssetKey.PANEL_BUTTON_PARENTAL_LOCK;
        		break;
        		
        	case HANDLE_OPEN:
        	case HANDLE_CLOSE:
				context = getContext();
				key = AssetKey.PANEL_BUTTON_HANDLE;
        		break;
        }
        
        if (key != null) {
        	this.imageFile = AssetsHelper.getAssetFile(context, key);
        }
    }
    
    /**
     * Initialize the Paint for drawing.
     */
    private void initPaint() {
        this.color = Color.parseColor("#ffffff");
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(this.color);
        // A software layer makes every shape below render through this Paint rather than the
        // hardware pipeline.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, this.paint);
    }

    /**
     * Initializing the helper rectangles (necessary for drawing).
     */
    private void initRects() {
    	// Shape coordinates are fractions of a 142-unit design square. For example, at width 284
    	// the lock body's left edge is 284 * 0.2606, or about 74 px.
    	this.lockBodyRect = new RectF(this.width * 0.26056337f, this.height * 0.4084507f, this.width * 0.73239434f, this.height * 0.7605634f);
    	this.lockKeyholeRect = new RectF(this.width * 0.47887325f, this.height * 0.5492958f, this.width * 0.52112675f, this.height * 0.6830986f);
    	
        switch (this.panelType) {
            case LEFT:
            	// Each panel rectangle fills the half of the view facing its side, so the rounded
            	// bounds drawn later only round the opposite corners.
            	this.panelRect = new RectF(0, 0, this.width/2, this.height);
            	break;
            	
            case TOP:
            	this.panelRect = new RectF(0, 0, this.width, this.height/2);
            	break;
            	
            case RIGHT: 
            	this.panelRect = new RectF(this.width/2, 0, this.width, this.height);
            	break;

            case BOTTOM:
            	this.panelRect = new RectF(0, this.height/2, this.width, this.height);
            	// These two rectangles are created only for BOTTOM, so onDraw treats them as
            	// non-null only for that type.
            	this.bottomLeftRect = new RectF(0, this.height, this.width/2, 0);
            	this.bottomRightRect = new RectF(this.width/2, this.height, this.width, 0);
            	break;
        }
        
        this.bounds = new RectF(0, 0, this.width, this.height);
    }

    /**
     * Loading and/or defining the essential parameters of the view: view size and whether to animate when clicked.
     */
    private void loadParameters() {
    	
    	// The 130 default is used when there is no icon file. With an icon, the stored values
    	// default to 142.
    	int defaultWidth = 130;
    	int defaultHeight = 130;
    	float density = ScreenUtils.getDensity(getContext());
    	this.width = defaultWidth;
    	this.height = defaultHeight;
        this.animationEnabled = 1;
        
    	if (imageFile != null && imageFile.exists()) {
    		
	        String widthStr = PrefsUtils.getStringValue(getContext(), "PANEL_BUTTON_WIDTH", "142", 0);
	        String heightStr = PrefsUtils.getStringValue(getContext(), "PANEL_BUTTON_HEIGHT", "142", 0);
	        String animationEnabledStr = PrefsUtils.getStringValue(getContext(), "PANEL_BUTTON_ANIMATION", "1", 0);
	        
	        // Values are parsed in order, so a bad height string keeps the parsed width but leaves
	        // height at 130.
	        try {
		        width = Integer.parseInt(widthStr);
		        height = Integer.parseInt(heightStr);
		        this.animationEnabled = Integer.parseInt(animationEnabledStr);
	        	
	        } catch (Exception e) {
	        	Logger.logError(logTag, "Error when trying to init image parameters: " + e.getMessage());
	        }
    	}
        
        // The sizes are in dp and converted to pixels here. For example, 142 at density 2.0 gives
        // 284 px.
        width = (int) (width * density);
        height = (int) (height * density);
    }
    
    private void setupClickListener() {
    	this.setOnClickListener(new PanelClickListener(this));
    }
    
    /**
     * If needed, loads the icon to the image view
     */
    private void loadIcon() {
    	if ( this.imageFile.exists() &&
    			(getDrawable() == null) && 
    			(this.imageFile != null)) {
    	    ImageLoader2.getPicasso(getContext()).load(imageFile).into(this);
    	}
    }

    /**
     * Set a color for the panel/button.
     * @param color
     */
    public void setColor(int color) {
        this.color = color;

        invalidate();
    }

    /**
     * Sets the panel type to use.
     * @param panelType
     */
    public void setPanelType(PANEL_TYPE panelType) {
        this.panelType = panelType;
        // Rectangles depend on the panel type, so they are rebuilt before the redraw.
        initRects();

        invalidate();
    }

	/**
     * Sets the side of the handle, used for the shape of the bottom panel.
     * @param handleSide
     */
    public void setHandleSide(PanelSide handleSide) {
        this.handleSide = handleSide;
    }

	private boolean locked;
	public void setLocked(boolean val) {
        this.locked = val;

        invalidate();
    }

    // Draws the panel and button shape when there is no icon file, otherwise loads the icon.
    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);

        if (imageFile.exists() == false) {

			final float centerX = (this.width * 0.5f);
			final float centerY = (this.height * 0.5f);

			// The colour is reset on every draw because the button cases below leave other colours
			// on the shared Paint.
			this.paint.setColor(this.color);

			// Corner radius is 50 of 142
			float cornerRadius = this.width * 0.35211268f;

			canvas.drawRect(this.panelRect, this.paint);

			if (this.bottomLeftRect != null && this.bottomRightRect != null) {

				// Only the lower half on the side away from the handle is filled, leaving the
				// handle side rounded.
				switch (this.handleSide) {

					case RIGHT:
						canvas.drawRect(this.bottomLeftRect, this.paint);
						break;
					case LEFT:
						canvas.drawRect(this.bottomRightRect, this.paint);
						break;
				}
			}

			canvas.drawRoundRect(this.bounds, cornerRadius, cornerRadius, this.paint);

			switch (this.buttonType) {

				case ABOUT_DORLEBEX:

					this.paint.setColor(Color.parseColor("#d90000"));	// Bottom left
					canvas.drawCircle(this.width * 0.29929578f, this.height * 0.5809859f, this.width * 0.15845071f, this.paint);

					this.paint.setColor(Color.parseColor("#4aaed3"));	// Bottom right
					canvas.drawCircle(this.width * 0.7007042f, this.height * 0.5809859f, this.width * 0.15845071f, this.paint);

					this.paint.setColor(Color.parseColor("#f7da32"));	// Top
					canvas.drawCircle(this.width * 0.50352114f, this.height * 0.32042253f, this.width * 0.17605634f, this.paint);

					this.paint.setColor(Color.parseColor("#f79e3d"));	// Left
					canvas.drawCircle(this.width * 0.30633804f, this.height * 0.41197184f, this.width * 0.15845071f, this.paint);

					this.paint.setColor(Color.parseColor("#a7d125"));	// Right
					canvas.drawCircle(this.width * 0.693662f, this.height * 0.41197184f, this.width * 0.15845071f, this.paint);

					this.paint.setColor(this.color);	// Middle

					canvas.drawCircle(this.width * 0.5f, this.height * 0.52112675f, this.width * 0.17605634f, this.paint);

					break;

				case PARENTAL_LOCK:

					// The locked lock has a closed shackle. The unlocked one is drawn in another
					// colour with a gap.
					if (this.locked) {

						// Draw blue shackle circle
						this.paint.setColor(Color.parseColor("#39b0c5"));
						canvas.drawCircle(this.width * 0.5f, this.height * 0.35915494f, this.width * 0.20422535f, this.paint);
					}

					else {

						// Draw orange shackle circle
						this.paint.setColor(Color.parseColor("#fe9400"));
						canvas.drawCircle(this.width * 0.5f, this.height * 0.35915494f, this.width * 0.20422535f, this.paint);

						// Cover part of the shackle to show it open
						float rotateRatioX = this.width * 0.69014084f;
						// The covering rectangle is turned -45 degrees about this point so that it
						// cuts a diagonal gap in the shackle ring.
						float rotateRatioY = this.height * 0.3697183f;
						// save and restore keep the rotation from affecting the lock body drawn
						// afterwards.
						canvas.save();
						canvas.rotate(-45, rotateRatioX, rotateRatioY);

						RectF keyBounds = new RectF(this.width * 0.5070422f, this.height * 0.2535211f,
								this.width * 0.87323946f, this.height * 0.48591548f);

						this.paint.setColor(this.color);
						canvas.drawRect(keyBounds, this.paint);

						canvas.restore();
					}

					// Hollow out the shackle circle
					this.paint.setColor(this.color);
					// The inner circle in the panel colour turns the filled disc into a ring.
					canvas.drawCircle(this.width * 0.5f, this.height * 0.35915494f, this.width * 0.11971831f, this.paint);

					// Draw the lock body
					this.paint.setColor(Color.parseColor("#39b0c5"));
					canvas.drawRoundRect(this.lockBodyRect, this.width * 0.07042254f, this.width * 0.07042254f, this.paint);

					// Draw the keyhole
					this.paint.setColor(this.color);
					canvas.drawRect(this.lockKeyholeRect, this.paint);
					canvas.drawCircle(this.width * 0.5f, this.height * 0.5492958f, this.width * 0.056338027f, this.paint);

					break;

				case HANDLE_OPEN:

					// Plus sign: a vertical bar and the same bar rotated by 90 degrees

					this.paint.setColor(Color.parseColor("#39b0c5"));
					int margin = this.width;
					int hit = this.height;
					Paint stroke = this.paint;
					canvas.save();

					canvas.drawRect(margin * 0.43661973f, hit * 0.1971831f, margin * 0.5633803f, hit * 0.8028169f, stroke);
					canvas.restore();
					canvas.save();
					// The second bar is the first one rotated 90 degrees about the view centre,
					// which forms the plus sign.
					canvas.rotate(90, centerX, centerY);

					canvas.drawRect(margin * 0.43661973f, hit * 0.1971831f, margin * 0.5633803f, hit * 0.8028169f, stroke);
					canvas.restore();

					break;

				case HANDLE_CLOSE:

					// Cross: the bar rotated by 45 and by -45 degrees

					this.paint.setColor(Color.parseColor("#39b0c5"));
					margin = this.width;
					hit = this.height;
					canvas.save();

					canvas.restore();
					canvas.save();
					// Both bars are drawn in rotated frames, at +45 and -45 degrees, to form an X
					// centred on the view.
					canvas.rotate(45, centerX, centerY);

					stroke = this.paint;
					canvas.drawRect(margin * 0.43661973f, hit * 0.1971831f, margin * 0.5633803f, hit * 0.8028169f, stroke);
					canvas.restore();
					canvas.save();
					canvas.rotate(-45, centerX, centerY);

					canvas.drawRect(margin * 0.43661973f, hit * 0.1971831f, margin * 0.5633803f, hit * 0.8028169f, stroke);
					canvas.restore();

					break;
			}
		}

        else {
    		// When an icon file exists, no shapes are drawn and the image loader fills the view
    		// instead.
    		loadIcon();
    	}
    }

    /**
     * The measure specs are ignored, so parents cannot resize the view away from the computed
     * pixel size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// This forces the view size by discarding the layout.
        setMeasuredDimension(this.width, this.height);
    }    

    public static enum PanelSide{
        LEFT,
        RIGHT
    }

    public static interface PanelListener {

    	void onTap();
    	void onHide();
    }
}
