/*
 * Keeps a persisted list of saved nail designs and shows each one as an article built in code,
 * newest first. The constructor loads the designs from preferences, and every add or delete writes
 * the whole list back through saveInPrefs. getArticles creates and registers each design's article
 * once, the first time it is needed. action then finds the design again by that article's id, so
 * open and delete only work on designs that getArticles has already turned into articles.
 */
package com.cybetec.plugin;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Picture;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.clickNail.ClickNailDesignModel;
import com.cybetec.services.data.clickNail.ClickNailHandModel;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.view.View3DViewer;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.util.device.DateUtils;
import com.cybetec.util.image.BitmapUtils;
import com.cybetec.util.parser.ParseUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GMPlugInClickNailOrder extends GMPlugIn {

    /**
     * In order of saving. Each design's article is not stored, so after a restart each design gets
     * a new article id the first time getArticles runs.
     */
    private List<Item> items = new ArrayList<>();

    public GMPlugInClickNailOrder() {
        // The value is the JSON array that saveInPrefs writes; if the key was never written, the
        // list starts empty.
        String data = getPrefs().getString(formatPrefKey("designs"), null);
        if (data != null) {
            JsonArray array = new Gson().fromJson(data, JsonArray.class);
            for (int i = 0; i < array.size(); i++) {
                items.add(new Item(new ClickNailDesignModel(array.get(i).getAsJsonObject())));
            }
        }
    }

    private void saveInPrefs() {
        Gson gson = new Gson();
        JsonArray array = new JsonArray();
        for (Item item : items) {
            array.add(item.design.toJson());
        }
        String data = gson.toJson(array);
        // commit() writes synchronously, so the stored list matches items before the dialogs
        // close.
        getPrefs().edit().putString(formatPrefKey("designs"), data).commit();
    }

    @Override
    public GetArticlesResult getArticles(Article plugInArticle) {
        List datas = new ArrayList<>();
        for (final Item item : items) {
            if (item.data == null) {
                // The article is created only once per item and keeps its id for as long as the
                // plug-in lives, so getItem can match later actions to it.
                item.data = new ExternalData(ExternalManagers.getNextArticleId()) {
                    @Override
                    protected String getExternalTagData(int tagId) {
                        switch (tagId) {
                            case 3:
                                // Tag 3 holds a label for the design type; any type other than 1
                                // is shown as "Jeans".
                                return item.design.getType() == 1 ? "Custom Design" : "Jeans";
                            case 5:
                                return item.design.getPicture();
                            case 8:
                                // Tag 8 shows the design's time in milliseconds, formatted as date
                                // and time.
                                return DateUtils.DATE_TIME_FORMAT.format(new Date(item.design.getTime()));
                        }
                        return null;
                    }
                };
                // Registering the article lets the external data managers find it by id.
                ExternalManagers.addExternalData(item.data);
            }
            // Each article is inserted at the front, which reverses the order: items [A, B, C] are
            // returned as [C, B, A].
            datas.add(0, item.data);
        }
        return new GetArticlesResult(datas);
    }

    @Override
    public void action(String baseId, String plugInParam, int page) {
        // A parameter that does not parse falls back to 0, which matches no case, so nothing
        // happens.
        switch (ParseUtils.parseInteger(plugInParam, 0)) {
            case 1:
                saveDesign(baseId);
                break;
            case 2:
                openDesign(baseId);
                break;
            case 3:
                sendDesign(baseId);
                break;
            case 4:
                deleteDesign(baseId);
                break;
        }
    }

    private Item getItem(String articleId) {
        for (Item item : items) {
            // Items whose article has not been created yet have a null data field and can never
            // match.
            if (item.data != null && TextUtils.equals(item.data.id, articleId)) {
                return item;
            }
        }
        return null;
    }

    private void saveDesign(String baseId) {
        StackItem current = getPageStack().getCurrentPage();
        ClickNailDesignModel design = null;
        // The current page decides the design type: page 10000 gives a type 1 design holding a
        // copy of the colour plug-in's hand, and page 10001 gives a type 2 design. On any other
        // page nothing is saved.
        if (current.pageId == 10000) {
            GMPlugInClickNailColor colorPlugIn =
                    getPlugIn(GMPlugInClickNailColor.class);
            ClickNailHandModel hand = new ClickNailHandModel(colorPlugIn.getHand());
            design = new ClickNailDesignModel(1, hand);
        } else if (current.pageId == 10001) {
            design = new ClickNailDesignModel(2);
        }
        if (design != null) {
            // Taking the screenshot is best effort. If there is no viewer, no bitmap, or the file
            // write fails, the design is still saved, just without a picture token.
            View3DViewer viewer = ContainerUtils.findView(getUI(), View3DViewer.class);
            if (viewer != null) {
                // The bitmap is built from the viewer's GL buffer at the viewer's current width
                // and height.
                Bitmap bitmap = BitmapUtils.createBitmapBuffer(viewer.getWidth(), viewer.getHeight(), viewer.getGLBuffer());
                if (bitmap != null) {
                    if (BitmapUtils.saveBitmapToFile(bitmap, getManager().getTemplate().getPicFile(false, design.getId(), ".png"))) {
                        // The token records the design id and the bitmap size, so the picture file
                        // saved just above can be found again by id.
                        String picture = Picture.createToken(design.getId(), bitmap.getWidth(), bitmap.getHeight(), 1);
                        design.setPicture(picture);
                    }
                }
            }
            items.add(new Item(design));
            saveInPrefs();
            getUI().closeDialogs(false);
        }
    }

    private void openDesign(String baseId) {
        Item item = getItem(baseId);
        if (item != null) {
            if (item.design.getType() == 1) {
                GMPlugInClickNailColor colorPlugIn =
                        getPlugIn(GMPlugInClickNailColor.class);
                // The colour plug-in gets a copy of the stored hand, so edits on the page do not
                // change the saved design.
                colorPlugIn.setHand(new ClickNailHandModel(item.design.getHand()));
                getUI().openPage(OpenPageBody.newBuilder(10000).build());
            } else if (item.design.getType() == 2) {
                getUI().openPage(OpenPageBody.newBuilder(10001).build());
            }
        }
    }

    private void sendDesign(String baseId) {
        getItem(baseId);
    }

    private void deleteDesign(String baseId) {
        Item item = getItem(baseId);
        if (item != null) {
            // The article is unregistered before the item is dropped, so no registered article is
            // left pointing at a deleted design.
            ExternalManagers.removeExternalData(item.data);
            items.remove(item);
            saveInPrefs();
            getUI().closeDialogs(false);
            // The normal page is refreshed so the list is rebuilt without the deleted design.
            getUI().refreshNormalPage();
        }
    }

    @Override
    public boolean isDataPlugin() {
        return true;
    }

    @Override
    public boolean overrideClickFocus() {
        return true;
    }

    class Item {

        ClickNailDesignModel design;

        ExternalData data;

        Item(ClickNailDesignModel design) {
            this.design = design;
        }

    }

}
