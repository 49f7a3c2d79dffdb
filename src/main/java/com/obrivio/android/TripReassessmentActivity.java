/*
 * Lets the user settle a trip that the app thinks is still in progress. The user can either flag
 * it as not driving, or ask for a recheck that listens to every enabled location provider and ends
 * the trip once the fixes stay slow for long enough. Button listeners are attached in onResume,
 * and the screen closes there when no trip is active. The recheck button starts location updates
 * that feed onLocationChanged, which stores each usable fix in the trip and decides whether to
 * keep or finish it. Those updates are removed in onDestroy.
 */
package com.obrivio.android;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.ContextManager.SystemServices;
import com.cyvavo.android.lib.LocalyticsHelper;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.SpeedReceiver.GpsService;
import com.obrivio.android.lib.Constants;
import com.obrivio.android.lib.SqliteAdapter;

import java.util.Date;

public class TripReassessmentActivity extends Activity implements LocationListener {
	private LocalyticsHelper mLocalytics = new LocalyticsHelper(this, R.string.localytics);
	
	protected Button mBtnNotDriving;
	protected Button mBtnReassess;
	protected View mViewMenu;
	protected View mViewChecking;
	
	/**
	 * Span of fix time that must pass after the first accepted fix before slow fixes are allowed
	 * to end the trip.
	 */
	public static final long DELAY_BEFORE_VALID_MS = 10 * 1000;
	/**
	 * Fix time of the first accepted location, in milliseconds, with 0 meaning none yet; the
	 * recheck button does not reset it.
	 */
	public long mFirstTimestamp = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    ContextManager.ensureContext(this);
	    setContentView(R.layout.reassess); 
	    SpeedReceiver.refreshAlarm(TripReassessmentActivity.this);
	    
	    mBtnNotDriving = (Button)findViewById(R.id.reassess_notdriving);
	    mBtnReassess = (Button)findViewById(R.id.reassess_button);
	    mViewMenu = findViewById(R.id.reassess_menu);
	    mViewChecking = findViewById(R.id.reassess_checking);
	    
	    mLocalytics.onCreate();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mLocalytics.onResume();
		
		// Listeners are reattached on every resume; with no active trip there is nothing to
		// reassess, so the screen closes instead.
		if (!SqliteAdapter.getInstance().isTripActive())
		{
			finish();
		}
		else
		{	
			mBtnNotDriving.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The flag time is passed in seconds with a fractional part, taken from the
					// current clock in milliseconds divided by 1000.0.
					SqliteAdapter.getInstance().markCurrentTripNotDriving(new Date().getTime() / 1000.0);
					Toast.makeText(TripReassessmentActivity.this, "Trip flagged.  Trip will continue to be recorded, but will be labelled appropriately.", Toast.LENGTH_LONG).show();

					Notification notification = new Notification();
					PendingIntent pendingIntent = PendingIntent.getActivity(TripReassessmentActivity.this, 0, new Intent(TripReassessmentActivity.this, TripReassessmentActivity.class), 0);
					notification.icon = R.drawable.ic_stat_disabled;
					notification.setLatestEventInfo(TripReassessmentActivity.this, "Obrivio: Trip in Progress", "Currently flagged as not being the driver.", pendingIntent);
					// Ongoing, so the user cannot swipe it away. It replaces the "Trip in Progress"
					// notification posted with the same id.
					notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE;
					SystemServices.notification().notify(Constants.ONGOING_MOVING_ID, notification);

					finish();
				}
			});
			
			mBtnReassess.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The menu stays hidden for the rest of this activity's life, even if no
					// usable fix ever arrives.
					mViewMenu.setVisibility(View.GONE);
					mViewChecking.setVisibility(View.VISIBLE);
					
					// let's try to just query for an accurate enough location given by a provider already
					for (String provider : SystemServices.location().getProviders(true)) {
						// Zero minimum time and distance ask for every fix, and every enabled
						// provider reports into onLocationChanged until onDestroy removes this
						// listener.
						SystemServices.location().requestLocationUpdates(provider, 0, 0, TripReassessmentActivity.this);
					}
					
					// Only logs the last known GPS fix; the decision is never based on it.
					GpsService.printGpsUpdate(SystemServices.location().getLastKnownLocation(LocationManager.GPS_PROVIDER), null, null, "initial last known location", 0);
				}
			});
		}
	}
	
	@Override
	public void onPause() {
		mLocalytics.onPause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SystemServices.location().removeUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		Constants.debugLog("location @ provider: " + loc.getProvider());
		
		// Fixes with a speed of at least 126 and an accuracy worse than 20 are only logged: they
		// are not stored, do not start the timer and can neither end nor keep the trip.
		if (loc.getSpeed() >= 126.0F && loc.getAccuracy() > 20.0)
    	{
    		GpsService.printGpsUpdate(loc, null, null, "too inaccurate to be taken seriously!", 0);
    	}
    	else
    	{
	    	// Location speed is in meters per second; Constants.CONVERT_MPH rescales it so it can
	    	// be compared with SpeedReceiver.MOVING_MPH.
	    	final double instantaneousSpeed = loc.getSpeed() * Constants.CONVERT_MPH;
	    	
	    	if (mFirstTimestamp == 0)
				mFirstTimestamp = loc.getTime();
    		
	    	if (SqliteAdapter.getInstance().isTripActive())
	    	{
				SqliteAdapter.getInstance().addGps((double)loc.getTime() / 1000, loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), loc.getBearing(), instantaneousSpeed, loc.getAccuracy(), false, 0);
	    	}
	    	
    		// Any fix at MOVING_MPH or more ends the recheck and leaves the trip active.
    		if (instantaneousSpeed >= SpeedReceiver.MOVING_MPH) {
	    		Toast.makeText(this, "Failed to end trip...  Movement is still detected!", Toast.LENGTH_LONG).show();
    			finish();
    		}
    		else if (loc.getTime() - mFirstTimestamp >= DELAY_BEFORE_VALID_MS) {
	    		Toast.makeText(this, "Trip successfully ended.", Toast.LENGTH_LONG).show();
	    		
    			// Clears the stored moving flag before the trip is closed and the alarm refreshed.
    			Preferences.set(SpeedReceiver.DATA_KEY_mMoving, false);
    			SqliteAdapter.getInstance().finishTrip();
    			SpeedReceiver.refreshAlarm(this);
    			
    			finish();
    		}
    	}
	}

	@Override
	public void onProviderDisabled(String provider) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}
}
