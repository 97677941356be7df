/*
 * Shows the signed-in Facebook user's profile picture, optionally cropped to a circle, and keeps
 * it current by registering with the app's Facebook manager as a listener. The constructor
 * subscribes and shows the current user id if one is known. Only onDelete unsubscribes.
 */
package com.cybetec.ui.container.view;

import android.content.Context;

import com.facebook.Profile;
import com.facebook.login.widget.ProfilePictureView;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.FacebookManager;
import com.cybetec.ui.container.interfaces.ILifeCycle;

public class FacebookUserIcon extends ProfilePictureView implements ILifeCycle, FacebookManager.FacebookListener {

    public FacebookUserIcon(Context context, boolean isCircular) {
        super(context);

        GaiaApp.module().getFacebook().addListener(this);
        String id = GaiaApp.module().getFacebook().getUserId();
        setCropped(isCircular);
        if (id != null)
            setProfileId(id);
    }

    @Override
    public void onDelete() {
        GaiaApp.module().getFacebook().removeListener(this);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onSessionChanged(String state, Profile profile) {
        setProfileId(state);
    }
}
