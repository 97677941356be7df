/*
 * Drives the portal account through template pages: logging in with a wrong and then the right
 * password, confirming a logout, registering, changing the profile and the password, and uploading
 * a form. Each test writes an accounts.txt with one account and passes the site to
 * AccountSite.start together with mServer. The tests read the request log and the recorded uploads
 * of mServer's first element. Screens are checked with AccountSite.shows against the pipe-joined
 * shown texts, and each dialog is dismissed with OK or Yes before the next step.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The portal account through the template: log in, log out, register, update, upload. */
public class PortalJobsTest extends AccountSite {
	/**
	 * The account line gives a user, a password and a FirstName field, which the pages show as
	 * $FirstName$. The fixed folder name allows only one start per test.
	 */
	private ActivityController<MagazineActivity> start(String pages) throws Exception {
		File site = mFolder.newFolder("site");
		Files.write(new File(site, "accounts.txt").toPath(), "ann secret FirstName=Ann\n".getBytes(StandardCharsets.UTF_8));
		return AccountSite.start(mServer, site, pages, "");
	}

	/**
	 * $FirstName$ is empty before login, so the logged-out greeting reads "Hi ". The Profile
	 * button is the one the profile tests use to reach their page 2.
	 */
	private static final String LOGIN = AccountSite.page(1, 0, "<A DS=\"Hi $FirstName$\" OS=\"1\"/>"
			+ AccountSite.field("UserName") + AccountSite.field("Password") + AccountSite.button(38, -1, "Log in")
			+ AccountSite.button(39, -1, "Log out") + AccountSite.button(9, 2, "Profile"));

	/**
	 * enter fills the user name and then the password field in order. Waiting for the answer is
	 * left to the caller's shows.
	 */
	private static void logIn(ActivityController<MagazineActivity> app, String user, String password) {
		AccountSite.enter(app.get(), user, password);
		AccountSite.tap(app.get(), "Log in");
	}

	/** Logs out and waits for the logout and the status after it to be answered. */
	private void logOut(ActivityController<MagazineActivity> app) {
		// Takes the log size before the taps, so the wait looks only for the two new requests: the
		// logout and the status after it.
		int sent = mServer[0].requests.size();
		AccountSite.tap(app.get(), "Log out");
		AccountSite.tap(app.get(), "Yes");
		AppRun.run(() -> mServer[0].requests.size() >= sent + 2);
		// After logout the fields are empty, so only the bare greeting and the buttons remain.
		AccountSite.shows(app.get(), "Hi |Log in|Log out|Profile");
	}

	@Test
	public void loginWithTheWrongPasswordIsRefusedThenTheRightOneGreets() throws Exception {
		ActivityController<MagazineActivity> app = start(LOGIN);
		logIn(app, "ann", "guess");
		// After a refused login the typed values are no longer among the shown texts, whereas a
		// successful login below keeps them.
		AccountSite.shows(app.get(), "Hi |Log in|Log out|Profile|Wrong user name or password|OK");
		AccountSite.tap(app.get(), "OK");
		logIn(app, "ann", "secret");
		AccountSite.shows(app.get(), "Hi Ann|ann|secret|Log in|Log out|Profile");
	}

	@Test
	public void logoutAsksFirstThenForgetsTheUser() throws Exception {
		ActivityController<MagazineActivity> app = start(LOGIN);
		logIn(app, "ann", "secret");
		AccountSite.shows(app.get(), "Hi Ann|ann|secret|Log in|Log out|Profile");
		AccountSite.tap(app.get(), "Log out");
		// The first tap only asks; the user and the field values stay until Yes is tapped.
		AccountSite.shows(app.get(), "Hi Ann|ann|secret|Log in|Log out|Profile|Log out?|Yes|No");
		AccountSite.tap(app.get(), "Yes");
		AccountSite.shows(app.get(), "Hi |Log in|Log out|Profile");
	}

	@Test
	public void registerChecksTheConfirmationAndRefusesATakenName() throws Exception {
		ActivityController<MagazineActivity> app = start(AccountSite.page(1, 0, AccountSite.field("UserName") + AccountSite.field("Password")
				+ AccountSite.field("ConfirmPassword") + AccountSite.field("FirstName") + AccountSite.button(61, 2, "Sign up"))
				+ AccountSite.page(2, 0, "<A DS=\"Welcome $FirstName$\" OS=\"1\"/>"));
		AccountSite.enter(app.get(), "bob", "pw1", "pw2", "Bob");
		AccountSite.tap(app.get(), "Sign up");
		// The mismatched confirmation is caught in the app before the taken name is ever tried.
		AccountSite.shows(app.get(), "bob|pw1|pw2|Bob|Sign up|Passwords differ|OK");
		AccountSite.tap(app.get(), "OK");
		// Only three values are typed here, so FirstName stays as it was.
		AccountSite.enter(app.get(), "ann", "pw1", "pw1");
		AccountSite.tap(app.get(), "Sign up");
		// After this refusal no field value is shown, so the next try types all four again.
		AccountSite.shows(app.get(), "Sign up|User exists|OK");
		AccountSite.tap(app.get(), "OK");
		AccountSite.enter(app.get(), "bob", "pw1", "pw1", "Bob");
		AccountSite.tap(app.get(), "Sign up");
		// The third try passes both checks and lands on page 2, which greets with the new
		// FirstName.
		AccountSite.shows(app.get(), "Welcome Bob");
	}

