/*
 * Collects an email and password, posts them in the background to /login, or to /unlock when the
 * intent carries the unlock flag, and handles the answer on the main thread through a Handler. A
 * successful answer goes to Login.handleGlobalCookie; the screen then resumes the optional
 * returnTo intent and finishes. A failure shows the exception's message and lets the user try
 * again. The button is the only guard against overlapping requests, because it is disabled while
 * one runs.
 */
package com.obrivio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvavo.android.lib.BackgroundApiClientHelper;
import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.LocalyticsHelper;
import com.obrivio.android.lib.Login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign in with email and password, or with "unlock" only the password again. On success the
 * answer is the global cookie, and the "returnTo" intent is resumed when given.
 */
public class LoginActivity extends Activity {
	private LocalyticsHelper mLocalytics = new LocalyticsHelper(this, R.string.localytics);

	protected EditText mEmail, mPassword;
	protected Button mButton;
	protected TextView mMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContextManager.ensureContext(this);
		setContentView(R.layout.login);

		mEmail = (EditText) findViewById(R.id.login_email);
		mPassword = (EditText) findViewById(R.id.login_password);
		mButton = (Button) findViewById(R.id.login_button);
		mMessage = (TextView) findViewById(R.id.login_message);

		// Read once here and captured by the click listener, so the endpoint choice is fixed for
		// the life of this screen.
		final boolean unlock = getIntent().getBooleanExtra("unlock", false);
		// Unlocking keeps the signed-in email; only the password is asked.
		if (unlock) {
			mEmail.setText(Login.getPref("email"));
			mEmail.setEnabled(false);
		}

		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final JSONObject params = new JSONObject();
				try {
					params.put("email", mEmail.getText().toString());
					params.put("password", mPassword.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
					// The button is still enabled at this point, so bailing out leaves the screen
					// usable.
					return;
				}
				// disable the button while the request is running
				mButton.setEnabled(false);
				BackgroundApiClientHelper.post(Login.getApiClient(), unlock ? "/unlock" : "/login", params, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
							case BackgroundApiClientHelper.WHAT_FINISH:
								// Runs before startActivity so the new cookie is already in place
								// when the returnTo screen comes up; the settings test reopens the
								// settings this way after an unlock.
								Login.handleGlobalCookie((JSONObject) msg.obj);
								Intent returnTo = getIntent().getParcelableExtra("returnTo");
								if (returnTo != null) {
									startActivity(returnTo);
								}
								finish();
								break;
							case BackgroundApiClientHelper.WHAT_EXCEPTION:
								mMessage.setText(((Exception) msg.obj).getMessage());
								// Re-enabled only on failure; on success the screen finishes
								// instead.
								mButton.setEnabled(true);
								break;
							default:
								break;
						}
					}
				});
			}
		});

		mLocalytics.onCreate();
	}

	@Override
	public void onResume() {
		super.onResume();
		mLocalytics.onResume();
	}

	@Override
	public void onPause() {
		mLocalytics.onPause();
		super.onPause();
	}
}
