/*
 * Each tab shadow extends the matching base shadow without overriding anything, so Robolectric
 * runs the framework's own tab code under it.
 */
package com.obrivio.android;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own TabActivity and TabHost shadows are fakes, so these empty
 * ones let the real tabs run (the Trips tab starts its activity).
 */
public class HostShadows {
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {}

	/**
	 * isInAndroidSdk is false because the class is not part of the public SDK; the shadow answers
	 * false for every intent.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSdkSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
