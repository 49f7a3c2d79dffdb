/*
 * Main tabbed screen. onCreate makes sure default preference values exist, refreshes the speed
 * alarm, builds Home, Trips and Info tabs plus a Debug tab and view only for dev logins, and looks
 * up the buttons. onResume attaches click handlers only when Login.requireLogin returns true, so
 * the buttons do nothing until that check passes. Most debug buttons schedule a broadcast through
 * AlarmManager at time 0; that time is already past, so the alarm fires at once. The options menu
 * offers settings, unlock and a confirmed logout.
 */
package com.obrivio.android;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.LocalyticsHelper;
import com.cyvavo.android.lib.Preferences;
import com.obrivio.android.lib.Login;
import com.obrivio.android.lib.SqliteAdapter;

public class HomeActivity extends TabActivity
{
	/**
	 * Menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int MENUID_SETTINGS=1;
	private static final int MENUID_LOGOUT=2;
	private static final int MENUID_UNLOCK=3;

    private LocalyticsHelper mLocalytics = new LocalyticsHelper(this, R.string.localytics);
    
	protected TabHost mTabHost;
	
	protected TextView mLoginUserText, mApiServerText;
	protected Button mForceUploadTrips;
    protected Button mForceReuploadTrips;
	protected Button mForceTripReassess;
	protected Button mForceTripStart;
	protected Button mForceSettingsRefresh;
	protected Button mForceSettingsSave;
    protected Button mInfoShare, mInfoTerms, mInfoPrivacy;

	protected View mDebug;

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Runs before anything below reads preferences.
		SettingsActivity.ensureDefaultPreferenceValuesAreSet( this );
		
		SpeedReceiver.refreshAlarm(this);
		
        setContentView(R.layout.main); 

        final Resources res = getResources(); // Resource object to get Drawables
        mTabHost = getTabHost();  // The activity TabHost

        mDebug = findViewById(R.id.main_debug);
        // The debug view is hidden and its tab left out unless isDev is true. For dev logins that
        // tab is added first, so it becomes the tab shown initially.
        mDebug.setVisibility( Login.isDev() ? View.VISIBLE : View.GONE );

        if (Login.isDev())
        {
            mTabHost.addTab(mTabHost.newTabSpec("debug")
                .setIndicator("Debug", res.getDrawable(android.R.drawable.ic_secure))
                .setContent(R.id.main_debug));
        }
        
        mTabHost.addTab(mTabHost.newTabSpec("home")
            .setIndicator("Home", res.getDrawable(R.drawable.ic_tab_home))
            .setContent(R.id.main_home));
        
        // The Trips tab hosts a whole activity; the other tabs show views from the main layout.
        mTabHost.addTab(mTabHost.newTabSpec("trips")
                .setIndicator("Trips", res.getDrawable(R.drawable.ic_tab_trips))
                .setContent(new Intent(this, TripsActivity.class)));
        
        mTabHost.addTab(mTabHost.newTabSpec("info")
            .setIndicator("Info", res.getDrawable(R.drawable.ic_tab_info))
            .setContent(R.id.main_info));
        
        mInfoTerms = (Button) findViewById(R.id.main_info_terms);
        mInfoPrivacy = (Button) findViewById(R.id.main_info_privacy);
        mInfoShare = (Button) findViewById(R.id.main_info_share);

        mLoginUserText = (TextView) findViewById(R.id.main_home_usertext);
        // Set once at creation; it is not refreshed on resume.
        mLoginUserText.setText("Current User: "+Login.getPref("email"));
        
        mApiServerText = (TextView) findViewById(R.id.main_debug_server);
        // The same server base is used to build the terms, privacy and share links.
        mApiServerText.setText( Login.getApiClient().refreshServerBase() );

        mForceUploadTrips = (Button) findViewById(R.id.main_trip_done);
        mForceTripReassess = (Button) findViewById(R.id.main_trip_reassess);
        mForceTripStart = (Button) findViewById(R.id.main_trip_force_start);
        mForceSettingsRefresh = (Button) findViewById(R.id.main_settings_refresh);
        mForceSettingsSave = (Button) findViewById(R.id.main_settings_save);
        mForceReuploadTrips = (Button) findViewById(R.id.main_trip_reupload_all);
        
        mLocalytics.onCreate();
	}
	
    @Override
    public void onResume()
    {
        super.onResume();

        mLocalytics.onResume();
        
        // Handlers are set on every passing resume; setOnClickListener replaces the earlier one,
        // so clicks are not handled twice.
        if (Login.requireLogin(this))
        {
            Login.handleUnlockBanner(this);
            
            mForceUploadTrips.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Request code 0 with FLAG_CANCEL_CURRENT: an undelivered pending broadcast
                    // matching this intent is cancelled and replaced.
                    ContextManager.SystemServices.alarm().set(AlarmManager.RTC_WAKEUP,0,PendingIntent.getBroadcast(ContextManager.getContext(), 0, new Intent( UploadReceiver.ACTION_FORCE_UPLOAD ), PendingIntent.FLAG_CANCEL_CURRENT));
                }
            });

            mForceReuploadTrips.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {                    
                    Intent i = new Intent( UploadReceiver.ACTION_FORCE_UPLOAD );
                    // Extras are not part of intent matching, so this button and force upload
                    // share one PendingIntent; whichever is pressed last wins.
                    i.putExtra("ignoreUploaded", false);
                    ContextManager.SystemServices.alarm().set(AlarmManager.RTC_WAKEUP,0,PendingIntent.getBroadcast(ContextManager.getContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT));
                }
            });
            
            mForceTripReassess.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    startActivity(new Intent(HomeActivity.this, TripReassessmentActivity.class));
                }
            });

            
            mForceTripStart.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // The moving flag and the new trip are set before the alarm is refreshed.
                    Preferences.set(SpeedReceiver.DATA_KEY_mMoving, true);
                    SqliteAdapter.getInstance().startTrip();
                    
                    SpeedReceiver.refreshAlarm(HomeActivity.this);
                }
            });

            mForceSettingsRefresh.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    ContextManager.SystemServices.alarm().set(AlarmManager.RTC_WAKEUP,0,PendingIntent.getBroadcast(ContextManager.getContext(), 0, new Intent( UploadReceiver.ACTION_REFRESH_SETTINGS ), PendingIntent.FLAG_CANCEL_CURRENT));
                }
            });

            mForceSettingsSave.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    ContextManager.SystemServices.alarm().set(AlarmManager.RTC_WAKEUP,0,PendingIntent.getBroadcast(ContextManager.getContext(), 0, new Intent( UploadReceiver.ACTION_SAVE_SETTINGS ), PendingIntent.FLAG_CANCEL_CURRENT));
                }
            });            

            
            mInfoTerms.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    // Built on each click from the current server base.
                    Uri uri = Uri.parse(Login.getApiClient().refreshServerBase()+"/terms");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));                                        
                }
            });
            
            mInfoPrivacy.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    Uri uri = Uri.parse(Login.getApiClient().refreshServerBase()+"/privacy");
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));                                        
                }
            });
            
            mInfoShare.setOnClickListener(new View.OnClickListener() 
            {
                @Override
                public void onClick(View v) 
                {
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("text/plain");
                    email.putExtra(Intent.EXTRA_SUBJECT, "Obrivio");
                    // The share text embeds the same server base as the Info links.
                    email.putExtra(Intent.EXTRA_TEXT, "Taking safety mobile: "+Login.getApiClient().refreshServerBase()+"\n\nI'm using Obrivio, and think you should too!");
                    
                    // The chooser is titled with the button's own text.
                    startActivity(Intent.createChooser(email, mInfoShare.getText()));
                }
            });

            ((TextView) findViewById(R.id.main_home_phone_label)).setText(Preferences.get("label", ""));     
        }
    }
    	

	@Override
    public void onPause() 
    {
        // The analytics helper is paused before the superclass, the reverse of the onResume order.
        mLocalytics.onPause();
       
	    super.onPause();
    }


	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
        // All items use order 0, so they appear in the order they are added.
        menu.add(0, MENUID_LOGOUT, 0, "Logout")
        .setIcon(R.drawable.ic_menu_logout);

        menu.add(0, MENUID_UNLOCK, 0, "Unlock")
        .setIcon(R.drawable.ic_menu_unlock);

        menu.add(0, MENUID_SETTINGS, 0, "Settings")
        .setIcon(android.R.drawable.ic_menu_preferences);

        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	// Handled items fall through to return true; unknown ids go to the superclass.
    	switch(item.getItemId())
    	{
    	case MENUID_SETTINGS:
    		startActivity(new Intent(this, SettingsActivity.class));    		
    		break;
    		
        case MENUID_UNLOCK:
            Login.requestUnlock(this);
            break;
            
    	case MENUID_LOGOUT:
    		AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setIcon(android.R.drawable.ic_dialog_alert).setTitle("Logout?")
            .setMessage("Are you sure you wish to logout?  The phone will stop recording data, and the primary account holder will be alerted.")
            .setPositiveButton("Logout", new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(DialogInterface dialog, int which) 
                {
                    // Logout runs only when requireUnlock returns true; requireLogin is then
                    // called with this activity, as in onResume.
                    if (Login.requireUnlock(HomeActivity.this)) 
                    {
                        Login.logout();
                        Login.requireLogin(HomeActivity.this);
                    }
                }
            }).setNegativeButton("Cancel", null).show();
    	    break;
    		
    	default:
    		return super.onOptionsItemSelected(item);
    	}
    	return true;
    }
}
