/*
 * Application subclass that keeps itself in a static field and builds the single AppModule in
 * onCreate, so module() and activityModule() work only after onCreate; attachBaseContext installs
 * MultiDex before that.
 */
package com.cybetec.module.application;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.cybetec.module.activity.ActivityModule;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;

public class GaiaApp extends MultiDexApplication {
	
	private static GaiaApp sInstance;
	
	private AppModule mModule;
	
	public static GaiaApp getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		sInstance = this;

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		LogSystem.e(DeviceUtils.printHashKey(this));

		mModule = new AppModule();
		mModule.attach(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
	public static AppModule module() {
		return getInstance().mModule;
	}
	
	public static ActivityModule activityModule() {
		// Returns null while no activity is attached.
		return getInstance().mModule.getActivityModule();
	}
}
