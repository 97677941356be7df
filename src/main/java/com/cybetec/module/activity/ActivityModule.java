/*
 * Carries per-activity work for a MagazineActivity. onCreate starts billing, Flurry analytics,
 * Maps and a LiveChatManager; onStart and onStop open and close the analytics sessions; activity
 * results and back presses are routed to billing, chat and Facebook. AppModule links it through
 * onAttach, which calls create on the Facebook manager, and onDetach, which destroys it and drops
 * the link. onActivityResult and onBackPressed both use mChatManager, so onCreate must run first,
 * and onActivityResult also needs an attached AppModule.
 */
package com.cybetec.module.activity;

import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.cybetec.BuildConfig;
import com.cybetec.MagazineActivity;
import com.cybetec.billing.Billing;
import com.cybetec.model.TemplateUrl;
import com.cybetec.module.application.AppModule;
import com.cybetec.module.templateui.TemplateUIModule;
import com.cybetec.services.chat.LiveChatManager;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;
import com.google.android.gms.maps.MapsInitializer;
import com.tapjoy.Tapjoy;

public class ActivityModule implements ActivityCallbacks {
	
	/**
	 * Set by onAttach and cleared by onDetach, so it is null outside that window.
	 */
	private AppModule mAppModule;
	private MagazineActivity mActivity;
	/**
	 * Replaced by a fresh instance on every onTemplateChanged call.
	 */
	private TemplateUIModule mTemplateUIModule;
	private LiveChatManager mChatManager;
	
	public ActivityModule(MagazineActivity activity) {
		mActivity = activity;
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: constructor");
	}
	
	public MagazineActivity getContext() {
		return mActivity;
	}

	public void onAttach(AppModule appModule) {
		mAppModule = appModule;
		// Pairs with the destroy call in onDetach.
		mAppModule.getFacebook().create();
	}
	
	public void onDetach() {
		mAppModule.getFacebook().destroy();
		// onActivityResult reads this field, so it must not run after detach.
		mAppModule = null;
	}
	
	public void onTemplateChanged(TemplateUrl url) {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onTemplateChanged");
		mTemplateUIModule = new TemplateUIModule(mActivity, url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onCreate");
		
		// Billing and Flurry start only when the build defines their keys; a null key skips that
		// service.
		if (BuildConfig.BILLING_KEY != null) {
			Billing.getInstance().init(mActivity, BuildConfig.BILLING_KEY);
		}
		
		if (BuildConfig.FLURRY != null) {
			new FlurryAgent.Builder()
			.withCaptureUncaughtExceptions(true)
			.build(mActivity, BuildConfig.FLURRY);
		}
		
		// Maps is initialized only when the manifest carries a Maps API key metadata entry.
		if (DeviceUtils.getMetadata(mActivity, "com.google.android.geo.API_KEY") != null) {
		    MapsInitializer.initialize(mActivity);
        }
		
		//create chat manager to get callbacks
		mChatManager = new LiveChatManager(mActivity);
	}

	@Override
	public void onDestroy() {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onDestroy");
		Billing.getInstance().destroy();
	}

	@Override
	public void onStart() {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onStart");
		
		if (BuildConfig.FLURRY != null) {
            FlurryAgent.onStartSession(mActivity);
        }
		
		Tapjoy.onActivityStart(mActivity);
	}

	@Override
	public void onStop() {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onStop");
		
		if (BuildConfig.FLURRY != null) {
            FlurryAgent.onEndSession(mActivity);
        }
		
		Tapjoy.onActivityStop(mActivity);
	}

	@Override
	public void onResume() {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onResume");
	}

	@Override
	public void onPause() {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onPause");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onSaveInstanceState");
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		LogSystem.d(LogSystem.Tag.MODULE, "ActivityModule: onActivityResult");
		
		// Billing's answer alone decides the return value, yet chat and Facebook still see every
		// result, including one that billing already handled.
		boolean result = Billing.getInstance().handleActivityResult(requestCode, resultCode, data);
		mChatManager.onActivityResult(requestCode, resultCode, data);
		
		mAppModule.getFacebook().onActivityResult(requestCode, resultCode, data);
		
		return result;
	}

	@Override
	public boolean onBackPressed() {
		// True only when the chat manager consumed the back press, telling the caller it was
		// handled.
		if (mChatManager.onBackPressed()) {
			return true;
		}
		
		return false;
	}
	
	public LiveChatManager getChatManager() {
		return mChatManager;
	}
}
