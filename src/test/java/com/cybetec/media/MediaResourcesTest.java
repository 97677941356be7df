/*
 * Walks every nested class of this package's R through reflection. For each field it asks the
 * application's Resources for the entry name and type name of that int id. The field name must
 * equal the entry name, and the nested class's simple name must equal the type name.
 */
package com.cybetec.media;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The hand-written media R ids must point at resources of that type and name in the built app. */
@RunWith(RobolectricTestRunner.class)
public class MediaResourcesTest {

	@Test
	public void everyMediaIdResolvesToItsResource() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Class<?> type : R.class.getDeclaredClasses()) {
			for (Field field : type.getDeclaredFields()) {
				// The fields are static, so getInt takes null. An id with no resource makes
				// Resources throw NotFoundException, which fails the test.
				int id = field.getInt(null);
				assertEquals(field.getName(), res.getResourceEntryName(id));
				// The field name is the failure message, so a mismatch names the id at fault.
				assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
			}
		}
	}
}
