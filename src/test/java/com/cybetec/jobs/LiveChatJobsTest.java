/*
 * Checks that the live chat button opens the chat SDK's window over the page. The window must
 * receive the licence and group from the button, the visitor name and email typed into the page's
 * fields, and custom parameters holding the user name and subscriber id.
 */
package com.cybetec.jobs;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import com.cybetec.AppRun;
import com.cybetec.MagazineActivity;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.livechatinc.inappchat.ChatWindowView;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LiveChatJobsTest extends PluginJobs {

	/** A field of the chat SDK's stand-in objects (the SDK offers no reader for what the app handed it). */
	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, not its superclasses, so the
		// name must be declared there. setAccessible lets the private value be read.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** D20: the chat button lays the chat window over the page for its licence and group, with the user's name, email and pre-chat fields. */
	@Test
	public void chatWindowOpensWithTheUsersFields() throws Exception {
		// The button's DM value 8123/2 is what the test expects to come back as licence 8123 and
		// group 2.
		ActivityController<MagazineActivity> app = start(page(1, "<A DS=\"$FirstName$\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DS=\"$LastName$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
				+ "<A DS=\"$Email$\" OS=\"1\" TR=\"0\" LH=\"40\"/><A DS=\"$UserName$\" OS=\"1\" TR=\"0\" LH=\"40\"/>"
				+ button("Chat", "DC=\"68\" DN=\"GMPlugInLiveChat\" DM=\"8123/2\"")), "");
		type(app, 0, "Dana");
		type(app, 1, "Levi");
		type(app, 2, "dana@example.org");
		type(app, 3, "dana");
		AppRun.tap(app.get(), "Chat");
		ViewGroup content = app.get().findViewById(android.R.id.content);
		// The chat window is taken as the last child of the content view, which is where it lies
		// over the page.
		Object config = field((ChatWindowView) content.getChildAt(content.getChildCount() - 1), "mConfiguration");
		assertEquals("8123 2 Dana Levi dana@example.org", field(config, "mLicence") + " " + field(config, "mGroupId") + " "
				+ field(config, "mVisitorName") + " " + field(config, "mVisitorEmail"));
		String subscriber = FieldManager.getInstance().getCommonField(FieldName.SUBSCRIBER_ID).getString();
		// A TreeMap sorts the custom parameters so their string is stable. The subscriber id is
		// read back from FieldManager rather than fixed, and the password entry is expected to be
		// null.
		assertEquals("{Password=null, SubscriberId=" + subscriber + ", Username=dana}", new TreeMap<Object, Object>((Map<?, ?>) field(config, "mCustomParams")).toString());
	}
}
