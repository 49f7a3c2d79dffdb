/*
 * Signs in, answers /get-trip with made-up pages of trips and opens the trips tab inside
 * HomeActivity. The tests then check the row texts, the request parameters, paging through the
 * load-more button and the geo URIs that item clicks start. Loading is asynchronous, so each step
 * waits on the list count or the request count before it asserts.
 */
package com.obrivio.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class TripsActivityTest extends AppTest {
	/**
	 * Fixed start time in seconds, so the row texts and the expected timestamps do not depend on
	 * the clock.
	 */
	private final double start = 1700000000;

	/** Trips first to last-1, a day apart going back in time: 1 hour 2 minutes, 3.10 miles, one call. */
	private String page(int first, int last) throws Exception {
		JSONArray trips = new JSONArray();
		for (int k = first; k < last; k++) {
			// Trip k ends 3725 seconds after it starts, which is 1 h 2 min 5 s and shows as "1
			// hour, 2 minutes". The second fix lies 0.04493 degrees of latitude north, about 5 km,
			// which shows as 3.10 miles.
			trips.put(new JSONObject("{\"_id\": {\"$id\": \"t" + k + "\"}, \"timestampEnd\": " + (start - k * 86400 + 3725) + ", \"maxSpeed\": 45.2, \"rating\": 4,"
				+ " \"gps\": [{\"latitude\": 40, \"longitude\": -75, \"accuracy\": 5}, {\"latitude\": 40.04493, \"longitude\": -75, \"accuracy\": 7}],"
				+ " \"calls\": [{\"who\": \"5550001\"}], \"messages\": []}").put("timestampStart", start - k * 86400));
		}
		return new JSONObject().put("success", true).put("trips", trips).toString();
	}

	@Test
	public void tripsTabListsPagesBackAndOpensMaps() throws Exception {
		signIn(0);
		server.answer("/get-trip", page(0, 10));
		HomeActivity home = launch().get();
		home.getTabHost().setCurrentTabByTag("trips");
		TripsActivity trips = (TripsActivity) home.getLocalActivityManager().getActivity("trips");
		ListView list = trips.getListView();
		waitFor(() -> list.getCount() == 10);
		// The first request asks for pages of 10.
		assertEquals(10, server.last("/get-trip").getInt("limitEach"));
		Map<?, ?> row = (Map<?, ?>) list.getItemAtPosition(0);
		assertEquals("1 hour, 2 minutes", row.get("length"));
		assertEquals("45.20mph, 3.10 miles", row.get("distance"));
		assertEquals("1 call, 0 texts", row.get("other"));
		View item = list.getAdapter().getView(0, null, list);
		assertEquals(4.0f, ((RatingBar) item.findViewById(R.id.main_trips_stars)).getRating(), 0);

		// Only two trips come back this time, fewer than the page size of 10.
		server.answer("/get-trip", page(10, 12));
		View loadMore = trips.findViewById(R.id.trips_load_more);
		loadMore.performClick();
		waitFor(() -> list.getCount() == 12);
		// The next page is asked for from the oldest trip already shown, trip 9, whose start is
		// start - 9 * 86400.
		assertEquals(start - 9 * 86400, server.last("/get-trip").getDouble("timestamp"), 0.001);
		// After the short page of two trips, the load-more button is gone.
		assertEquals(View.GONE, loadMore.getVisibility());

		list.performItemClick(item, 0, 0);
		// A click opens the trip's first fix, with its accuracy 5 as u=5. The long click below
		// opens the last fix, with u=7.
		assertEquals("geo:40.0000000000,-75.0000000000;u=5?q=40.0000000000,-75.0000000000", shadowOf(app).getNextStartedActivity().getDataString());
		list.getOnItemLongClickListener().onItemLongClick(list, item, 0, 0);
		assertEquals("geo:40.0449300000,-75.0000000000;u=7?q=40.0449300000,-75.0000000000", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void aFailedPageCanBeAskedForAgainAndAnUnratedTripShowsUnderACommaLocale() throws Exception {
		Locale saved = Locale.getDefault();
		// The German locale writes decimals with commas, and the geo URI below must still use
		// points.
		Locale.setDefault(Locale.GERMANY);
		try {
			signIn(0);
			// A failed answer leaves the list empty but shows load-more, so the page can be asked
			// for again.
			server.answer("/get-trip", "{\"success\": false}");
			HomeActivity home = launch().get();
			home.getTabHost().setCurrentTabByTag("trips");
			TripsActivity trips = (TripsActivity) home.getLocalActivityManager().getActivity("trips");
			View loadMore = trips.findViewById(R.id.trips_load_more);
			waitFor(() -> server.count("/get-trip") == 1);
			waitFor(() -> loadMore.getVisibility() == View.VISIBLE);

			JSONObject unrated = new JSONObject(page(0, 1));
			// Without a rating, the row shows zero stars.
			unrated.getJSONArray("trips").getJSONObject(0).remove("rating");
			server.answer("/get-trip", unrated.toString());
			loadMore.performClick();
			ListView list = trips.getListView();
			waitFor(() -> list.getCount() == 1);
			View item = list.getAdapter().getView(0, null, list);
			assertEquals(0f, ((RatingBar) item.findViewById(R.id.main_trips_stars)).getRating(), 0);
			list.performItemClick(item, 0, 0);
			assertEquals("geo:40.0000000000,-75.0000000000;u=5?q=40.0000000000,-75.0000000000", shadowOf(app).getNextStartedActivity().getDataString());
		} finally {
			// The previous default is restored so that the locale does not carry over into other
			// tests.
			Locale.setDefault(saved);
		}
	}
}
