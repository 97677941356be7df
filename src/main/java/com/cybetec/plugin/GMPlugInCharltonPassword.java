/*
 * Asks the Charlton manager to send a password reset for the address in the common EMAIL field.
 * Nothing happens when the address is null or empty. The plug-in supplies no articles and is not a
 * data plug-in.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.template.article.Article;
import com.cybetec.services.data.CharltonManager;
import com.cybetec.services.data.ExternalManagers;

public class GMPlugInCharltonPassword extends GMPlugIn {
    @Override public GetArticlesResult getArticles(Article plugInParentArticle) {
        return null;
    }

    @Override public boolean isDataPlugin() {
        return false;
    }

    @Override public void action(String buttonId, String plugInParameter, int actionId) {
        String email = FieldManager.getInstance().getCommonField(FieldName.EMAIL).getString();
        if (email != null && email.length() > 0) {
            CharltonManager charltonManager = (CharltonManager) getExternalManager(ExternalManagers.CHARLTON);
            charltonManager.forgotPassword(email);
        }
    }
}
