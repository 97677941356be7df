/*
 * Shows a 3D model over a hand picture, choosing between them from values that linked panels saved
 * on the current page's stack. On focus, create builds the two child views once and then runs
 * update3D. update3D also reruns whenever one of four linked panel ids changes. It branches on the
 * node's page id: one branch reads a hand and its fingers from the nail-colour plug-in, and the
 * other picks a model folder by colour index. addFinger then loads a named asset scene with a
 * texture loader that maps colour texture names to the chosen colours.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.calc.node.ui.UINode3DViewer;
import com.cybetec.plugin.GMPlugInClickNailColor;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.clickNail.ClickNailFingerModel;
import com.cybetec.services.data.clickNail.ClickNailHandModel;
import com.cybetec.ui.Environment;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.ILinkToPanel;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.LogSystem;
import com.cybetec.viewer3d.Model3DView;
import com.cybetec.viewer3d.model.SceneLoadModel;
import com.cybetec.viewer3d.texture.ColorTexture;
import com.cybetec.viewer3d.texture.ITextureLoader;
import com.cybetec.viewer3d.texture.Texture;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class View3DViewer extends FrameLayout implements IFocus, ILinkToPanel {
    UINode3DViewer node;
    Model3DView model3DView;
    ImageView handView;
    /**
     * Set once the children exist; update3D does nothing before that.
     */
    boolean isCreated;

    public View3DViewer(Context context, UINode3DViewer node) {
        super(context);
        setWillNotDraw(false);
        this.node = node;
    }

    /**
     * Called on each focus; on the first call the hand image and 3D view are added as children,
     * hand first, so the 3D view is drawn above it. Later calls reuse them and only update.
     */
    private void create() {
        if (isCreated) {
            update3D();
            return;
        }
        handView = new ImageView(getContext());
        addView(handView);
        AssetManager am = getContext().getAssets();
        try {
            // A missing or unreadable asset leaves the hand image empty, but creation continues.
            InputStream is = am.open("models/hand.png");
            Drawable d = Drawable.createFromStream(is, null);
            handView.setImageDrawable(d);
        } catch (IOException e) {
            e.printStackTrace();
        }

        model3DView = new Model3DView(getContext());
        addView(model3DView);
        isCreated = true;
        update3D();
    }

    public void update3D() {
        if (!isCreated)
            return;
        // The hand is hidden first and shown again only for selection value 1, which also empties
        // the scene. Values other than 1 and 2 leave the hand hidden and the scene as it was.
        handView.setVisibility(GONE);
        StackItem stack = Environment.getInstance().getPageStack().getCurrentPage();
        if (node.pageId == 10000) {
            GMPlugInClickNailColor nailColor = ExternalManagers.getPlugIn(GMPlugInClickNailColor.class, true);
            ClickNailHandModel nailHand = nailColor.getHand();
            String objId = nailColor.getHandArticleId();
            // Both values are read with the hand's article id; the second is a 1-based finger
            // position.
            int type = stack.getSavedScroll(3150846, objId);
            if (type == 1) {
                handView.setVisibility(VISIBLE);
                model3DView.clearScene();
            } else if (type == 2) {
                int position = stack.getSavedScroll(5592974, objId);
                ClickNailFingerModel finger = nailHand.getFinger(position - 1);
                // The name parts come from topping and shape. For example, topping 1, shape 1 and
                // position 3 give bio-reg-2.dae, while other values give mf and long.
                String fingerModel = finger.getShape() == 1 ? "reg" : "long";
                String modelName = String.format("%s-%s-%s.dae", finger.getTopping() == 1 ? "bio" : "mf",
                        fingerModel, String.valueOf(position - 1));
                addFinger("models", modelName, finger.getColor1(), finger.getColor2());
            }
        } else if (node.pageId == 10001) {
            int position = stack.getSavedScroll(3003626, null);
            if (position == 1) {
                handView.setVisibility(VISIBLE);
                model3DView.clearScene();
            } else if (position == 2) {
                // The saved value is 1-based, so 3 gives index 2, the folder models/jeans/2 and
                // the file s2.dae.
                int colorIndex = stack.getSavedScroll(4787333, null) - 1;
                String modelName = String.format("s%s.dae", String.valueOf(colorIndex));
                // Passing Integer.MAX_VALUE for both colours makes the texture loader return null
                // for every texture.
                addFinger(String.format("models/jeans/%s", String.valueOf(colorIndex)), modelName, Integer.MAX_VALUE, Integer.MAX_VALUE);
            }
        }
    }

    private void addFinger(String assetDir, String assetFilename, final int color1, final int color2) {
        LogSystem.d("addFinger " + assetDir + "/" + assetFilename);
        SceneLoadModel scene = new SceneLoadModel();
        scene.assetDir = assetDir;
        scene.assetFilename = assetFilename;
        scene.textureLoader = new ITextureLoader() {
            @Override
            public Texture loadTexture(String textureFilename) {
                // Integer.MAX_VALUE marks no colour. color-0.png takes the first colour,
                // color-1.png and color-2.png take the second, and any other name returns null.
                int color = Integer.MAX_VALUE;
                if ("color-0.png".equals(textureFilename))
                    color = color1;
                else if ("color-1.png".equals(textureFilename))
                    color = color2;
                else if ("color-2.png".equals(textureFilename))
                    color = color2;
                if (color != Integer.MAX_VALUE)
                    return new ColorTexture(textureFilename, color);
                else
                    return null;
            }
        };
        model3DView.updateScene(scene);
    }

    @Override
    public void onFocusObtained(boolean firstTime, boolean isTopOfThePage) {
        // Every focus goes through create, which only updates the scene once the views exist.
        create();
    }

    @Override
    public void onLinkedPanelChanged(int panelId, int position, int colorIndex, String objId) {
        // These are the ids whose saved values update3D reads; changes on other panels are
        // ignored.
        if (panelId == 3150846
                || panelId == 5592974
                || panelId == 3003626
                || panelId == 4787333)
            update3D();
    }

    public ByteBuffer getGLBuffer() {
        // The 3D view exists only after the first focus.
        return model3DView.getGLBuffer();
    }
}
