/*
 * Checks the addresses a TemplateUrl gives in two cases. The first is the default one, built from
 * Config's services URL. The second is parsed from a link with user info and a port. In both, the
 * template zip and the picture zips are checked against the same root path, and the link case also
 * checks the parsed host and guid.
 */
package com.cybetec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.Config;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Template and picture addresses are cut from the data URL: guid, edition, root and host. */
@RunWith(RobolectricTestRunner.class)
public class TemplateUrlTest {

	@Test
	public void defaultTemplateAddresses() {
		TemplateUrl url = TemplateUrl.createDefault();
		String root = Config.getServicesURL() + "/devices/hidabrut/hid/f27b71d0-6da8-43de-97e2-ba6def1da182";
		assertTrue(url.isValid);
		assertFalse(url.isDraft());
		assertEquals(root + "/1/published/template.zip", url.getTemplateUrl());
		// The flag true picks the small folder, and the first character of the name picks the
		// subfolder: "a9f" gives /small/a/a9f.zip.
		assertEquals(root + "/small/a/a9f.zip", url.getPicPath("a9f", true));
		assertEquals("/f27b71d0-6da8-43de-97e2-ba6def1da182/1", url.getPathSuffix());
		assertEquals(Config.getServicesURL().substring("https://".length()), url.host);
	}

	@Test
	public void linkGivesDraftTemplateOnItsHost() {
		// The link's scheme becomes https in the addresses built from it, while the credentials,
		// port and draft file name are kept.
		TemplateUrl url = TemplateUrl.fromHtmlLink("cybetec://me:pw@h.example:8443/devices/a/b/g@1/3/published/draft-template.zip");
		assertTrue(url.isDraft());
		assertEquals("h.example:8443", url.host);
		// The guid "g@1" keeps its '@', so that character inside the path is not read as the end
		// of user info.
		assertEquals("g@1", url.guid);
		assertEquals("https://me:pw@h.example:8443/devices/a/b/g@1/3/published/draft-template.zip", url.getTemplateUrl());
		// The flag false picks large, and "f00" goes under /large/f/.
		assertEquals("https://me:pw@h.example:8443/devices/a/b/g@1/large/f/f00.zip", url.getPicPath("f00", false));
		// A bare relative path with no host gives null.
		assertNull(TemplateUrl.fromHtmlLink("published/template.zip"));
	}
}
