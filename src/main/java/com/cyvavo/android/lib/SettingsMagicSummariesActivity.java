/*
 * Keeps each preference's summary line in step with its stored value, and appends any summary the
 * preference had when the screen was built. On resume it records the original summaries once,
 * refreshes every leaf preference, and registers for shared-preference changes. On pause it
 * unregisters, so change-driven updates only happen between onResume and onPause. Each change
 * notification sets preferenceWasChanged and re-summarizes just the changed key.
 * addPreferencesFromResource also reads two intent extras to open a nested screen or item
 * directly.
 */
package com.cyvavo.android.lib;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.widget.Adapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class SettingsMagicSummariesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * A Preference implementing this supplies its own summary text; it is tested before the
	 * built-in types, so it wins over them.
	 */
	public interface SummaryGenerator {
		public String generateSummary();
	}
	
	/**
	 * Set by every change notification received while registered; nothing in this class resets it.
	 */
	public boolean preferenceWasChanged = false;
	
	protected void updateSummary(String key, SharedPreferences sharedPreferences) {
		updateSummary(findPreference(key), sharedPreferences);
	}
	
	/**
	 * Chooses text by preference type, then merges it with the original summary. Example: an
	 * enabled, checked checkbox whose original summary is "Vibrate on alert" becomes "Enabled;
	 * click to disable\nVibrate on alert". Blank new text shows the original alone. A type matched
	 * by no branch, with no original, leaves the summary untouched.
	 */
	protected void updateSummary(Preference pref, SharedPreferences sharedPreferences) {
		if (pref != null) {
			String newSummary = null;
			if (pref instanceof SummaryGenerator) {
				newSummary = ((SummaryGenerator) pref).generateSummary();
			} else if (pref instanceof EditTextPreference) {
				newSummary = ((EditTextPreference) pref).getText();
			} else if (pref instanceof CheckBoxPreference) {
				// A disabled preference cannot be clicked, so the "click to" hint is dropped.
				if (pref.isEnabled()) {
					if (((CheckBoxPreference) pref).isChecked()) {
						newSummary = "Enabled; click to disable";
					} else {
						newSummary = "Disabled; click to enable";
					}
				} else {
					if (((CheckBoxPreference) pref).isChecked()) {
						newSummary = "Enabled";
					} else {
						newSummary = "Disabled";
					}
				}
			} else if (pref instanceof ListPreference) {
				String val = ((ListPreference) pref).getValue();
				if (val != null) {
					newSummary = val;
				} else {
					newSummary = "Undefined";
				}
			} else if (pref instanceof RingtonePreference) {
				String val = sharedPreferences.getString(pref.getKey(), "");
				Uri uri = Uri.parse(val);
			    // When no ringtone is found for the stored URI, the summary reads "Silent".
			    Ringtone ring = RingtoneManager.getRingtone(this, uri);
			    if (ring != null) {
			    	newSummary = ring.getTitle(this);
			    } else {
			    	newSummary = "Silent";
			    }
			}
			
			// Precondition: ensureHaveOriginalSummaries must have run, because mOriginalSummaries
			// stays null until then.
			CharSequence originalSummary = mOriginalSummaries.get(pref);
			if (originalSummary != null && originalSummary.length() > 0) {
				if (newSummary == null || newSummary.trim().equals("")) {
					newSummary = originalSummary.toString();
				} else {
					newSummary += "\n" + originalSummary;
				}
			}
			
			if (newSummary != null) {
				pref.setSummary(newSummary);
			}
		}
	}

	/**
	 * Captured once and never updated, so later setSummary calls do not feed back in and the
	 * appended text is not repeated on each refresh.
	 */
	protected Map<Preference, CharSequence> mOriginalSummaries;
	@SuppressWarnings("deprecation")
	protected void ensureHaveOriginalSummaries() {
		// Only the first call records; a later pass would read summaries this class had already
		// rewritten.
		if (mOriginalSummaries == null) {
			mOriginalSummaries = new HashMap<Preference, CharSequence>();
			Queue<PreferenceGroup> groups = new LinkedList<PreferenceGroup>();
			groups.add(getPreferenceScreen());
			// Breadth-first walk over every nested group. Each preference keeps its own summary,
			// keyless ones too.
			while (true) {
				PreferenceGroup pg = groups.poll();
				if (pg == null) {
					break;
				}
				
				for (int i = 0; i < pg.getPreferenceCount(); i++) {
					Preference pref = pg.getPreference(i);
					CharSequence summary = pref.getSummary();
					if (summary != null) {
						mOriginalSummaries.put(pref, summary);
					}

					if (pref instanceof PreferenceGroup) {
						groups.add((PreferenceGroup) pref);
					}
				}
			}
		}
	}
	
	/**
	 * Unlike initSummaries, this also updates the groups themselves, and each preference uses its
	 * parent group's SharedPreferences.
	 */
	public void updateAllSummaries() {
		Queue<PreferenceGroup> groups = new LinkedList<PreferenceGroup>();
		groups.add(getPreferenceScreen());
		while (true) {
			PreferenceGroup pg = groups.poll();
			if (pg == null) {
				break;
			}
			
			for (int i = 0; i < pg.getPreferenceCount(); i++) {
				Preference pref = pg.getPreference(i);
				updateSummary(pref, pg.getSharedPreferences());
				if (pref instanceof PreferenceGroup) {
					groups.add((PreferenceGroup) pref);
				}
			}
		}
	}
	
	/**
	 * Depth-first recursion that updates only leaves; group summaries are left as they are.
	 */
	protected void initSummaries(PreferenceGroup pg, SharedPreferences sharedPreferences) {
		for (int i = 0; i < pg.getPreferenceCount(); i++) {
			Preference pref = pg.getPreference(i);
			if (pref instanceof PreferenceGroup) {
				initSummaries((PreferenceGroup)pref, sharedPreferences);
			} else {
				updateSummary(pref, sharedPreferences);
			}
		}
	}
	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		preferenceWasChanged = true;
		// findPreference returns null for keys not in the current hierarchy, and updateSummary
		// then does nothing.
		updateSummary(key, sharedPreferences);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		super.addPreferencesFromResource(preferencesResId);
		// "showPreferenceScreen" makes the named nested screen the root. "showPreference" opens
		// the screen holding that key and clicks the item at its position in the screen's list.
		if (getIntent().hasExtra("showPreferenceScreen")) {
			String preferenceScreenKey = getIntent().getExtras().getString(
					"showPreferenceScreen");
			// If the key is not found or is not a PreferenceScreen, the full hierarchy stays the
			// root.
			Preference screen = findPreference(preferenceScreenKey);
			if (screen != null && screen instanceof PreferenceScreen) {
				setPreferenceScreen((PreferenceScreen) screen);
			}
		} else if (getIntent().hasExtra("showPreference")) {
			String preferenceKey = getIntent().getExtras().getString(
					"showPreference");
			PreferenceScreen screen = findPreferenceScreenForPreference(
					preferenceKey, null);
			if (screen != null) {
				setPreferenceScreen(screen);
				Adapter ada = screen.getRootAdapter();
				int position = 0;
				// The search below returned this screen only because one of its root adapter's
				// items has this key, so the scan stops on that item.
				while (!preferenceKey.equals(((Preference) ada.getItem(position)).getKey()))
					position++;
				// Simulates a tap on that row, with no views passed in.
				screen.onItemClick(null, null, position, 0);
			}
		}
	}
	
	/**
	 * Depth-first search for the screen whose own list holds the key, starting from the root when
	 * screen is null, and returning null if no screen matches. It only descends into items whose
	 * class is exactly PreferenceScreen.
	 */
	@SuppressWarnings("deprecation")
	protected PreferenceScreen findPreferenceScreenForPreference(String key,
			PreferenceScreen screen) {
		if (screen == null) {
			screen = getPreferenceScreen();
		}

		if (screen != null) {
			Adapter ada = screen.getRootAdapter();
			for (int i = 0; i < ada.getCount(); i++) {
				String prefKey = ((Preference) ada.getItem(i)).getKey();
				if (prefKey != null && prefKey.equals(key)) {
					return screen;
				} else {
					if (ada.getItem(i).getClass()
							.equals(PreferenceScreen.class)) {
						PreferenceScreen result = findPreferenceScreenForPreference(
								key, (PreferenceScreen) ada.getItem(i));
						if (result != null) {
							screen = result;
							return screen;
						}
					}
				}
			}
			screen = null;
		}

		return screen;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		
		PreferenceScreen prefScreen = getPreferenceScreen();
        SharedPreferences sharedPreferences = prefScreen.getSharedPreferences();
        ensureHaveOriginalSummaries();
        // This runs on every resume, so values changed while paused are shown.
        initSummaries(prefScreen, sharedPreferences);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
}
