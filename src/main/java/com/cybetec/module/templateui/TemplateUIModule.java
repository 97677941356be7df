/*
 * Only logs its creation; the activity and the URL are not kept, and the UI module field is never
 * assigned.
 */
package com.cybetec.module.templateui;

import android.app.Activity;

import com.cybetec.model.TemplateUrl;
import com.cybetec.module.ui.UIModule;
import com.cybetec.util.LogSystem;

public class TemplateUIModule {

	private UIModule mUIModule;

	public TemplateUIModule(Activity activity, TemplateUrl url) {
		LogSystem.d(LogSystem.Tag.MODULE, "TemplateUIModule: create");
	}
}
