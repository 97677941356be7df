/*
 * Runs the booking wizard for a user with no insurance, reusing the booking test's pages, settings
 * and path to the wizard. Sending with empty card fields is refused by the app itself. Once a
 * number and an expiry are filled in, the card goes to the portal, and the test server answers
 * 402. The test then checks that no appointment was created and that the wizard is still shown.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A3: the booking wizard paid by card: the card needs its details, and the portal's payment service (not rebuilt) refuses it. */
public class AirDoctorPaymentJobsTest extends AirDoctorJobs {

	@Test
	public void cardWithoutDetailsIsToldAndARefusedCardBooksNothing() throws Exception {
		ActivityController<MagazineActivity> app = start(AirDoctorBookingJobsTest.pages(), DOCTORS + AirDoctorBookingJobsTest.SETTINGS
				+ "<_m14 _A=\"!AirDrMessages-14\" _12=\"Card details missing\"/>", "users", USERS, "airdoctor", "{}");
		// The server data is empty, so the manager finds no insurance and the payment step stays
		// visible.
		AirDoctorBookingJobsTest.toWizard(this, app);
		AppRun.tap(app.get(), "Next");
		AppRun.tap(app.get(), "By card");
		// no insurance: the payment step is shown; a card without its details is refused by the app itself
		assertEquals("[By card, Expiry, Send]", texts(app).toString());
		AppRun.tap(app.get(), "Send");
		assertEquals("Card details missing", message(app));
		AppRun.tap(app.get(), "OK");
		type(app, 0, "4580000000000000");
		// Expiry opens a date dialog; its positive button is pressed without a change, so the
		// dialog's starting date is kept.
		AppRun.tap(app.get(), "Expiry");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.tap(app.get(), "Send");
		// the card goes to the portal for a token; the payment service refuses it, so no request is made and the wizard stays
		AppRun.run(() -> mServer.requests.contains("POST /gaia-portal/endpoint/portal/payments.php 402"));
		// Searches the whole request log for the create call, so a create with any response code
		// fails the check.
		assertFalse(mServer.requests.toString().contains("appointment/create"));
		// The last text on screen is still the wizard's Send button.
		assertEquals("Send", texts(app).get(texts(app).size() - 1));
	}
}
