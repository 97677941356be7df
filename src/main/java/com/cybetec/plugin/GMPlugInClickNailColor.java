/*
 * Keeps a nail-colour hand model stored as JSON in preferences and binds it to the finger articles
 * of the template. The constructor restores the model from preferences or starts a fresh one.
 * onTemplateUpdated builds the data model from the "!Fingerss" data and attaches the hand through
 * setHand. Selecting an article by touch picks a finger property. The plug-in action opens a
 * colour picker seeded with the finger's current colour and stores the colour chosen. Each change
 * is saved and updates the 3D viewer when one is present. handDataModel is null until
 * onTemplateUpdated runs, so colours, selection and setHand need that call first.
 */
package com.cybetec.plugin;

import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.model.template.Command;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.clickNail.ClickNailHandDataModel;
import com.cybetec.services.data.clickNail.ClickNailHandModel;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.view.View3DViewer;
import com.cybetec.ui.dialog.ColorPickerDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class GMPlugInClickNailColor extends GMPlugIn {

    private ClickNailHandModel handModel;
    private ClickNailHandDataModel handDataModel;
    private Data fingersData;

    public GMPlugInClickNailColor() {
        // With no saved JSON, a default model is created.
        String json = getPrefs().getString(formatPrefKey("hand"), null);
        if (json != null) {
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            handModel = new ClickNailHandModel(jsonObject);
        } else {
            handModel = new ClickNailHandModel();
        }
    }

    private void saveInPrefs() {
        String s = new Gson().toJson(handModel.toJson());
        // commit writes synchronously, so the saved hand is on disk before the UI updates.
        getPrefs().edit().putString(formatPrefKey("hand"), s).commit();
    }

    @Override public void onTemplateUpdated(Template template) {
        super.onTemplateUpdated(template);
        fingersData = template.getDataByBaseId("!Fingerss");
        // A new data model is built on every template update. Re-attaching the stored hand carries
        // the saved choices over to it.
        handDataModel = new ClickNailHandDataModel(fingersData);
        setHand(handModel);
    }

    @Override public GetArticlesResult getArticles(Article plugInParentArticle) {
        return null;
    }

    @Override public boolean isDataPlugin() {
        return false;
    }

    @Override public void action(final String articleId, String plugInParameter, int actionId) {
        int backgroundColor = getBackgroundColor(articleId);
        ColorPickerDialog dialog = new ColorPickerDialog(getManager().getContext(), backgroundColor,
                new ColorPickerDialog.OnColorSetListener() {
                    @Override public void onColorSet(int color) {
                        // Runs later when the user confirms a colour; articleId is final so the
                        // listener can capture it.
                        selectFingerColor(articleId, color);
                    }
                });
        getUI().showAppDialog(dialog);
    }

    @Override public boolean overrideClickFocus() {
        return true;
    }

    @Override public int getBackgroundColor(String articleId) {
        return handDataModel.getColor(articleId);
    }

    @Override public void onClick(TouchNode touchNode) {
        if (touchNode instanceof TouchNodeCommand) {
            TouchNodeCommand cmd = (TouchNodeCommand) touchNode;
            if (cmd.command == Command.SELECT_ARTICLE) {
                selectFingerProperty(cmd.articleId);
            }
        }
    }

    private void selectFingerProperty(String articleId) {
        handDataModel.selectProperty(articleId);
        handDataModel.apply();
        // Saved after apply, so the stored JSON holds the new selection.
        saveInPrefs();
        getUI().dynamicFocusChanged(10);

        updateViewer();
    }

    private void selectFingerColor(String articleId, int color) {
        handDataModel.selectColor(articleId, color);
        saveInPrefs();
        ContainerUtils.plugInChanged(getUI(), this);

        updateViewer();
    }

    private void updateViewer() {
        View3DViewer viewer = ContainerUtils.findView(getUI(), View3DViewer.class);
        // With no 3D viewer in the UI, the change is only saved.
        if (viewer != null) {
            viewer.update3D();
        }
    }

    // Getters & Setters ----------------------------------------------------------------------------

    public ClickNailHandModel getHand() {
        return handModel;
    }

    public void setHand(ClickNailHandModel handModel) {
        this.handModel = handModel;
        // Needs handDataModel, so it only works after onTemplateUpdated.
        handDataModel.setModel(this.handModel);
        handDataModel.apply();
    }

    public String getHandArticleId() {
        // fingersData is null until onTemplateUpdated has run.
        return fingersData.id;
    }
}
