/*
 * Shows the user's past trips as a paged list, fetched in the background from "/get-trip" with a
 * time cursor and a page size. Each trip's JSON is turned into a map of display strings that
 * SimpleAdapter binds to the row views, with this class handling the rating bar through
 * setViewValue. mTimestamp is lowered to the earliest start time seen and sent with the next
 * request, and mMoreAvailable decides whether the load-more button is offered. A tap opens the
 * trip's first GPS point as a geo URI, and a long press opens its last point.
 */
package com.obrivio.android;

import android.app.ListActivity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.SimpleAdapter.ViewBinder;
import android.widget.TextView;

import com.cyvavo.android.lib.BackgroundApiClientHelper;
import com.cyvavo.android.lib.LocalyticsHelper;
import com.obrivio.android.lib.Constants;
import com.obrivio.android.lib.Login;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsActivity extends ListActivity implements ViewBinder {
	private LocalyticsHelper mLocalytics = new LocalyticsHelper(this, R.string.localytics);
	
	private SimpleAdapter mListAdapter;
	private final LinkedList<HashMap<String, String>> mListData = new LinkedList<HashMap<String, String>>();
	private TextView mEmpty;
	private LinearLayout mLoading;
	private Button mLoadMore;
	/**
	 * Paging cursor in seconds; it starts at the current time and is lowered by addTrips to the
	 * earliest trip start received.
	 */
	private double mTimestamp = 0;
	private boolean mMoreAvailable = true;
	private static final int NUM_TRIPS_FETCHED = 10;
	
	/**
	 * A single shared formatter in the default locale, used only from this activity's callbacks.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("EEE, MMM dd, yyyy @ hh:mm aa");
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_trips);
		
        setListAdapter(mListAdapter = new SimpleAdapter(this, mListData, R.layout.main_trips_item,
            new String[] {"timestampStart", "length", "distance", "other", "stars"},
            new int[] {R.id.main_trips_mainText, R.id.main_trips_subText, R.id.main_trips_rightText, R.id.main_trips_rightSubText, R.id.main_trips_stars}));
        
        mListAdapter.setViewBinder(this);
        
        mLoading = (LinearLayout)findViewById(R.id.trips_loading);
        mLoading.setVisibility(View.GONE);
        mEmpty = (TextView)findViewById(android.R.id.empty);
        mLoadMore = (Button)findViewById(R.id.trips_load_more);
        mTimestamp = System.currentTimeMillis() / 1000.0;
        loadMore();
        
        mLocalytics.onCreate();
	}
	
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
	    boolean bound = false;

	    if (view instanceof RatingBar) {
	    	
	    	// a trip without a rating has no stars entry, which reaches here as ""
	    	((RatingBar)view).setRating(textRepresentation.isEmpty() ? 0 : Float.parseFloat(textRepresentation));
	    	bound = true;
	    }

	    return bound;
	}
	
	private void addTrips(JSONArray trips) {
        if (trips != null) {
    		for (int i = 0; i < trips.length(); ++i) {
    			JSONObject trip = trips.optJSONObject(i);
    			
    			if (trip != null) {
    				// Double.MIN_VALUE marks "no distance known"; it stays unless both end points
    				// exist or the server supplies distanceMiles.
    				double distance = Double.MIN_VALUE;
    				HashMap<String, String> tripData = new HashMap<String, String>();
    				
        			JSONArray gps = trip.optJSONArray("gps");
        			if (gps != null) {
				        JSONObject firstGps = gps.optJSONObject(0);
				        // With one point, first and last are the same and the distance is 0; with
				        // an empty array both lookups give null, so the row gets no geo entries.
				        JSONObject lastGps = gps.optJSONObject(gps.length() - 1);
				        if ((firstGps != null) && (lastGps != null)) {
				        	float[] distanceResults = new float[1];
				        	Location.distanceBetween(firstGps.optDouble("latitude"), firstGps.optDouble("longitude"), lastGps.optDouble("latitude"), lastGps.optDouble("longitude"), distanceResults);
				        	distance = distanceResults[0];

					    	// Builds a geo URI with the point as both the location and the query,
					    	// an uncertainty of the accuracy truncated to a whole number (0 if
					    	// absent), and Locale.US so the decimals use a point.
					    	tripData.put("geoStart", String.format(Locale.US, "geo:%.10f,%.10f;u=%d?q=%.10f,%.10f", firstGps.optDouble("latitude"), firstGps.optDouble("longitude"), (int)firstGps.optDouble("accuracy", 0), firstGps.optDouble("latitude"), firstGps.optDouble("longitude")));
					    	tripData.put("geoEnd", String.format(Locale.US, "geo:%.10f,%.10f;u=%d?q=%.10f,%.10f", lastGps.optDouble("latitude"), lastGps.optDouble("longitude"), (int)lastGps.optDouble("accuracy", 0), lastGps.optDouble("latitude"), lastGps.optDouble("longitude")));
				        }
        			}
			        
        			String id = trip.optJSONObject("_id").toString();
        			tripData.put("_id", id);
	    			double timestampStart = trip.optDouble("timestampStart");
	    			double timestampEnd = trip.optDouble("timestampEnd");
	    			
	    			// Trip times arrive in seconds and are scaled to milliseconds for Date.
	    			Date dateStart = new Date((long)(timestampStart * 1000));
	    			Date dateEnd = new Date((long)(timestampEnd * 1000));
	    			double lengthSeconds = timestampEnd - timestampStart;
	    			tripData.put("timestampStart", DATE_FORMAT.format(dateStart));
	    			tripData.put("timestampEnd", DATE_FORMAT.format(dateEnd));
	    			// Keeps the cursor at the oldest start seen so far, whatever order the trips
	    			// arrive in.
	    			mTimestamp = Math.min(mTimestamp, timestampStart);
	    			
	    			// Example: 3725 seconds gives 1 hour and 2 minutes, formatted as "1 hour, 2
	    			// minutes"; anything under 60 seconds shows "0 minutes".
	    			long lengthHours = (long)lengthSeconds / 3600;
	    			long lengthMinutes = ((long)lengthSeconds / 60) % 60;
	    			String lengthFormatted = String.format("%s%d %s", lengthHours > 0 ? String.format("%d %s, ", lengthHours, lengthHours == 1 ? "hour" : "hours") : "", lengthMinutes, lengthMinutes == 1 ? "minute" : "minutes");
	    			tripData.put("length", lengthFormatted);
	    			
	    			// From here on distance holds miles. The sentinel check stops the marker
	    			// from being converted.
	    			if (distance != Double.MIN_VALUE)
	    				distance = Constants.convertMetersToMiles(distance);
	    			
	    			// A distance supplied by the server replaces the straight-line distance
	    			// between the end points.
	    			if (trip.has("distanceMiles"))
	    				distance = trip.optDouble("distanceMiles");
	    			
	    			
	    			String distanceFormatted = "";
	    			
	    			if (distance != Double.MIN_VALUE)
	    				distanceFormatted += String.format("%.02f miles", distance);
	    			    			
	    			// Example: a maxSpeed of 45.5 with 3.2 miles gives "45.50mph, 3.20 miles";
	    			// speed alone gives "45.50mph"; with neither the text is empty.
	    			if (trip.has("maxSpeed") && (trip.optDouble("maxSpeed") > 0)) {
	    				if (!distanceFormatted.equals(""))
	    					distanceFormatted = ", " + distanceFormatted;
	    				
	    				distanceFormatted = String.format("%.02fmph", trip.optDouble("maxSpeed")) + distanceFormatted;
	    			}
	    			tripData.put("distance", distanceFormatted);
	    			
	    			if (trip.has("rating"))
	    				tripData.put("stars", trip.optString("rating"));
	    			
        			int numCalls = 0;
                	JSONArray calls = trip.optJSONArray("calls");
                	if (calls != null)
                		numCalls = calls.length();
        			
        			int numSmses = 0;
                	JSONArray messages = trip.optJSONArray("messages");
                	if (messages != null)
                		numSmses = messages.length();
	    			// Example: one call and no messages gives "1 call, 0 texts".
	    			tripData.put("other", String.format("%d call%s, %d text%s", numCalls, numCalls == 1 ? "" : "s", numSmses, numSmses == 1 ? "" : "s"));
	    			
	    			mListData.add(tripData);
    			}
    		}
    		
    		// The list is refreshed once after the whole page is appended, and the long-click
    		// listener is installed again on every page.
    		mListAdapter.notifyDataSetChanged();
    		
    		getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
					return onLongListItemClick(v, position, id);
				}
    		});
    	}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		HashMap<String, String> tripData = mListData.get(position);

		// trips without gps points have no location to show
		if (tripData.get("geoStart") != null)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tripData.get("geoStart"))));
	}
	
	protected boolean onLongListItemClick(View v, int position, long id) {
		HashMap<String, String> tripData = mListData.get(position);
		
		if (tripData.get("geoEnd") != null)
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tripData.get("geoEnd"))));
		
		return true;
	}
	
	private void loadMore() {
		// Once a page comes back short, the button stays hidden and no further request is made.
		mLoadMore.setVisibility(mMoreAvailable ? View.VISIBLE : View.GONE);
		
		if (mMoreAvailable) {
			final JSONObject params = new JSONObject();
			
			try {
				params.put("timestamp", mTimestamp);
				params.put("limitEach", NUM_TRIPS_FETCHED);
			}
			catch (JSONException e1) {
				e1.printStackTrace();
				return;
			}
			
			// The handler is created on the UI thread, so every message, in the order START and
			// then FINISH or EXCEPTION, is handled there.
			BackgroundApiClientHelper.post(Login.getApiClient(), "/get-trip", params, new Handler() {
				// The list and empty-view visibility before loading, saved on START and restored
				// when the request ends; the defaults apply if START never arrives.
				private int savedListVisibility = View.GONE;
				private int savedEmptyVisibility = View.VISIBLE;
				
				@Override
	            public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case BackgroundApiClientHelper.WHAT_FINISH:
					case BackgroundApiClientHelper.WHAT_EXCEPTION:
			                getListView().setVisibility(savedListVisibility);
			                mEmpty.setVisibility(savedEmptyVisibility);
			            	mLoading.setVisibility(View.GONE);
					}
		            switch (msg.what) {
		                case BackgroundApiClientHelper.WHAT_START:
		                	savedListVisibility = getListView().getVisibility();
		                	savedEmptyVisibility = mEmpty.getVisibility();
			                // While loading, the list stays visible only if it already holds
			                // trips.
			                getListView().setVisibility(mListData.isEmpty() ? View.GONE : View.VISIBLE);
			                mEmpty.setVisibility(View.GONE);
			            	mLoadMore.setVisibility(View.GONE);
			            	mLoading.setVisibility(View.VISIBLE);
		                	break;
	                    case BackgroundApiClientHelper.WHAT_FINISH:
	                    	// The result is expected to be a JSONObject; a missing "trips" array
	                    	// makes addTrips do nothing and ends paging.
	                    	JSONObject o = (JSONObject)msg.obj;
	                    	JSONArray trips = o.optJSONArray("trips");
	                    	addTrips(trips);
    						// A full page means more may follow. When the total is an exact
    						// multiple of NUM_TRIPS_FETCHED, the last request returns an empty page.
    						mMoreAvailable = (trips == null) ? false : (NUM_TRIPS_FETCHED == trips.length());
		                	mLoadMore.setVisibility(mMoreAvailable ? View.VISIBLE : View.GONE);
	                        break;
		                case BackgroundApiClientHelper.WHAT_EXCEPTION:
	                    	Exception e = (Exception)msg.obj;
	                    	e.printStackTrace();
	                    	// the page can be asked for again
		                	mLoadMore.setVisibility(View.VISIBLE);
	                        break;
	                }
	            }
			});	
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		mLocalytics.onResume();
		// The listener is set on each resume, and every click starts a request for the next page
		// before the current cursor.
		mLoadMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadMore();
			}
		});
	}
	
	@Override
	public void onPause() {
		mLocalytics.onPause();
		super.onPause();
	}
}
