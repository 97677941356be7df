/*
 * Runs the billing and portal singletons in a Robolectric app where no store answers, and sends
 * every purchase callback and portal message into one list. The list has to stay empty while
 * nothing is owned. After IabHelper is told an item is owned and the inventory is refreshed, the
 * list gets exactly one Purchase. Once that purchase is consumed and the inventory is refreshed
 * again, it gets nothing more.
 */
package com.cybetec.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.cybetec.billing.utils.IabHelper;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.field.FieldManager;
import com.cybetec.model.AppMessage;
import com.cybetec.module.template.TemplatePreferences;
import com.cybetec.services.portal.Portal;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Buying through the app with no store: nothing is reported bought and no receipt goes to the
 * portal; only an item the store owns reaches the listener, and a consumed one no longer does.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	@Test
	public void purchaseCompletesOnlyForAnOwnedItem() throws Exception {
		TemplatePreferences prefs = new TemplatePreferences(
				RuntimeEnvironment.getApplication().getSharedPreferences("billing_test", 0));
		prefs.setPortalJson("{\"Products\":[{\"ProductId\":\"p1\",\"GooglePlayId\":\"Test.Item\",\"ProductType\":3}]}");
		// The portal is built from prefs that hold the portal JSON with its single product p1, so
		// p1 is the only product it can be asked to buy.
		Portal portal = Portal.getInstance();
		portal.init(FieldManager.getInstance(), prefs, "billing_test");
		Billing billing = Billing.getInstance();
		// The activity is only built, not set up, before billing is bound to it.
		billing.init(Robolectric.buildActivity(Activity.class).get(), "key");
		List<Object> heard = new ArrayList<Object>();
		// Messages go into the same list as the purchase callbacks, so a single emptiness check
		// covers both; the other update callbacks are left empty.
		Portal.UpdateListener messages = new Portal.UpdateListener() {
			public void onPortalMessage(AppMessage message) {
				heard.add(message);
			}
			public void onPortalUpdated() {
			}
			public void onPortalChanged() {
			}
			public void onPortalFieldsChanged() {
			}
		};
		portal.setUpdateListener(messages);
		try {
			// the confirm request is announced by a portal message before it is sent
			portal.purchaseProduct("p1", heard::add);
			billing.purchaseProduct("test.item", false, heard::add);
			// Runs the posted main-looper tasks, so any delayed callback or portal message has
			// landed before the list is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(heard.isEmpty());

			Purchase owned = new Purchase("inapp", "{\"productId\":\"test.item\"}", "sig");
			// IabHelper now reports this purchase as owned, but billing only sees it after
			// refreshInventory reloads the inventory.
			IabHelper.setOwned(owned);
			billing.refreshInventory(null, false);
			billing.purchaseProduct("test.item", false, heard::add);
			// The callback fires without idling the looper and receives the Purchase built above,
			// whose SKU comes from the productId in its JSON.
			assertEquals(1, heard.size());
			assertEquals("test.item", ((Purchase) heard.get(0)).getSku());

			billing.consumePurchase(owned);
			billing.refreshInventory(null, false);
			billing.purchaseProduct("test.item", false, heard::add);
			// The third purchase, made after consuming and refreshing, adds nothing, so the size
			// stays at 1.
			assertEquals(1, heard.size());
		} finally {
			// The portal is a singleton, so the listener must come off here or later tests would
			// keep feeding this list.
			portal.removeUpdateListener(messages);
		}
	}
}
