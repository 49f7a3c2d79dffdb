/*
 * A dialog preference for picking a number on a SeekBar between seekMin and seekMax in steps of
 * granularity, stored as a float string. The bar works in integer step counts, and toSeek and
 * fromSeek convert between a step index and a value. mPersist holds the current value: it is
 * loaded in onSetInitialValue and onCreateDialogView, shown on the bar in onBindDialogView, and
 * replaced only when OK is pressed. Values are shown as whole numbers when granularity, min and
 * max are all integral, followed by the optional android:text suffix.
 */
package com.cyvavo.android.lib;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preference based on android.preference.DialogPreference that provides seekBar
 * widget
 */
public class SeekBarPreference extends DialogPreference
	implements
		SeekBar.OnSeekBarChangeListener,
		SettingsMagicSummariesActivity.SummaryGenerator {

	/**
	 * Namespace used to read the standard android: attributes from the XML.
	 */
	private static final String androidns="http://schemas.android.com/apk/res/android";

	private Context mContext;
	private SeekBar mSeekBar;
	private TextView mSplashText;
	private TextView mValueText;

	private String mDialogMessage;
	private String mSuffix;

	private float mDefault;
	private float mMax;
	private float mMin;
	private double mGranularity;
	private String mGranularityString;
	/**
	 * Current value in real units, not seek steps; it feeds the summary and the bar position.
	 */
	private float mPersist = 0;
	private boolean mIntsOnly = false;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;

		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
		mGranularityString = typedArray.getString(R.styleable.SeekBarPreference_granularity);
		// A missing or empty granularity means steps of 1.
		if (mGranularityString == null || mGranularityString.equals("")) mGranularityString = "1";
		mGranularity = Double.parseDouble(mGranularityString);
		mMin = typedArray.getFloat(R.styleable.SeekBarPreference_seekMin, 0);
		mMax = typedArray.getFloat(R.styleable.SeekBarPreference_seekMax, 100);
		mDefault = typedArray.getFloat(R.styleable.SeekBarPreference_seekDefault, 0);
		typedArray.recycle();

		// Whole-number display requires all three to be integral, e.g. min 0, max 10, granularity
		// 0.5 gives false because 0.5 is not 0.
		mIntsOnly = (
			mGranularity == (long)mGranularity
			&&
			mMin == (long)mMin
			&&
			mMax == (long)mMax
		);

		mDialogMessage = attrs.getAttributeValue(androidns,"dialogMessage");
		mSuffix = attrs.getAttributeValue(androidns,"text");
	}

	@Override
	protected View onCreateDialogView() {
		super.onCreateDialogView();

		LinearLayout.LayoutParams params;
		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(6,6,6,6);

		if (mDialogMessage != null && !mDialogMessage.equals("")) {
			mSplashText = new TextView(mContext);
			mSplashText.setText(mDialogMessage);
			layout.addView(mSplashText);
		}

		mValueText = new TextView(mContext);
		mValueText.setGravity(Gravity.CENTER_HORIZONTAL);
		mValueText.setTextSize(32);
		params = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		layout.addView(mValueText, params);

		mSeekBar = new SeekBar(mContext);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(
			mSeekBar,
			new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			)
		);

		// The stored value is reloaded each time the dialog view is built; an unparsable string
		// falls back to mDefault.
		if (shouldPersist())
			try { mPersist = Float.parseFloat(getPersistedString(Float.toString(mDefault))); }
			catch (NumberFormatException e) { mPersist = mDefault; }
		// Number of steps: min 1, max 5, granularity 0.5 gives ceil(8.0) = 8 positions above the
		// start.
		mSeekBar.setMax((int)Math.ceil((mMax - mMin ) / mGranularity));

		return layout;
	}

	private int toSeek(final float pers) {
		// Truncates toward zero, e.g. 3.2 with min 1 and granularity 0.5 gives 4.4, then 4.
		return (int)(float)((pers - mMin ) / mGranularity);
	}

	private float fromSeek(final int seek) {
		// Inverse of toSeek: step 4 with min 1 and granularity 0.5 gives 3.0.
		return (float)((seek * mGranularity ) + mMin);
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		// Moving to the end first ensures the second call is a change even when the target is 0,
		// so onProgressChanged fills mValueText.
		mSeekBar.setProgress(mSeekBar.getMax());
		mSeekBar.setProgress(toSeek(mPersist));
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		super.onSetInitialValue(restore, defaultValue);
		if (restore) {
			// When persisting is off, restoring gives mDefault.
			try { mPersist = shouldPersist()	? Float.parseFloat(getPersistedString(Float.toString(mDefault))) : mDefault; }
			catch (NumberFormatException e) { mPersist = mDefault; }
		} else {
			mPersist = (Float)defaultValue;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Keeps the large label in step with the bar while dragging, via stringify(int).
		mValueText.setText( stringify(value) );
	}

	@Override public void onStartTrackingTouch(final SeekBar seek) {}
	@Override public void onStopTrackingTouch(final SeekBar seek) {}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// With persisting off, the reload sets mPersist to mDefault, not to the last value
		// accepted with OK.
		if (which == DialogInterface.BUTTON2) {
			// Cancel: reload the persisted value
			onSetInitialValue(true, mDefault);
		} else if (which == DialogInterface.BUTTON1) {
			// Persist/OK
			// The seek position becomes a value only here, on OK; it is stored when persisting is enabled.
			mPersist = fromSeek(mSeekBar.getProgress());
			if (shouldPersist()) {
				// Stored as text, e.g. step 4 with min 1 and granularity 0.5 is saved as "3.0".
				persistString(Float.toString(mPersist));
			}
			// Notify the change listener
			callChangeListener(Float.toString(mPersist));
		} else {
			Log.e(this.getClass().getSimpleName(), "WTF Neutral button on two button dialog");
		}
	}

	private String stringify(final int value) {
		return stringify(fromSeek(value));
	}

	private String stringify(final float value) {
		// With whole numbers, 3.0 shows as "3"; otherwise it shows as "3.0". Any suffix follows,
		// e.g. " min" gives "3 min".
		String text = mIntsOnly ? Long.toString((long)value, 10) : Float.toString(value);
		if (mSuffix != null) text = text.concat(mSuffix);
		return text;
	}

	@Override
	public String generateSummary() {
		// The summary shows the last accepted value, not the bar's current position.
		return stringify(mPersist);
	}
}
