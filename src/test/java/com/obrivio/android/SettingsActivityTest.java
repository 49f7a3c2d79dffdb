/*
 * Checks the settings screen from the outside. It is refused while locked and reopened through
 * returnTo after an unlock. It shows summaries from stored values and saves edited values to the
 * server on pause. It opens a named preference from an intent extra, and it reloads the server's
 * settings after a refresh broadcast or a GPS provider change.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.widget.SeekBar;

import com.cyvavo.android.lib.Preferences;
import com.cyvavo.android.lib.SeekBarPreference;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends AppTest {
	private static final int MENU_SETTINGS = 1;

	/**
	 * Depth-first search of the dialog's view tree for the first SeekBar, or null if there is
	 * none.
	 */
	private static SeekBar findSeekBar(android.view.View v) {
		if (v instanceof SeekBar) return (SeekBar) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				SeekBar found = findSeekBar(((android.view.ViewGroup) v).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void settingsStandBehindTheUnlockShowSummariesAndSaveChanges() throws Exception {
		// Echoes the posted settings back, so the answer leaves the values as they were sent.
		server.answers.put("/save-settings", body -> "{\"success\": true, \"settings\": " + body.getJSONObject("settings") + ", \"phoneSettings\": " + body.getJSONObject("phoneSettings") + "}");
		signIn(0);
		Preferences.set("alert_accel", "0.5");
		shadowOf((Activity) launch().get()).clickMenuItem(MENU_SETTINGS);
		ActivityController<SettingsActivity> locked = follow(SettingsActivity.class);
		// Locked after signIn(0), so the screen finishes and starts the unlock screen with itself
		// as returnTo.
		assertTrue(locked.get().isFinishing());
		Intent unlock = shadowOf(app).getNextStartedActivity();
		assertTrue(unlock.getBooleanExtra("unlock", false));
		Intent returnTo = unlock.getParcelableExtra("returnTo");
		assertEquals(SettingsActivity.class.getName(), returnTo.getComponent().getClassName());

		signIn(now() + 300);
		// Builds the screen from the returnTo intent, as LoginActivity would after a successful
		// unlock.
		ActivityController<SettingsActivity> controller = org.robolectric.Robolectric.buildActivity(SettingsActivity.class, returnTo).setup();
		SettingsActivity settings = controller.get();
		assertEquals("Enabled; click to disable", settings.findPreference("speed_tracker").getSummary().toString());
		assertEquals("Dana's phone", settings.findPreference("label").getSummary().toString());
		SeekBarPreference accel = (SeekBarPreference) settings.findPreference("alert_accel");
		// The stored string 0.5 is shown with a g unit.
		assertEquals("0.5g", accel.getSummary().toString());

		((EditTextPreference) settings.findPreference("label")).setText("Work phone");
		accel.performClick(settings.getPreferenceScreen());
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Progress 10 is stored as 1.0 once the dialog's positive button commits it.
		findSeekBar(dialog.getWindow().getDecorView()).setProgress(10);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so the dialog's close and the summary update run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1.0g", accel.getSummary().toString());

		controller.pause();
		// Pause sends the save broadcast, and no settings fetch may follow it.
		waitFor(() -> server.count("/save-settings") == 1 && server.count("/get-settings") == 0);
		JSONObject phone = server.last("/save-settings").getJSONObject("phoneSettings");
		assertEquals("Work phone", phone.getString("label"));
		// The value is posted as a string, so 1.0 arrives as text.
		assertEquals("1.0", phone.getString("alert_accel"));
	}

	@Test
	public void showPreferenceOpensThePreferenceItNames() throws Exception {
		signIn(now() + 300);
		Intent intent = new Intent(app, SettingsActivity.class).putExtra("showPreference", "alert_mph");
		SettingsActivity settings = org.robolectric.Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The extra names the preference key, and its dialog is already open after setup.
		assertTrue(((DialogPreference) settings.findPreference("alert_mph")).getDialog().isShowing());
	}

	@Test
	public void refreshAndGpsOffLoadTheServersSettings() throws Exception {
		signIn(0);
		// The answer's phoneSettings overwrite the local label and turn the speed tracker off.
		server.answer("/get-settings", "{\"success\": true, \"settings\": " + cookie(now() + 300) + ", \"phoneSettings\": {\"label\": \"Server label\", \"speed_tracker\": false}}");
		app.sendBroadcast(new Intent(UploadReceiver.ACTION_REFRESH_SETTINGS));
		waitFor(() -> "Server label".equals(Preferences.get("label", "")));
		// The default is true here, so false proves the server's value was written.
		assertEquals(false, Preferences.get("speed_tracker", true));
		SettingsActivity settings = org.robolectric.Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertEquals("Server label", settings.findPreference("label").getSummary().toString());
		assertEquals("Disabled; click to enable", settings.findPreference("speed_tracker").getSummary().toString());

		// the host announces each provider change
		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Toggling GPS on and off leads to one more fetch on top of the first, two in all.
		waitFor(() -> server.count("/get-settings") == 2);
	}
}
