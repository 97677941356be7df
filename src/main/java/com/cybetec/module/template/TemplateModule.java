/*
 * Sets up the state for one template: its AppTemplate, two SharedPreferences stores named after
 * the template guid, and the shared singletons that use them. The constructor's order matters: the
 * common preferences exist before Portal.init receives them, and FieldManager is initialised
 * before it is handed to the portal.
 */
package com.cybetec.module.template;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetec.field.FieldManager;
import com.cybetec.model.TemplateUrl;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;

public class TemplateModule {

	private Context mContext;
	private AppTemplate mTemplate;
	private TemplatePreferences mPrefs;
	private FieldManager mFieldManager;
	private Portal mPortal;

	public TemplateModule(Context context, TemplateUrl url) {
		mContext = context;
		mTemplate = new AppTemplate(context, url);
		
		LogSystem.d(LogSystem.Tag.MODULE, "TemplateModule: create " + mTemplate.getGuid());

		// The "_common" and "_fields" suffixes keep the two stores of one template apart, and the
		// guid keeps the stores of different templates apart.
		SharedPreferences commonPrefs = context.getSharedPreferences(mTemplate.getGuid() + "_common", Context.MODE_PRIVATE);
		mPrefs = new TemplatePreferences(commonPrefs);
		Preferences.getInstance().updateTemplatePrefs(mPrefs);

		SharedPreferences fieldPrefs = context.getSharedPreferences(mTemplate.getGuid() + "_fields", Context.MODE_PRIVATE);
		mFieldManager = FieldManager.getInstance();
		mFieldManager.init(context, fieldPrefs);

		mPortal = Portal.getInstance();
		mPortal.init(mFieldManager, mPrefs, mTemplate.getGuid());
	}

	public void destroy() {
		// Only logs; the singletons keep the state this template's constructor gave them.
		LogSystem.d(LogSystem.Tag.MODULE, "TemplateModule: destroy " + mTemplate.getGuid());
	}

	public AppTemplate getTemplate() {
		return mTemplate;
	}

	public TemplateUrl getTemplateUrl() {
		return getTemplate().getUrl();
	}

}
