/*
 * Runs the app against a stub site whose accounts file holds one user name and password, and
 * checks that the reader page lists only the book rows whose owner value equals the logged-in
 * name. The steps must run in this order: Books before any login, Back, enter the credentials, Log
 * in, then Books again.
 */
package com.cybetec.jobs;

import com.cybetec.MagazineActivity;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The reader: the books of the collection named after the logged-in user. */
public class GaiaReaderJobsTest extends AccountSite {
	@Test
	public void readerListsTheLoggedInUsersCollection() throws Exception {
		File site = mFolder.newFolder("site");
		Files.write(new File(site, "accounts.txt").toPath(), "ann secret\n".getBytes(StandardCharsets.UTF_8));
		ActivityController<MagazineActivity> app = AccountSite.start(mServer, site, AccountSite.page(1, 0, AccountSite.field("UserName")
				+ AccountSite.field("Password") + AccountSite.button(38, -1, "Log in") + AccountSite.button(9, 2, "Books"))
				+ AccountSite.page(2, 0, "<P TG=\"1\"><A DD=\"1\" DN=\"GMPlugInGaiaReader\"><A DT=\"3\" OS=\"1\"/></A></P>" + AccountSite.button(12, -1, "Back")),
				"<_1 _A=\"a1\" _C=\"ann\" _3=\"Ann's novel\"/><_2 _A=\"b1\" _C=\"bob\" _3=\"Bob's atlas\"/>");
		// nobody logged in: no books
		AccountSite.tap(app.get(), "Books");
		AccountSite.shows(app.get(), "Back");
		AccountSite.tap(app.get(), "Back");
		AccountSite.enter(app.get(), "ann", "secret");
		AccountSite.tap(app.get(), "Log in");
		AccountSite.shows(app.get(), "ann|secret|Log in|Books");
		AccountSite.tap(app.get(), "Books");
		// Only the row owned by the logged-in name shows. The other owner's book is absent.
		AccountSite.shows(app.get(), "Ann's novel|Back");
	}
}
