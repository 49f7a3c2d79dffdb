/*
 * Base class for the Robolectric tests. Before each test it clears the app's static singletons by
 * reflection, binds a fresh application, and starts a local TestServer that the app is pointed at;
 * it stops the server afterwards. Its helpers stand in for the host: they fire scheduled alarms,
 * launch the app, follow started activities, fake a sign-in answer and wait for work done on other
 * threads.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;


import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.Login;
import com.obrivio.android.lib.SqliteAdapter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * What every test needs: a fresh app (the app keeps its context, preferences, database and
 * client in statics, which outlive one test in Robolectric), and a server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected Application app;
	protected TestServer server;
	protected AlarmManager alarms;

	@Before
	public void freshApp() throws Exception {
		reset(ContextManager.class, "mContext", null);
		((HashMap<?, ?>) field(ContextManager.SystemServices.class, "mCache").get(null)).clear();
		reset(Preferences.class, "mSharedPreferences", null);
		reset(SqliteAdapter.class, "mInstance", null);
		reset(Login.class, "mApiClient", null);
		reset(UploadReceiver.class, "mUploadPi", null);
		reset(UploadReceiver.class, "mEndTripPi", null);
		Login.mUnlockActivity = null;
		// Bound to Robolectric's main looper, which the tests drain with idle, so posts to this
		// handler run only when a test lets them.
		Login.handler = new Handler(Looper.getMainLooper());
		app = RuntimeEnvironment.getApplication();
		// Comes after the resets, so the context the statics capture is this test's application.
		ContextManager.ensureContext(app);
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		server = new TestServer();
		// Set once the context exists, so the app's requests go to this test's server.
		Preferences.set("db_server_address", server.url);
	}

	@After
	public void stopServer() {
		server.http.stop(0);
	}

	private static Field field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void reset(Class<?> c, String name, Object value) throws Exception {
		field(c, name).set(null, value);
	}

	/** The alarm set for this action or receiver class, or null. */
	protected ShadowAlarmManager.ScheduledAlarm alarmFor(String actionOrClass) {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			// Matches by explicit action or by the target receiver's class name, since
			// SpeedReceiver's alarm intent carries only a component.
			if (actionOrClass.equals(i.getAction()) || (i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName())))
				return alarm;
		}
		return null;
	}

	/** The host fires the alarm set for this action or receiver class. */
	protected void fire(String actionOrClass) {
		shadowOf(alarms).fireAlarm(alarmFor(actionOrClass));
		// The fired broadcast is delivered on the main looper, so the looper has to be drained
		// before the test looks at the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher's start of the app. */
	protected ActivityController<HomeActivity> launch() {
		// setup takes the activity through create, start and resume, as a real launch would.
		return Robolectric.buildActivity(HomeActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/** Starts the activity that the app asked for last, as Android would. */
	protected <T extends Activity> ActivityController<T> follow(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// Built from the started intent itself, so extras such as unlock and returnTo reach the
		// new activity.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	/** Signs in as the server's answer to /login would. */
	protected void signIn(double lockDate) throws Exception {
		Login.handleGlobalCookie(new org.json.JSONObject(cookie(lockDate)));
	}

	/**
	 * A lockDate of 0 leaves the session locked, while a future time in seconds keeps it unlocked
	 * until then; the tests use now() + 300 for five minutes.
	 */
	protected static String cookie(double lockDate) {
		return "{\"success\": true, \"cookie\": {\"$id\": \"c1\"}, \"email\": \"driver@example.com\", \"userId\": {\"$id\": \"u1\"},"
			+ " \"phoneId\": {\"$id\": \"p1\"}, \"lockDate\": " + lockDate + ", \"phoneSettings\": {\"label\": \"Dana's phone\"}}";
	}

	protected static double now() {
		return System.currentTimeMillis() / 1000.0;
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds of 10 ms looper time plus 10 ms real sleep, so roughly 8 s of wall
		// time or more. The looper time fires delayed posts, and the sleep lets the server and
		// client threads progress.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		// One last drain, then the condition must hold or the test fails.
		assertTrue("timed out", condition.getAsBoolean());
	}
}