	@Test
	public void profileUpdateIsKeptByTheServer() throws Exception {
		ActivityController<MagazineActivity> app = start(LOGIN + AccountSite.page(2, 0, AccountSite.field("FirstName")
				+ AccountSite.button(62, -1, "Save") + AccountSite.button(12, -1, "Back")));
		logIn(app, "ann", "secret");
		AccountSite.tap(app.get(), "Profile");
		// Page 2's only field is FirstName.
		AccountSite.enter(app.get(), "Anna");
		AccountSite.tap(app.get(), "Save");
		AccountSite.tap(app.get(), "Back");
		// Logging out and back in makes the greeting come from a fresh login, so "Anna" shows that
		// the server kept the update.
		logOut(app);
		logIn(app, "ann", "secret");
		AccountSite.shows(app.get(), "Hi Anna|ann|secret|Log in|Log out|Profile");
	}

	@Test
	public void passwordChangeChecksTheOldOneAndTheConfirmation() throws Exception {
		ActivityController<MagazineActivity> app = start(LOGIN + AccountSite.page(2, 0, AccountSite.field("OldPassword")
				+ AccountSite.field("NewPassword") + AccountSite.field("ConfirmPassword") + AccountSite.button(62, -1, "Change")
				+ AccountSite.button(12, -1, "Back")));
		logIn(app, "ann", "secret");
		AccountSite.tap(app.get(), "Profile");
		// Three tries follow: a wrong old password, then a mismatched confirmation, then a valid
		// change.
		AccountSite.enter(app.get(), "wrong", "new1", "new1");
		AccountSite.tap(app.get(), "Change");
		AccountSite.shows(app.get(), "wrong|new1|new1|Change|Back|Old password wrong|OK");
		AccountSite.tap(app.get(), "OK");
		AccountSite.enter(app.get(), "secret", "new1", "new2");
		AccountSite.tap(app.get(), "Change");
		AccountSite.shows(app.get(), "secret|new1|new2|Change|Back|Passwords differ|OK");
		AccountSite.tap(app.get(), "OK");
		AccountSite.enter(app.get(), "secret", "new1", "new1");
		AccountSite.tap(app.get(), "Change");
		// A successful change shows no dialog and leaves the fields empty.
		AccountSite.shows(app.get(), "Change|Back");
		AccountSite.tap(app.get(), "Back");
		logOut(app);
		logIn(app, "ann", "secret");
		// The old password is now refused, and only new1 logs in.
		AccountSite.shows(app.get(), "Hi |Log in|Log out|Profile|Wrong user name or password|OK");
		AccountSite.tap(app.get(), "OK");
		logIn(app, "ann", "new1");
		AccountSite.shows(app.get(), "Hi Ann|ann|new1|Log in|Log out|Profile");
	}

	@Test
	public void uploadSendsTheFormAndClearsIt() throws Exception {
		// the upload button's own text is what it sends, not drawn: its label is a child article
		ActivityController<MagazineActivity> app = start(AccountSite.page(1, 0, AccountSite.field("Edit1").replace("/>", " TU=\"1\"/>")
				+ AccountSite.button(64, 2, "Report").replace("/>", "><A DS=\"Send\" OS=\"1\"/></A>"))
				+ AccountSite.page(2, 0, "<A DS=\"Thanks\" OS=\"1\"/>" + AccountSite.button(12, -1, "Back")));
		// Fills Edit1, the page's only field.
		AccountSite.enter(app.get(), "Pothole");
		AccountSite.tap(app.get(), "Send");
		AccountSite.shows(app.get(), "Thanks|Back|Sent|OK");
		// Exactly one upload must reach the portal. The TreeMap sorts the keys so the string
		// compares stably: the field's value, a file count of 0, and the upload button's own text
		// under StaticText.
		assertEquals(1, mServer[0].portal.uploads.size());
		assertEquals("{Edit1=Pothole, Files=0, StaticText=Report}", new TreeMap<String, String>(mServer[0].portal.uploads.get(0)).toString());
		AccountSite.tap(app.get(), "OK");
		AccountSite.tap(app.get(), "Back");
		// Page 1 shows only the button label again, because the field was emptied after the
		// upload.
		AccountSite.shows(app.get(), "Send");
	}
}
