/*
 * Checks Facebook login and logout through a template. The test starts the app on one page with a
 * greeting and three buttons and inspects the login intents handed to the SDK's activity. It then
 * sets the SDK's current profile by hand and waits until the stub server has answered another
 * portal status request. statuses reads the server's request log, and permissions reads the login
 * intent's request.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import java.lang.reflect.Method;
import java.util.Set;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import stubserver.PortalActions;

/** Facebook login (PRT-7) through the template; a class of its own, as the Facebook SDK keeps the first app it starts with. */
public class FacebookJobsTest extends AccountSite {
	/** The portal statuses the server has answered. */
	private long statuses() {
		// The server's list is read under its own lock, since the server may still be appending.
		// Only status posts answered 200 are counted.
		synchronized (mServer[0].requests) {
			return mServer[0].requests.stream().filter(("POST " + PortalActions.STATUS + " 200")::equals).count();
		}
	}

	/** The permissions of the login the SDK starts in its own activity. */
	private static Set<?> permissions(Intent login) throws Exception {
		// The login request travels parcelled inside a bundle extra. Its permissions getter is
		// called by reflection, with setAccessible in case it is not public.
		Object request = login.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		Method permissions = request.getClass().getDeclaredMethod("getPermissions");
		permissions.setAccessible(true);
		return (Set<?>) permissions.invoke(request);
	}

	/**
	 * The login button (40) and portal-facebook-login (83) start the SDK's login; the profile the SDK
	 * then holds signs the portal in with its names; portal-facebook-logout (84) signs out of both.
	 */
	@Test
	public void facebookLoginSignsThePortalInAndLogoutOut() throws Exception {
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, mFolder.newFolder("site"), AccountSite.page(1, 0,
				"<A DS=\"Hi $FirstName$\" OS=\"1\"/>" + AccountSite.button(40, -1, "") + AccountSite.button(83, -1, "Facebook")
				+ AccountSite.button(84, -1, "Leave Facebook")), "");
		// The button given an empty label is found by the text "Continue with Facebook".
		AccountSite.tap(app.get(), "Continue with Facebook");
		assertEquals(FacebookActivity.class.getName(), shadowOf(app.get()).getNextStartedActivity().getComponent().getClassName());
		AccountSite.tap(app.get(), "Facebook");
		Intent login = shadowOf(app.get()).getNextStartedActivity();
		assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("NATIVE_WITH_FALLBACK", login.getAction());
		assertEquals(Set.of("public_profile", "email", "user_birthday"), permissions(login));

		// Facebook's answer: the SDK holds the user's profile, as it does once a login's profile is fetched
		long sent = statuses();
		Profile.setCurrentProfile(new Profile("1001", "Ann", null, "Lee", "Ann Lee", null));
		AppRun.run(() -> statuses() > sent);
		AccountSite.shows(app.get(), "Hi Ann|Continue with Facebook|Facebook|Leave Facebook");

		AccountSite.tap(app.get(), "Leave Facebook");
		// Yes confirms the logout. The greeting then loses the first name and the SDK holds no
		// profile.
		AccountSite.tap(app.get(), "Yes");
		AccountSite.shows(app.get(), "Hi |Continue with Facebook|Facebook|Leave Facebook");
		assertEquals(null, Profile.getCurrentProfile());
	}
}
