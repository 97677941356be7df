/*
 * Wraps Facebook login state for the app. An empty or null app id leaves the manager
 * uninitialised, and then every public action returns without doing anything. create() starts a
 * ProfileTracker that copies the current Profile into mProfile and notifies the registered
 * listeners; destroy() stops that tracker. Login and logout go through LoginManager. The hosting
 * activity must forward onActivityResult so the CallbackManager receives the login result. The
 * manager counts as logged in exactly when it holds a profile.
 */
package com.cybetec.services;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.cybetec.util.LogSystem;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class FacebookManager {

    /**
     * The first argument is the profile id, not a display name; both arguments are null after
     * logout.
     */
    public interface FacebookListener {
        public void onSessionChanged(String user_name, Profile profile);
    }

    /**
     * Created even when the manager is uninitialised, so postSessionChanged never iterates a null
     * list.
     */
    private List<FacebookListener> mListeners;
    private CallbackManager mCallbackManager;
    private ProfileTracker mProfileTracker;
    private Profile mProfile;
    private boolean mIsInit;

    public FacebookManager(String appId) {
        mListeners = Collections.synchronizedList(new LinkedList<FacebookListener>());

        // The callback manager and profile are only set up when this is true, which is why every
        // public action checks isInit() first.
        mIsInit = !TextUtils.isEmpty(appId);

        if (mIsInit) {
            mCallbackManager = CallbackManager.Factory.create();
            // Seeds the profile from any session that already exists, so isLogged() can be true
            // before the tracker first fires.
            mProfile = Profile.getCurrentProfile();
        }
    }

    public boolean isInit() {
        return mIsInit;
    }

    public String getUserId() {
        return mProfile != null ? mProfile.getId() : null;
    }

    public boolean isLogged() {
        return mProfile != null;
    }

    public void create() {
        if (!isInit()) {
            return;
        }

        // destroy() must follow create(), because it dereferences the tracker assigned here.
        mProfileTracker = new ProfileTracker() {

            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                // Stored before listeners are notified, so a listener calling getUserId() or
                // isLogged() sees the new state.
                mProfile = currentProfile;

                LogSystem.d("Facebook onCurrentProfileChanged " + getUserId());
                if (currentProfile != null) {
                    postSessionChanged(currentProfile.getId(), currentProfile);
                } else {
                    postSessionChanged(null, null);
                }
            }
        };

        mProfileTracker.startTracking();

    }

    public void destroy() {
        if (!isInit()) {
            return;
        }

        mProfileTracker.stopTracking();
    }

    public void addListener(FacebookListener l) {
        if (!isInit()) {
            return;
        }

        mListeners.add(l);
    }

    public void removeListener(FacebookListener l) {
        if (!isInit()) {
            return;
        }

        mListeners.remove(l);
    }

    private void postSessionChanged(String user_name, Profile profile) {
        for (FacebookListener l : mListeners) {
            l.onSessionChanged(user_name, profile);
        }
    }

    public void customLogin(Activity activity) {
        if (!isInit()) {
            return;
        }

        // A login flow starts only when no profile is held; calling this while logged in does
        // nothing.
        if (!isLogged()) {
            LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS);
            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);

            // Uses native login with fallback, the friends audience, and asks for read permissions
            // public_profile, email and user_birthday.
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email", "user_birthday"));
        }

    }

    public void customLogout() {
        if (!isInit()) {
            return;
        }

        if(isLogged()){
            LoginManager.getInstance().logOut();
        }
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (!isInit()) {
            return;
        }

        // Must be called from the activity that started the login, or the CallbackManager never
        // sees the result.
        mCallbackManager.onActivityResult(requestCode, responseCode, intent);
    }
}
