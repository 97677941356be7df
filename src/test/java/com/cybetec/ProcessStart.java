/*
 * Replaces Robolectric's test environment with a subclass whose only change is turning on content
 * provider installation. The spec hands that class to AndroidSandbox, which builds it. The
 * constructor takes the same injected parameters as its parent and passes them through unchanged.
 */
package com.cybetec;

import javax.inject.Named;
import org.robolectric.android.internal.AndroidTestEnvironment;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.pluginapi.Sdk;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * The host's start of the app's process as a device does it: the content providers of the
 * manifest are created before the Application's onCreate (Robolectric leaves them out unless told),
 * so the SDKs that start from their provider, as Facebook's does, are ready when the app starts.
 * Named in META-INF/services, so every test's sandbox takes it.
 */
public class ProcessStart extends AndroidSandbox.TestEnvironmentSpec {
	public ProcessStart() {
		super(Environment.class);
	}

	/** Robolectric's test environment with the manifest's content providers installed. */
	public static class Environment extends AndroidTestEnvironment {
		public Environment(@Named("runtimeSdk") Sdk runtimeSdk, @Named("compileSdk") Sdk compileSdk,
				ShadowProvider[] shadowProviders, TestEnvironmentLifecyclePlugin[] lifecyclePlugins) {
			super(runtimeSdk, compileSdk, shadowProviders, lifecyclePlugins);
			// Set in the constructor, so the setting is in place before any application setup for
			// a test.
			setInstallContentProviders(true);
		}
	}
}
