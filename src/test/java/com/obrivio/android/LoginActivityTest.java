/*
 * Walks the sign-in screen through the flows that reach it. The first is a sign-in from the
 * launcher with a wrong and then a right password. The second is an unlock from the home menu,
 * followed by the autolock banner and its lock button. The third is a logout that demands an
 * unlock while the session is locked.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obrivio.android.lib.Login;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTest {
	// HomeActivity's menu ids
	private static final int MENU_LOGOUT = 2, MENU_UNLOCK = 3;

	private static void submit(LoginActivity login, String email, String password) {
		// A null email leaves the field as it is: for an unlock it is prefilled and disabled, and
		// for a retry it keeps the earlier text.
		if (email != null) ((EditText) login.findViewById(R.id.login_email)).setText(email);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
	}

	@Test
	public void signInFromTheLauncherReturnsHome() throws Exception {
		// Only the password decides the fake answer; a failure carries the text the screen must
		// show.
		server.answers.put("/login", body -> body.getString("password").equals("secret") ? cookie(0) : "{\"success\": false, \"what\": \"Wrong email or password.\"}");
		// Not signed in, so home finishes at once and starts the sign-in screen.
		assertTrue(launch().get().isFinishing());
		LoginActivity login = follow(LoginActivity.class).get();

		submit(login, "driver@example.com", "wrong");
		TextView message = (TextView) login.findViewById(R.id.login_message);
		waitFor(() -> message.getText().length() > 0);
		assertEquals("Wrong email or password.", message.getText().toString());
		assertFalse(login.isFinishing());
		// The failed request re-enabled the button for another try.
		assertTrue(login.findViewById(R.id.login_button).isEnabled());

		submit(login, null, "secret");
		waitFor(login::isFinishing);
		// The email typed for the first try is still sent on the second.
		assertEquals("driver@example.com", server.last("/login").getString("email"));
		assertTrue(Login.isLoggedIn());
		HomeActivity home = follow(HomeActivity.class).get();
		assertEquals("Current User: driver@example.com", ((TextView) home.findViewById(R.id.main_home_usertext)).getText().toString());
	}

	@Test
	public void unlockShowsTheBannerAndItsButtonLocks() throws Exception {
		signIn(0);
		// The unlock answer sets lockDate five minutes ahead; the lock answer sets it to now,
		// which locks again.
		server.answers.put("/unlock", body -> cookie(now() + 300));
		server.answers.put("/lock", body -> cookie(now()));
		ActivityController<HomeActivity> home = launch();
		shadowOf((Activity) home.get()).clickMenuItem(MENU_UNLOCK);
		ActivityController<LoginActivity> unlock = follow(LoginActivity.class);
		assertEquals("driver@example.com", ((EditText) unlock.get().findViewById(R.id.login_email)).getText().toString());
		// Pausing home stands in for the sign-in screen covering it, so the later resume runs as
		// when the user comes back.
		home.pause();
		submit(unlock.get(), null, "secret");
		waitFor(unlock.get()::isFinishing);
		assertEquals("secret", server.last("/unlock").getString("password"));
		assertTrue(Login.isUnlocked());

		home.resume();
		View banner = home.get().findViewById(R.id.unlock_banner);
		TextView text = (TextView) home.get().findViewById(R.id.unlock_banner_text);
		waitFor(() -> banner.getVisibility() == View.VISIBLE);
		// Five minutes minus the time the test took, so the banner shows either 5:00 or 4:xx.
		assertTrue(text.getText().toString().matches("[45]:\\d\\d remaining before autolock"));

		home.get().findViewById(R.id.unlock_banner_button).performClick();
		waitFor(() -> banner.getVisibility() == View.GONE);
		assertFalse(Login.isUnlocked());
	}

	private void confirmLogout(HomeActivity home) {
		shadowOf((Activity) home).clickMenuItem(MENU_LOGOUT);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void logoutAsksForTheUnlockFirst() throws Exception {
		signIn(0);
		confirmLogout(launch().get());
		assertTrue(Login.isLoggedIn());
		Intent unlock = shadowOf(app).getNextStartedActivity();
		// Still locked with lockDate 0, so the logout is refused and the unlock screen is started
		// instead.
		assertTrue(unlock.getBooleanExtra("unlock", false));

		signIn(now() + 300);
		confirmLogout(launch().get());
		assertFalse(Login.isLoggedIn());
		// Once unlocked, the logout goes through and the normal sign-in screen follows, without
		// the unlock flag.
		assertFalse(follow(LoginActivity.class).get().getIntent().hasExtra("unlock"));
	}
}
