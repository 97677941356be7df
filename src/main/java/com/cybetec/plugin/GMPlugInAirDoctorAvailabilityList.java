/*
 * Lists availability items for a shelf and runs commands on them: add, remove, reset and save,
 * with any other code opened as a page id. Add, remove and reset refresh the opened page only when
 * the manager returns true. Save runs asynchronously behind a waiting dialog unless the manager
 * reports an overlap.
 */
package com.cybetec.plugin;

import com.cybetec.model.AppMessage;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.data.airdr.UpdateListener;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorAvailabilityList extends GMPlugIn {
    @Override
    public GetArticlesResult getArticles(Article shelfArticle) {
        GetArticlesResult result = new GetArticlesResult();
        AirDoctorManager mAirDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);

        result.datas = mAirDoctor.getAvailabilityList(shelfArticle.id, false);

        return result;
    }

    @Override
    public void action(String dataId, String plugInParameters, int nPageID) {
        // An unparsable parameter becomes 0, which selects removal.
        int commandCode = ParseUtils.parseInteger(plugInParameters, 0);
        AirDoctorManager mAirDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        switch (commandCode) {
            case 1:
                if (mAirDoctor.addNewAvailabilityItem(dataId)) {
                    getUI().refreshOpenedPage();
                }
                break;

            case 0:
                if (mAirDoctor.removeAvailabilityItem(dataId)) {
                    getUI().refreshOpenedPage();
                }
                break;

            case 2:
                if (mAirDoctor.resetChanges(dataId)) {
                    getUI().refreshOpenedPage();
                }
                break;

            case 3:
                saveChanges(dataId);
                break;

            default:
                // The command code itself is the page id, so parameter "42" opens page 42 for this
                // data id.
                getUI().openPage(commandCode, dataId);
                break;
        }
    }

    private void saveChanges(final String dataId) {
        AirDoctorManager mAirDoctor = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        // A false result means overlap: the overlap message is shown and no waiting dialog
        // appears. On true, the waiting dialog is shown after the call returns, and the callback
        // closes it and shows either the updated message or the download message.
        boolean bNoOverLap = mAirDoctor.saveChanges(dataId, new UpdateListener() {
            public void onFinished(boolean success) {
                getManager().closeWaitingDialog();
                if (success) {
                    getUI().closeDialogs(false);
                    getUI().openMessageBox(AirDrConstants.AIRDR_UPDATED, null);
                } else {
                    getUI().openMessageBox(AppMessage.DOWNLOAD_COLLECTION, null);
                }
            }
        });

        if (bNoOverLap)
            getManager().showWaitingDialog(TaskRunMode.DIM);
        else
            getUI().openMessageBox(AirDrConstants.AIRDR_OVERLAP, null);
    }
}
