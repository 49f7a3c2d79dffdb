/*
 * Runs the launcher activity, then keeps pumping the main looper and building whatever activity
 * the app starts next, and finally dumps the text of the last screen's view tree. start() calls
 * show() once for launch; if an email property is given and the login screen is up, it fills the
 * fields, clicks, and calls show(null) to follow what the sign-in starts. The field screen carries
 * the current activity between the two show() calls.
 */
package com.obrivio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, with Robolectric as the host: the launcher activity, then
 * each activity the app starts, while the main looper runs so the app talks to the server
 * (R.string.default_server). Prints what the screen shows. With -Demail= and -Dpassword= it types
 * them into the login screen and signs in. Not a test: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	/**
	 * The activity built most recently; show(null) keeps it unchanged unless the app starts
	 * another activity with an explicit component.
	 */
	private Activity screen;

	@Test
	public void start() throws Exception {
		show(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.obrivio.android"));
		String email = System.getProperty("email"), password = System.getProperty("password");
		if (email != null && screen instanceof LoginActivity) {
			((EditText) screen.findViewById(R.id.login_email)).setText(email);
			((EditText) screen.findViewById(R.id.login_password)).setText(password);
			screen.findViewById(R.id.login_button).performClick();
			show(null);
		}
	}

	private void show(Intent intent) throws Exception {
		// Thirty rounds of a 100 ms sleep plus idle give about three seconds of wall time, so
		// background server calls can finish and post their results to the main looper.
		for (int i = 0; i < 30; i++) {
			// Intents without a component, such as implicit ones, are skipped and leave screen as
			// it was.
			if (intent != null && intent.getComponent() != null)
				screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// Only one started activity is taken per round, so activities started together are
			// built in later rounds.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// Returning here also skips every child of a hidden or gone view.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Text wins over hint: an empty field with hint Email prints as [Email], and an empty
			// field with no hint prints nothing.
			String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
			// Button is a TextView subclass, so it arrives here and only gets a prefix.
			if (!shown.isEmpty()) System.out.println((view instanceof android.widget.Button ? "(button) " : "") + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
	}
}
