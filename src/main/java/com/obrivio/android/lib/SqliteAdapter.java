/*
 * Records a trip's GPS points, accelerometer samples, phone calls and messages in a local SQLite
 * database, and reads them back as JSON for upload. A single shared instance opens the database
 * through the nested helper, which creates the four tables and migrates older versions one step at
 * a time. Trip state lives in Preferences under keys built from the class name: the current trip
 * id, whether a trip is active, and the last acceleration group. startTrip must run first, because
 * addGps, addAcceleration and markCurrentTripNotDriving store nothing while no trip is active.
 * fetchTrips lists the stored trips other than the active one and links tripless calls to them;
 * putTripData then attaches each trip's rows, and markTripsUploaded stamps its gps rows so later
 * queries can skip them.
 */
package com.obrivio.android.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.cyvavo.android.lib.ContextManager;
import com.cyvavo.android.lib.Preferences;
import com.cyvavo.android.lib.jsonstream.SqliteJson;
import com.obrivio.android.UploadReceiver;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SqliteAdapter {
    /**
     * Preference keys are the class's simple name plus a dot, so the trip key reads
     * "SqliteAdapter.trip".
     */
    protected static final String DATA_KEY_PREFIX = SqliteAdapter.class.getSimpleName() + ".";
    /**
     * Holds the last trip id handed out by startTrip. finishTrip leaves it in place, so the next
     * trip counts on from it, and getTrip reads it only while a trip is active.
     */
    public static final String DATA_KEY_trip = DATA_KEY_PREFIX + "trip";
    /**
     * Boolean flag that startTrip sets and finishTrip clears. Every write path checks it, directly
     * or through getTrip.
     */
    public static final String DATA_KEY_tripActive = DATA_KEY_PREFIX + "tripActive";
    /**
     * Holds the last acceleration group written by addAcceleration. A request for a new group
     * increments this value.
     */
    public static final String DATA_KEY_accelGroup = DATA_KEY_PREFIX + "accelGroup";

    private static final String TAG = "SqliteAdapter";

    /**
     * Indices into DATABASE_TABLES. Each constant must equal its table's position there, and
     * DatabaseHelper's schema array uses the same order.
     */
    private static final int GPS = 0;
    private static final int ACCEL = 1;
    private static final int CALL = 2;
    private static final int MESSAGE = 3;
    /**
     * onUpgrade's fallback drops every table named here, so a table added to the schema must also
     * be listed here.
     */
    private static final String[] DATABASE_TABLES = {"gps", "accel", "call", "message"};

    /**
     * Created lazily by getInstance. Later calls return it and ignore the context they pass.
     */
    private static SqliteAdapter mInstance = null;
    /**
     * Set by open(), and every query goes through it. getInstance calls open before returning a
     * new instance, so callers always get it set.
     */
    private DatabaseHelper mDbHelper = null;

    private SqliteAdapter() {
    }

    /**
     * ensureContext runs before open() builds the helper, because the helper's constructor takes
     * its context from ContextManager.getContext().
     */
    private SqliteAdapter(Context context) {
        ContextManager.ensureContext(context);
    }

    /**
     * Only the first call creates and opens the instance, so the context only matters then.
     */
    public static SqliteAdapter getInstance(Context context) {
        if(mInstance == null){
            mInstance = new SqliteAdapter(context);
            mInstance.open();
        }
        return mInstance;
    }

    /**
     * Same as getInstance(Context) with a null context. Once an instance exists, the argument
     * plays no part.
     */
    public static SqliteAdapter getInstance() {
        return getInstance(null);
    }

    /**
     * Builds the helper with no context argument; the constructor relies on the ContextManager
     * setup that the private constructor already did.
     */
    private SqliteAdapter open() throws SQLException{
        mDbHelper = new DatabaseHelper();
        // Opening the writable database here runs onCreate or onUpgrade at once rather than on the
        // first query. An SQLException from that propagates out of getInstance.
        mDbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Asks for at most one distinct row whose field equals number, bound as a base-10 string, and
     * returns true only if a row comes back. The cursor is closed on both non-null paths. table
     * and field are pasted into the SQL, so they must be this class's own table and column names.
     */
    private boolean doesThisExist(long number, String table, String field) {
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = db.query(true, table, new String[] { field }, field + " = ?", new String[] { Long.toString(number, 10) }, null, null, null, "1");
        boolean ret = false;

        if (cursor == null)
            ;
        else if (!cursor.moveToFirst())
            cursor.close();
        else {
            ret = true;
            cursor.close();
        }

        return ret;
    }


    /**
     * Sets uploadDate back to 0 on gps rows that were uploaded before damagedUploadDate and whose
     * timestamp lies in the closed range fromDate..thruDate. fetchTrips(true) and
     * getFirstOutstandingTripTimestampStart then treat those rows as outstanding again. It returns
     * true if at least one row changed. All three bounds are compared as seconds, the same unit
     * that markTripsUploaded writes.
     */
    public boolean markForReuploadOldBadUploadsFromCompetition() {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues update = new ContentValues();
        update.put("uploadDate", 0);

        int fromDate = 1403503200; // June 23rd, 2014
        int damagedUploadDate = 1406527200; // July 28th, 2014
        // Uses the same value as the upload cutoff, so only rows recorded up to that moment are
        // reset.
        int thruDate = damagedUploadDate;

        return (db.update(DATABASE_TABLES[GPS], update,
                "uploadDate != 0 AND uploadDate < ? AND timestamp BETWEEN ? AND ?",
                new String[] {Integer.toString(damagedUploadDate), Integer.toString(fromDate), Integer.toString(thruDate)}) > 0);
    }

    /**
     * A trip counts as existing only if gps rows carry its id. A trip that so far has only
     * acceleration rows is not detected here.
     */
    private boolean doesTripExist(long trip) {
        return doesThisExist(trip, DATABASE_TABLES[GPS], "trip");
    }

    private boolean doesAccelGroupExist(long accelGroup) {
        return doesThisExist(accelGroup, DATABASE_TABLES[ACCEL], "accelGroup");
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    public boolean isTripActive() {
        return Preferences.get(DATA_KEY_tripActive, false);
    }

    /**
     * The default zone's ID is stored next to each timestamp, so a device that changes zone during
     * a trip gives rows with different zones.
     */
    private String getTimezoneString() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Returns -1 when no trip is active. addCall and addMessage store that -1, so those rows stay
     * tripless until assignTriplessCalls gives calls a trip.
     */
    public long getTrip() {
        if(isTripActive())
            return Preferences.get(DATA_KEY_trip, 0l);
        return -1l;
    }

    /**
     * Returns the earliest nonzero gps timestamp of the active trip. It returns 0.0 when no trip
     * is active or the trip has no gps rows yet.
     */
    public double getCurrentTripTimestampStart() {
        double ret = 0.0;

        if (isTripActive()) {
            Cursor cursor = null;

            SQLiteDatabase db = mDbHelper.getReadableDatabase();

            cursor = db.query(DATABASE_TABLES[GPS], new String[]{"timestamp"}, "trip = ? AND timestamp != 0", new String[]{Long.toString(getTrip(), 10)}, null, null, "timestamp ASC", "1");

            if(cursor == null) {
            }
            else if(cursor.moveToFirst()){
                ret = cursor.getDouble(cursor.getColumnIndexOrThrow("timestamp"));
            }

            if(cursor != null)
                cursor.close();
        }

        return ret;
    }

    /**
     * Does nothing if a trip is already active. Otherwise it tries the stored id plus one: with 41
     * stored, trip 42 is used when no gps row has it yet. If the increment wraps negative, reaches
     * Long.MAX_VALUE or is already taken, it scans upward from 1 instead. If the scan finds no
     * free id, the trip stays inactive.
     */
    public void startTrip(){
        if(!isTripActive()){
            long trip = Preferences.get(DATA_KEY_trip, 0l);
            trip++;
            // trip < 0 catches the stored value wrapping past Long.MAX_VALUE.
            if(trip < 0l || trip == Long.MAX_VALUE || doesTripExist(trip)) {
                trip = 0l;
                // For example, with gps rows for trips 1 and 2, the loop stops at 3, which is then
                // stored and made active.
                do {
                    trip++;
                } while(doesTripExist(trip) && trip < Long.MAX_VALUE);
                if(!doesTripExist(trip) && !(trip == Long.MAX_VALUE)) {
                    Preferences.set(DATA_KEY_tripActive, true);
                    Preferences.set(DATA_KEY_trip, trip);
                }
            }
            else {
                Preferences.set(DATA_KEY_tripActive, true);
                Preferences.set(DATA_KEY_trip, trip);
            }
        }
    }

    /**
     * The end-trip intent is sent only if a trip was active, but the flag is cleared in any case.
     * The trip id stays stored, so startTrip continues from it.
     */
    public void finishTrip() {
        if (isTripActive())
            UploadReceiver.sendEndTripIntent();

        Preferences.set(DATA_KEY_tripActive, false);
    }

    /**
     * Stores one sample while a trip is active and returns its group, or -1 if no trip is active
     * or no free group is left. A non-negative accelGroup adds the sample to that group. A
     * negative one asks for a new group: the stored last group plus one, or a scan from 1 if that
     * value wrapped or is taken. For example, with 7 stored and -1 passed, group 8 is used, and
     * the caller passes 8 back for the samples that follow.
     */
    public long addAcceleration(double x, double y, double z, double gravityX, double gravityY, double gravityZ, double rotatedX, double rotatedY, double rotatedZ, int updates, double timestamp, long accelGroup) {
        if(isTripActive()) {

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // The transaction covers the group checks and the insert, so the chosen group and its
            // first row are written together.
            db.beginTransaction();
            ContentValues values = new ContentValues();
            long trip = getTrip();
            if(accelGroup >= 0l) {
            }
            else {
                accelGroup = Preferences.get(DATA_KEY_accelGroup, 0l);
                accelGroup++;
                if(accelGroup < 0l || trip == Long.MAX_VALUE || doesAccelGroupExist(accelGroup)) {
                    accelGroup = 0l;
                    do {
                        accelGroup++;
                    } while(doesAccelGroupExist(accelGroup) && accelGroup < Long.MAX_VALUE);
                    if(!doesAccelGroupExist(accelGroup) && !(accelGroup == Long.MAX_VALUE))
                        ;
                    else {
                        // No free group was found. The empty transaction is closed and nothing is
                        // inserted.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        return -1l;
                    }
                }
            }
            values.put("x", x);
            values.put("y", y);
            values.put("z", z);
            values.put("rotatedX", rotatedX);
            values.put("rotatedY", rotatedY);
            values.put("rotatedZ", rotatedZ);
            values.put("gravityX", gravityX);
            values.put("gravityY", gravityY);
            values.put("gravityZ", gravityZ);
            values.put("updates", updates);
            values.put("timestamp", timestamp);
            values.put("timezone", getTimezoneString());
            values.put("trip", trip);
            values.put("accelGroup", accelGroup);
            // insertOrThrow throws SQLException if the row cannot be written. The group is saved
            // only after this, so a failed insert leaves the stored group unchanged.
            db.insertOrThrow(DATABASE_TABLES[ACCEL], null, values);
            // The group is saved even when the caller supplied it. The next new group is therefore
            // one above the most recently used group.
            Preferences.set(DATA_KEY_accelGroup, accelGroup);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        else
            accelGroup = -1l;

        return accelGroup;
    }

    /**
     * Works whether or not a trip is active; trip becomes -1 when none is. A timestampEnd of -1
     * marks the call as ongoing until endActiveCalls closes it.
     */
    public void addCall(double timestampStart, String who, boolean isIncoming) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("timestampStart", timestampStart);
        values.put("timezoneStart", getTimezoneString());
        values.put("timestampEnd", -1);
        values.put("who", who);
        values.put("isIncoming", isIncoming);
        values.put("trip", getTrip());
        db.insertOrThrow(DATABASE_TABLES[CALL], null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Closes every call whose timestampEnd is still negative, not only the latest one, and writes
     * the end timezone at the same moment.
     */
    public void endActiveCalls(double timestampEnd) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("timestampEnd", timestampEnd);
        values.put("timezoneEnd", getTimezoneString());
        db.update(DATABASE_TABLES[CALL], values, "timestampEnd < 0", null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Updates an existing row with the same timestamp, caller and direction, and inserts a new row
     * only when none matched. Repeated reports of one message therefore refresh its trip and
     * timezone instead of adding duplicates.
     */
    public void addMessage(double timestamp, String who, boolean isIncoming) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("timezone", getTimezoneString());
        values.put("who", who);
        values.put("isIncoming", isIncoming);
        values.put("trip", getTrip());
        // The timestamp is bound as text with three decimals and Locale.US, so the separator is
        // always a dot: 1700.5 becomes "1700.500". Outgoing messages match through "NOT
        // isIncoming", because the boolean is stored as an integer.
        if(db.update(DATABASE_TABLES[MESSAGE], values, "timestamp = ? AND who = ? AND " + (isIncoming ? "" : "NOT ") + "isIncoming", new String[] {String.format(Locale.US, "%.03f", timestamp), who}) == 0)
            db.insertOrThrow(DATABASE_TABLES[MESSAGE], null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Writes notDrivingDate to every gps row of the active trip that exists now. Rows added later
     * keep NULL, and fetchTrips reads the largest value per trip, so one stamped row marks the
     * trip.
     */
    public void markCurrentTripNotDriving(double timestamp) {
        if (isTripActive()) {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("notDrivingDate", timestamp);
            db.update(DATABASE_TABLES[GPS], values, "trip = ?", new String[] {Long.toString(getTrip(), 10)});
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Dropped silently when no trip is active. A satellite count of zero or less is stored as NULL
     * rather than 0.
     */
    public void addGps(double timestamp, double latitude, double longitude, double altitude, double bearing, double speed, double accuracy, boolean isCalculated, int numSatellites) {
        if(isTripActive()) {

            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("timestamp", timestamp);
            values.put("timezone", getTimezoneString());
            values.put("latitude", latitude);
            values.put("longitude", longitude);
            values.put("altitude", altitude);
            values.put("bearing", bearing);
            values.put("speed", speed);
            values.put("accuracy", accuracy);
            values.put("isCalculated", isCalculated);
            values.put("trip", getTrip());
            if (numSatellites > 0)
                values.put("numSatellites", numSatellites);
            else
                values.putNull("numSatellites");
            db.insertOrThrow(DATABASE_TABLES[GPS], null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns one object per distinct gps row of the trip, ordered by time, leaving out rows with
     * timestamp 0. Because id is not selected, the distinct query folds identical points into one.
     * The array is empty when nothing matches.
     */
    public JSONArray fetchGps(long trip) throws JSONException {
        Cursor cursor = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        cursor
            = db.query(
                true,
                DATABASE_TABLES[GPS],
                new String[] {
                    "latitude",
                    "longitude",
                    "altitude",
                    "bearing",
                    "timestamp",
                    "timezone",
                    "speed",
                    "accuracy",
                    "isCalculated",
                    "numSatellites",
                },
                "trip = ? AND timestamp != 0",
                new String[] { Long.toString(trip, 10) },
                null,
                null,
                "timestamp ASC",
                null
            );

        JSONArray ret = new JSONArray();

        if(cursor == null) {
        }
        else if(cursor.moveToFirst()){
            do {
                JSONObject gps = new JSONObject();

                int columnIndex = cursor.getColumnIndexOrThrow("timestamp");
                if(columnIndex >= 0)
                    gps.put("timestamp", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("timezone");
                if(columnIndex >= 0)
                    gps.put("timezone", cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("latitude");
                if(columnIndex >= 0)
                    gps.put("latitude", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("longitude");
                if(columnIndex >= 0)
                    gps.put("longitude", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("altitude");
                if(columnIndex >= 0)
                    gps.put("altitude", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("bearing");
                if(columnIndex >= 0)
                    gps.put("bearing", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("speed");
                if(columnIndex >= 0)
                    gps.put("speed", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("accuracy");
                if(columnIndex >= 0)
                    gps.put("accuracy", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("isCalculated");
                // Booleans are stored as integers, so any nonzero value reads as true.
                if(columnIndex >= 0)
                    gps.put("isCalculated", cursor.getShort(columnIndex) == 0 ? false : true);

                columnIndex = cursor.getColumnIndexOrThrow("numSatellites");
                if(columnIndex >= 0)
                    gps.put("numSatellites", cursor.getInt(columnIndex));

                ret.put(gps);

            } while(cursor.moveToNext());

            // The cursor is closed on both non-null paths, after the loop or when the result is
            // empty.
            cursor.close();
        }
        else
            cursor.close();

        return ret;
    }

    /**
     * Builds a SqliteJson.Object keyed by each distinct accelGroup of the trip, grouped by
     * accelGroup. Each value is a SqliteJson.Array of that group's samples ordered by timestamp.
     * trip is final because the inner extractors capture it.
     */
    public JSONObject fetchAcceleration(final long trip) throws JSONException {
        return new SqliteJson.Object(
            mDbHelper, true,
            DATABASE_TABLES[ACCEL],
            new String[]{"accelGroup"},
            "trip = ?", new String[]{Long.toString(trip, 10)},
            "accelGroup",
            "timestamp ASC",
            new SqliteJson.Object.Extractor() {
                // Column 0 is the only selected column, accelGroup.
                public String extractKey(Cursor c) {
                    return c.getString(0);
                }

                // The key string from extractKey comes back here and is bound as the second
                // selection argument, next to the trip id.
                public Object extractValue(final String accelGroup) {
                    return new SqliteJson.Array(
                        mDbHelper,
                        true,
                        DATABASE_TABLES[ACCEL],
                        new String[]{
                            "x",
                            "y",
                            "z",
                            "rotatedX",
                            "rotatedY",
                            "rotatedZ",
                            "gravityX",
                            "gravityY",
                            "gravityZ",
                            "updates",
                            "timestamp",
                            "timezone",
                            "accelGroup"
                        },
                        "trip = ? AND accelGroup = ?",
                        new String[]{Long.toString(trip, 10), accelGroup}, null,
                        "timestamp ASC",
                        new SqliteJson.Array.Extractor() {
                            // Each row becomes an object with timestamp, timezone, x, y, z and
                            // updates, plus nested gravity and rotated objects holding x, y and z.
                            // The nested objects are added before they are filled, and org.json
                            // keeps the reference, so the later puts appear in the result.
                            // JSONException is caught here because extract does not declare it, so
                            // a partly filled object is returned.
                            public Object extract(Cursor cursor) {
                                JSONObject acceleration = new JSONObject();
                                try {
                                    JSONObject gravity = new JSONObject();
                                    acceleration.put("gravity", gravity);
                                    JSONObject rotatedLinear = new JSONObject();
                                    acceleration.put("rotated", rotatedLinear);

                                    int columnIndex = cursor.getColumnIndexOrThrow("timestamp");
                                    if(columnIndex >= 0)
                                        acceleration.put("timestamp", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("timezone");
                                    if(columnIndex >= 0)
                                        acceleration.put("timezone", cursor.getString(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("x");
                                    if(columnIndex >= 0)
                                        acceleration.put("x", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("y");
                                    if(columnIndex >= 0)
                                        acceleration.put("y", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("z");
                                    if(columnIndex >= 0)
                                        acceleration.put("z", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("gravityX");
                                    if(columnIndex >= 0)
                                        gravity.put("x", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("gravityY");
                                    if(columnIndex >= 0)
                                        gravity.put("y", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("gravityZ");
                                    if(columnIndex >= 0)
                                        gravity.put("z", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("rotatedX");
                                    if(columnIndex >= 0)
                                        rotatedLinear.put("x", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("rotatedY");
                                    if(columnIndex >= 0)
                                        rotatedLinear.put("y", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("rotatedZ");
                                    if(columnIndex >= 0)
                                        rotatedLinear.put("z", cursor.getDouble(columnIndex));

                                    columnIndex = cursor.getColumnIndexOrThrow("updates");
                                    if(columnIndex >= 0)
                                        acceleration.put("updates", cursor.getInt(columnIndex));
                                }
                                catch(JSONException e) {
                                    e.printStackTrace();
                                }

                                return acceleration;
                            }
                        }
                    );
                }
            }
        );
    }

    /**
     * Returns the calls that carry this trip id, ordered by start time. Calls recorded with no
     * active trip only appear here after assignTriplessCalls has given them this id.
     */
    public JSONArray fetchCalls(long trip) throws JSONException {
        Cursor cursor = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        cursor
            = db.query(
                true,
                DATABASE_TABLES[CALL],
                new String[] {
                    "timestampStart",
                    "timezoneStart",
                    "timestampEnd",
                    "timezoneEnd",
                    "who",
                    "isIncoming",
                },
                "trip = ?",
                new String[] { Long.toString(trip, 10) },
                null,
                null,
                "timestampStart ASC",
                null
            );

        JSONArray ret = new JSONArray();

        if(cursor == null) {
        }
        else if(cursor.moveToFirst()){
            do {
                JSONObject call = new JSONObject();

                int columnIndex = cursor.getColumnIndexOrThrow("timestampStart");
                if(columnIndex >= 0)
                    call.put("timestampStart", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("timezoneStart");
                if(columnIndex >= 0)
                    call.put("timezoneStart", cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("timestampEnd");
                if(columnIndex >= 0)
                    call.put("timestampEnd", cursor.getDouble(columnIndex));

                // For a call still ongoing, timezoneEnd is NULL and org.json's put with a null
                // value removes the key, so the object has no timezoneEnd. Its timestampEnd stays
                // -1.
                columnIndex = cursor.getColumnIndexOrThrow("timezoneEnd");
                if(columnIndex >= 0)
                    call.put("timezoneEnd", cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("who");
                if(columnIndex >= 0)
                    call.put("who", cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("isIncoming");
                if(columnIndex >= 0)
                    call.put("isIncoming", cursor.getShort(columnIndex) == 0 ? false : true);

                ret.put(call);

            } while(cursor.moveToNext());

            cursor.close();
        }
        else
            cursor.close();

        return ret;
    }

    /**
     * Returns the trip's messages ordered by timestamp. Messages stored while no trip was active
     * keep trip -1 and are never given a trip here.
     */
    public JSONArray fetchMessages(long trip) throws JSONException {
        Cursor cursor = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        cursor
            = db.query(
                true,
                DATABASE_TABLES[MESSAGE],
                new String[] {
                    "timestamp",
                    "timezone",
                    "who",
                    "isIncoming",
                },
                "trip = ?",
                new String[] { Long.toString(trip, 10) },
                null,
                null,
                "timestamp ASC",
                null
            );

        JSONArray ret = new JSONArray();

        // With no cursor, an empty array is returned, as when no row matches.
        if(cursor == null)
            return ret;

        if(cursor.moveToFirst()){
            do {
                JSONObject message = new JSONObject();

                int columnIndex = cursor.getColumnIndexOrThrow("timestamp");
                if(columnIndex >= 0)
                    message.put("timestamp", cursor.getDouble(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("timezone");
                if(columnIndex >= 0)
                    message.put("timezone", cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("who");
                if(columnIndex >= 0)
                    message.put("who", cursor.getString(columnIndex));

                columnIndex = cursor.getColumnIndexOrThrow("isIncoming");
                if(columnIndex >= 0)
                    message.put("isIncoming", cursor.getShort(columnIndex) == 0 ? false : true);

                ret.put(message);

            } while(cursor.moveToNext());

            cursor.close();
        }
        else
            cursor.close();

        return ret;
    }

    /**
     * Gives tripId to calls still marked with a negative trip that overlap the window from start
     * to end. A call matches if it starts or ends inside the window, or if either window edge
     * falls inside the call. With a 100..200 window, a 90..110 call matches by its end and a
     * 50..300 call by the window start. An ongoing call whose end is -1 matches only if it starts
     * inside the window.
     */
    public void assignTriplessCalls(double timestampStart, double timestampEnd, long tripId) {
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("trip", tripId);

        // Formatted with a dot separator and three decimals, as in addMessage, and bound as text
        // against the double columns.
        String timestampStartStr = String.format(Locale.US, "%.03f", timestampStart);
        String timestampEndStr = String.format(Locale.US, "%.03f", timestampEnd);

        db.update(
            DATABASE_TABLES[CALL],
            contentValues,
            "trip < 0 AND (timestampStart BETWEEN ? AND ? OR timestampEnd BETWEEN ? AND ? OR ? BETWEEN timestampStart AND timestampEnd OR ? BETWEEN timestampStart AND timestampEnd)",
            new String[] { timestampStartStr, timestampEndStr, timestampStartStr, timestampEndStr, timestampStartStr, timestampEndStr }
        );
    }

    /**
     * Returns the earliest start among trips that are not active, still have rows not uploaded,
     * and have an average accuracy below the threshold. Rows are grouped by trip, the HAVING
     * clause filters the groups, and only the group with the smallest start is read. It returns
     * 0.0 when no trip qualifies.
     */
    public double getFirstOutstandingTripTimestampStart() {
        double ret = 0.0;
        Cursor cursor = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // The "trip != ?" placeholder appears only while a trip is active, matching the
        // selectionArgs built below. The two must stay in step, or the query gets the wrong number
        // of arguments.
        String selection = "trip >= 0" + (isTripActive() ? " AND trip != ?" : "") + " AND (uploadDate IS NULL OR uploadDate = 0) AND timestamp != 0";
        String[] selectionArgs = null;

        if(isTripActive())
            selectionArgs = new String[] { Long.toString(getTrip(), 10) };

        // Goes into the HAVING clause as "AVG(accuracy) < 10.00", formatted with Locale.US so the
        // decimal separator is a dot.
        double threshold = 10.0d;

        cursor = db.query(true, DATABASE_TABLES[GPS], new String[] {"MIN(timestamp) AS timestampStart"}, selection, selectionArgs, "trip", "AVG(accuracy) < "+String.format(Locale.US, "%.2f", threshold), "timestampStart ASC", "1");

        if(cursor == null) {
        }
        else {
            if(cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow("timestampStart");
                if(columnIndex >= 0)
                    ret = cursor.getDouble(columnIndex);
            }

            cursor.close();
        }

        return ret;
    }

    /**
     * Returns one object per trip with its first and last timestamps, the timezones of its
     * earliest and latest gps rows, its largest notDrivingDate and its tripId, ordered by end
     * time. The active trip is left out. With ignoreUploaded, only rows not yet uploaded count. It
     * returns null rather than an empty array when no trip matches. Calling it also writes to the
     * call table through assignTriplessCalls.
     */
    public JSONArray fetchTrips(boolean ignoreUploaded) throws JSONException {
        JSONArray trips;
        Cursor cursor = null;

        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String selection = "trip >= 0 AND timestamp != 0" + (isTripActive() ? " AND trip != ?" : "") + (ignoreUploaded ? " AND (uploadDate IS NULL OR uploadDate = 0)" : "");

        String[] selectionArgs = null;
        if(isTripActive())
            selectionArgs = new String[] { Long.toString(getTrip(), 10) };

        // The timezone subqueries look at all of a trip's gps rows. They do not apply the outer
        // timestamp and uploadDate filters.
        cursor
            = db.query(
                true, DATABASE_TABLES[GPS] + " AS a",
                new String[] {
                    "trip",
                       "MIN(timestamp) AS timestampStart",
                    String.format("(SELECT b.timezone FROM %s AS b WHERE b.trip = a.trip ORDER BY b.timestamp ASC LIMIT 1) AS timezoneStart", DATABASE_TABLES[GPS]),
                       "MAX(timestamp) AS timestampEnd",
                    String.format("(SELECT b.timezone FROM %s AS b WHERE b.trip = a.trip ORDER BY b.timestamp DESC LIMIT 1) AS timezoneEnd", DATABASE_TABLES[GPS]),
                       "MAX(notDrivingDate) AS notDrivingDate",
                },
                selection,
                selectionArgs,
                "trip", null,
                "timestampEnd ASC",
                null
            );

        if(cursor == null)
            trips = null;
        else if(cursor.moveToFirst()){
            trips = new JSONArray();

            do {
                // getColumnIndex returns -1 for an absent column; any row without a trip column is
                // skipped.
                int columnIndex = cursor.getColumnIndex("trip");
                if(columnIndex >= 0) {
                    long tripId = cursor.getLong(columnIndex);

                    JSONObject trip = new JSONObject();
                    double timestampStart = -1.0d;
                    double timestampEnd = -1.0d;

                    columnIndex = cursor.getColumnIndex("timestampStart");
                    if(columnIndex >= 0) {
                        timestampStart = cursor.getDouble(columnIndex);
                        trip.put("timestampStart", timestampStart);
                    }

                    columnIndex = cursor.getColumnIndex("timezoneStart");
                    if(columnIndex >= 0)
                        trip.put("timezoneStart", cursor.getString(columnIndex));

                    columnIndex = cursor.getColumnIndex("timestampEnd");
                    if(columnIndex >= 0) {
                        timestampEnd = cursor.getDouble(columnIndex);
                        trip.put("timestampEnd", timestampEnd);
                    }

                    columnIndex = cursor.getColumnIndex("timezoneEnd");
                    if(columnIndex >= 0)
                        trip.put("timezoneEnd", cursor.getString(columnIndex));

                    columnIndex = cursor.getColumnIndex("notDrivingDate");
                    if(columnIndex >= 0) {
                        double notDrivingDate = cursor.getDouble(columnIndex);
                        trip.put("notDrivingDate", notDrivingDate);
                    }

                    // Only trips with positive start and end times pass, so a trip whose times are
                    // unread keeps the -1 defaults and is not linked to calls.
                    if(timestampStart > 0.0d && timestampEnd > 0.0d)
                        assignTriplessCalls(timestampStart, timestampEnd, tripId);

                    trip.put("tripId", tripId);

                    trips.put(trip);
                }

            } while(cursor.moveToNext());

            cursor.close();
        }
        else {
            cursor.close();
            trips = null;
        }

        return trips;
    }

    /**
     * Adds the trip's gps, acceleration, call and message data to an object from fetchTrips. It
     * throws JSONException if the object has no "tripId" or that value cannot be read as a number.
     */
    public void putTripData(JSONObject trip) throws JSONException {
        int tripId = trip.getInt("tripId");

        trip.put("gps", fetchGps(tripId));
        trip.put("acceleration", fetchAcceleration(tripId));
        trip.put("calls", fetchCalls(tripId));
        trip.put("messages", fetchMessages(tripId));
    }

    /**
     * Removes the four data keys that putTripData adds and leaves the trip summary fields. Keys
     * that are absent are ignored.
     */
    public void removeTripData(JSONObject trip) {
        trip.remove("gps");
        trip.remove("acceleration");
        trip.remove("calls");
        trip.remove("messages");
    }

    public void markTripsUploaded(JSONArray tripIds) {
        markTripsUploaded(tripIds, null);
    }

    /**
     * Writes uploadDate as seconds with a fractional part: a Date of 1500 ms becomes 1.5. A null
     * date means now. Entries that are not numbers, or are negative, read as -1 through optLong
     * and are skipped. Each trip is updated in its own statement, not in one transaction.
     */
    public void markTripsUploaded(JSONArray tripIds, Date uploadDate) {
        if(tripIds == null)
            return;

        if(uploadDate == null) {
            uploadDate = new Date();
        }

        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put("uploadDate", uploadDate.getTime() / 1000.0d);

        if(tripIds != null) {
            for(int i = 0; i < tripIds.length(); i++) {
                long tripId = tripIds.optLong(i, -1l);
                if(tripId >= 0l) {
                    db.update(DATABASE_TABLES[GPS], contentValues, "trip = ?", new String[]{Long.toString(tripId, 10)});
                }
            }
        }
    }

    /**
     * Opens trips.db and creates or migrates its tables. Its context comes from ContextManager.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "trips.db";

        /**
         * Raising this number without adding a matching onUpgrade step reaches the fallback, which
         * drops and recreates every table.
         */
        private static final int DATABASE_VERSION = 9;

        /**
         * "if not exists" lets onUpgrade rerun onCreate while some tables still exist; only the
         * missing ones are created.
         */
        private static final String CREATE_TABLE = "create table if not exists %s(%s)";

        /**
         * Entries follow the order of the index constants, and onCreate runs them in that order.
         */
        private static final String[] DATABASE_TABLE_SCHEMA = {
            String.format(
                CREATE_TABLE,
                DATABASE_TABLES[GPS],
                "id integer primary key autoincrement,"
                    + " latitude decimal(11,8),"
                    + " longitude decimal(11,8),"
                    + " altitude decimal(8,2),"
                    + " bearing double,"
                    + " timestamp double,"
                    + " timezone string,"
                    + " speed decimal(5,2),"
                    + " accuracy decimal(5,2),"
                    + " isCalculated boolean,"
                    + " trip integer,"
                    + " numSatellites integer,"
                    + " uploadDate double,"
                    + " notDrivingDate double"
            ),

            String.format(
                CREATE_TABLE,
                DATABASE_TABLES[ACCEL],
                "id integer primary key autoincrement,"
                    + " x double,"
                    + " y double,"
                    + " z double,"

                    + " rotatedX double,"
                    + " rotatedY double,"
                    + " rotatedZ double,"

                    + " gravityX double,"
                    + " gravityY double,"
                    + " gravityZ double,"

                    + " updates integer,"
                    + " timestamp double,"
                    + " timezone string,"
                    + " trip integer,"
                    + " accelGroup integer"
            ),

            String.format(
                CREATE_TABLE,
                DATABASE_TABLES[CALL],
                "id integer primary key autoincrement,"
                    + " who text,"
                    + " timestampStart double,"
                    + " timezoneStart string,"
                    + " timestampEnd double,"
                    + " timezoneEnd string,"
                    + " isIncoming boolean,"
                    + " trip integer"
            ),

            String.format(
                CREATE_TABLE,
                DATABASE_TABLES[MESSAGE],
                "id integer primary key autoincrement,"
                    + " who text,"
                    + " isIncoming boolean,"
                    + " timestamp double,"
                    + " timezone string,"
                    + " trip integer"
            )
        };

        DatabaseHelper(){
            // getContext must already return a usable context; SqliteAdapter's constructor calls
            // ensureContext before this helper is built.
            super(ContextManager.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Creates all tables in one transaction, so a failure leaves none of them half made.
         * SQLiteOpenHelper already runs onCreate inside its own transaction, so this one is nested
         * in it.
         */
        @Override public void onCreate(SQLiteDatabase db) {
            db.beginTransaction();
            for(int i = 0; i < DATABASE_TABLE_SCHEMA.length; i++)
                db.execSQL(DATABASE_TABLE_SCHEMA[i]);
            db.setTransactionSuccessful();
            db.endTransaction();
        }

        /**
         * Each step raises oldVersion by one and falls through to the next, so a database at
         * version 3 runs every step from 3 through 8. Any version the steps do not bring to
         * newVersion ends in the fallback, which drops all tables and loses their data.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            // call and message, once recreated by the version 1 step, already have the version 5 columns
            boolean callAndMessageRecreated = false;

             // Recreates only call and message, with the current schema. gps and accel keep their rows.
             if(oldVersion == 1) {
                db.beginTransaction();
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", DATABASE_TABLES[CALL]));
                db.execSQL(String.format("DROP TABLE IF EXISTS %s", DATABASE_TABLES[MESSAGE]));
                // Recreates only call and message, because "if not exists" skips the gps and accel
                // tables that are still present.
                onCreate(db);
                db.setTransactionSuccessful();
                db.endTransaction();
                callAndMessageRecreated = true;
                // Moving on to 2 lets the following steps update gps and accel as well.
                oldVersion = 2;
            }

            if(oldVersion == 2) {
                db.beginTransaction();
                // Rows already present get NULL for the new column, which addGps also writes when
                // the satellite count is unknown.
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN numSatellites integer", DATABASE_TABLES[GPS]));
                db.setTransactionSuccessful();
                db.endTransaction();
                oldVersion = 3;
            }

            if(oldVersion == 3) {
                db.beginTransaction();
                // Older rows get NULL, which fetchTrips and getFirstOutstandingTripTimestampStart
                // treat as not uploaded.
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN uploadDate double", DATABASE_TABLES[GPS]));
                db.setTransactionSuccessful();
                db.endTransaction();
                oldVersion = 4;
            }

            if(oldVersion == 4) {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN notDrivingDate double", DATABASE_TABLES[GPS]));
                db.setTransactionSuccessful();
                db.endTransaction();
                oldVersion = 5;
            }

             if(oldVersion == 5) {
                db.beginTransaction();
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN timezone string AFTER timestamp", DATABASE_TABLES[GPS]));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN timezone string AFTER timestamp", DATABASE_TABLES[ACCEL]));
                // Tables rebuilt by the version 1 step already have these columns, and adding a
                // column that exists makes SQLite raise an error.
                if (!callAndMessageRecreated) {
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN timezoneStart string AFTER timestampStart", DATABASE_TABLES[CALL]));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN timezoneEnd string AFTER timestampEnd", DATABASE_TABLES[CALL]));
                    db.execSQL(String.format("ALTER TABLE %s ADD COLUMN timezone string AFTER timestamp", DATABASE_TABLES[MESSAGE]));
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                oldVersion = 6;
            }

            if(oldVersion == 6) {
                db.beginTransaction();
                // Older accel rows get NULL in the gravity columns.
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN gravityX double AFTER z", DATABASE_TABLES[ACCEL]));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN gravityY double AFTER gravityX", DATABASE_TABLES[ACCEL]));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN gravityZ double AFTER gravityY", DATABASE_TABLES[ACCEL]));
                db.setTransactionSuccessful();
                db.endTransaction();
                oldVersion = 7;
            }


            if(oldVersion == 7) {
                db.beginTransaction();
                // Older accel rows get NULL in the rotated columns.
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rotatedX double AFTER z", DATABASE_TABLES[ACCEL]));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rotatedY double AFTER rotatedX", DATABASE_TABLES[ACCEL]));
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN rotatedZ double AFTER rotatedY", DATABASE_TABLES[ACCEL]));
                db.setTransactionSuccessful();
                db.endTransaction();
                oldVersion = 8;
            }


            if(oldVersion == 8) {
                db.beginTransaction();
                // Older gps rows get NULL for bearing.
                db.execSQL(String.format("ALTER TABLE %s ADD COLUMN bearing double AFTER altitude", DATABASE_TABLES[GPS]));
                db.setTransactionSuccessful();
                db.endTransaction();
                oldVersion = 9;
            }


            // Reached only when the steps did not end at newVersion. Every listed table is dropped
            // and onCreate builds the current schema empty.
            if(oldVersion != newVersion) {
                db.beginTransaction();
                for(int i = 0; i < DATABASE_TABLES.length; i++)
                    db.execSQL(String.format("DROP TABLE IF EXISTS %s", DATABASE_TABLES[i]));
                db.setTransactionSuccessful();
                db.endTransaction();
                onCreate(db);
            }
        }
    }
}
