/*
 * Models one earthquake record and moves it to and from a content provider with two tables,
 * reached through TerremotiProvider.TERREMOTI_URI (events) and STORICO_URI (history). Static
 * helpers insert, update, look up, load, count and delete rows. They also store each row's
 * distance in kilometres from a device location, which defaults to the cached
 * Terremoti.lastLocation. Distance passes run in writeDistances and share the static flags
 * updating and cancelled. updateDistancesInBackground clears cancelled and runs updateDistances on
 * a new thread, which may first fill the cached location from LocationApi. Instances are built
 * either from text, which is parsed and also fills the formatted date and time strings, or from
 * typed values read off a cursor.
 */
package app.quake;

import util.DateFormats;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.synerex.terremotiitalia.Terremoti;
import com.synerex.terremotiitalia.database.TerremotiProvider;

import java.util.Calendar;
import java.util.Date;

import location.LocationApi;

public class QuakeEvent {
    // Set to stop a running distance update.
    public static volatile boolean cancelled = false;

    // True while a distance update is running.
    public static boolean updating = false;
    /**
     * Filled only by the text constructor, from DateFormats.DATE_FORMAT; the typed constructor
     * leaves it null.
     */
    public String dateString;
    public Date dateTime;
    public float depth;
    public String district;
    public long eventId;
    /**
     * Kept only by the text constructor as the raw text that magnitude was parsed from; otherwise
     * null.
     */
    public String magnitudeText;
    /**
     * Stored in and read from the "pop20km" column.
     */
    public int nearbyPopulation;
    public String subtitle;
    public String timeString;
    /**
     * Never written to the database; loadById always sets it to 0.
     */
    public int version;
    public float latitude;
    public float longitude;
    public float magnitude;
    public String country;
    public String province;
    public String town;
    /**
     * The provider's _id, which loadById reads from column 0 and passes to the constructor.
     */
    public int rowId;

    /**
     * Overwrites the stored columns of every row under uri whose EventId matches and returns the
     * provider's count of changed rows. Distance is written only when location is non-null;
     * otherwise the stored distance is left as it was.
     */
    public static int updateEventAt(Context context, QuakeEvent quakeEvent, Uri uri, Location location) {
        String selection = "EventId = " + quakeEvent.eventId;
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("EventId", quakeEvent.eventId);
        // dateTime must be non-null here; it is stored as epoch milliseconds, which
        // deleteOlderThan compares against.
        contentValues.put("date_time", quakeEvent.dateTime.getTime());
        contentValues.put("latitude", quakeEvent.latitude);
        contentValues.put("longitude", quakeEvent.longitude);
        // Depth goes to the column named "deep".
        contentValues.put("deep", quakeEvent.depth);
        contentValues.put("magnitude", quakeEvent.magnitude);
        contentValues.put("sismic_district", quakeEvent.district);
        contentValues.put("country", quakeEvent.country);
        contentValues.put("province", quakeEvent.province);
        contentValues.put("town", quakeEvent.town);
        contentValues.put("pop20km", quakeEvent.nearbyPopulation);
        if (location != null) {
            try {
                Location eventLocation = new Location("");
                eventLocation.setLatitude(quakeEvent.latitude);
                eventLocation.setLongitude(quakeEvent.longitude);
                // distanceTo returns metres, so 12,345 m is stored as 12.345. An exception here
                // drops only the distance value, and the rest of the update still goes ahead.
                contentValues.put("distance", eventLocation.distanceTo(location) / 1000.0f);
            } catch (Exception e) {
            }
        }
        return contentResolver.update(uri, contentValues, selection, null);
    }

    /**
     * Uses the cached Terremoti.lastLocation if it is set. Otherwise, if the app instance and its
     * apiClient exist and a location permission is granted, it asks LocationApi.provider for the
     * last location and caches it. The result may still be null, and writeDistances does nothing
     * in that case.
     */
    public static void updateDistances(Context context, boolean reset) {
        if (Terremoti.lastLocation == null) {
            Terremoti terremoti = Terremoti.instance;
            if (terremoti != null && terremoti.apiClient != null) {
                // Returns only if both fine and coarse are denied.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                Terremoti.lastLocation = LocationApi.provider.getLastLocation(Terremoti.instance.apiClient);
            }
        }
        writeDistances(context, reset, Terremoti.lastLocation);
    }

    /**
     * Resetting cancelled first stops a stop request from an earlier run from ending this run at
     * once. The database pass then runs off the caller's thread.
     */
    public static void updateDistancesInBackground(final Context context, final boolean reset) {
        cancelled = false;
        new Thread(new Runnable() {
            @Override
            public void run() {
                QuakeEvent.updateDistances(context, reset);
            }
        }).start();
    }

    /**
     * Does nothing when location is null or when another pass has set updating. Otherwise it
     * optionally clears every distance, then recomputes the kilometre distance for each events row
     * and then each history row whose distance is null or below 0.1, writing it back by _id.
     * cancelled is checked before the first row and after each row.
     */
    public static void writeDistances(Context context, boolean reset, Location location) {
        if (location != null && !updating) {
            updating = true;
            try {
                if (reset) {
                    // Clearing first makes every row match the null filter below, so a reset
                    // recomputes all distances.
                    clearDistances(context);
                }
                ContentResolver contentResolver = context.getContentResolver();
                // Rows closer than 0.1 km are picked again on every pass, as are rows that never
                // got a distance.
                Cursor query = contentResolver.query(TerremotiProvider.TERREMOTI_URI, null, "distance IS NULL OR distance < 0.1", null, null);
                if (query != null) {
                    Location eventLocation = new Location("");
                    if (query.moveToFirst() && !cancelled) {
                        while (true) {
                            // Columns are read by position, so this depends on the provider's
                            // order: _id at 0, latitude at 3, longitude at 4.
                            eventLocation.setLatitude(query.getFloat(3));
                            eventLocation.setLongitude(query.getFloat(4));
                            float distanceTo = eventLocation.distanceTo(location) / 1000.0f;
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("distance", distanceTo);
                            // A failed row update is only logged, and the loop moves on to the
                            // next row.
                            if (contentResolver.update(TerremotiProvider.TERREMOTI_URI, contentValues, "_id=" + query.getInt(0), null) < 1) {
                                Log.d("quakelog", "failed to write database [distance]");
                            }
                            if (!query.moveToNext() || cancelled) {
                                break;
                            }
                        }
                    }
                    query.close();
                }
                // A cancel during the events pass also skips the whole history pass.
                if (!cancelled) {
                    Cursor query2 = contentResolver.query(TerremotiProvider.STORICO_URI, null, "distance IS NULL OR distance < 0.1", null, null);
                    if (query2 != null) {
                        Location historyLocation = new Location("");
                        if (query2.moveToFirst() && !cancelled) {
                            while (true) {
                                historyLocation.setLatitude(query2.getFloat(3));
                                historyLocation.setLongitude(query2.getFloat(4));
                                float distanceTo2 = historyLocation.distanceTo(location) / 1000.0f;
                                ContentValues contentValues2 = new ContentValues();
                                contentValues2.put("distance", distanceTo2);
                                if (contentResolver.update(TerremotiProvider.STORICO_URI, contentValues2, "_id=" + query2.getInt(0), null) < 1) {
                                    Log.d("quakelog", "failed to write database [distance]");
                                }
                                if (!query2.moveToNext() || cancelled) {
                                    break;
                                }
                            }
                        }
                        query2.close();
                    }
                }
            } finally {
                // Cleared even if a query or update throws, so a failure does not block later
                // passes.
                updating = false;
            }
        }
    }

    /**
     * Sets distance to null in every row of both tables and returns the changed counts as {events,
     * history}, e.g. {40, 1200}.
     */
    public static int[] clearDistances(Context context) {
        int[] counts = {0, 0};
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.putNull("distance");
        counts[0] = contentResolver.update(TerremotiProvider.TERREMOTI_URI, contentValues, null, null);
        counts[1] = contentResolver.update(TerremotiProvider.STORICO_URI, contentValues, null, null);
        return counts;
    }

    /**
     * Deletes every row of the events table; history rows are kept.
     */
    public static void clearEvents(Context context) {
        context.getContentResolver().delete(TerremotiProvider.TERREMOTI_URI, null, null);
    }

    /**
     * Terremoti.instance must be non-null here, or the flag update throws after both deletes have
     * run.
     */
    public static void clearAll(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.delete(TerremotiProvider.TERREMOTI_URI, null, null);
        contentResolver.delete(TerremotiProvider.STORICO_URI, null, null);
        Terremoti.instance.historyEmpty = true;
    }

    public static void deleteOlderThan(Context context) {
        Calendar cutoff = Calendar.getInstance();
        // The cutoff is now minus 31 days. Only rows under TERREMOTI_URI are pruned.
        cutoff.add(Calendar.DATE, -31);
        // date_time holds epoch milliseconds, so an event stored 32 days ago falls below the
        // cutoff and is removed.
        context.getContentResolver().delete(TerremotiProvider.TERREMOTI_URI, "date_time<" + cutoff.getTimeInMillis(), null);
    }

    public static void clearSubEvents(Context context) {
        context.getContentResolver().delete(TerremotiProvider.STORICO_URI, null, null);
    }

    /**
     * Counts by querying every row under uri and reading the cursor's size.
     */
    public static int countRows(Context context, Uri uri) {
        Cursor query = context.getContentResolver().query(uri, null, null, null, null);
        int count = query.getCount();
        query.close();
        return count;
    }

    /**
     * True when at least one row under uri has this eventId; duplicate rows still give true.
     */
    public static boolean exists(Context context, QuakeEvent quakeEvent, Uri uri) {
        Cursor query = context.getContentResolver().query(uri, null, "EventId = " + quakeEvent.eventId, null, null);
        boolean found = query.getCount() != 0;
        query.close();
        return found;
    }

    /**
     * Loads the row with the given _id through the typed constructor, with subtitle "" and version
     * 0, or returns null if no row matches. Positions read: 1 EventId, 2 date_time millis, 3 and 4
     * coordinates, 5 and 6 the next two floats, 7 district, 8 to 10 place, 12 population, and 0
     * _id. Column 11 is not read.
     */
    public static QuakeEvent loadById(Context context, Uri uri, long id) {
        Cursor query = context.getContentResolver().query(uri, null, "_id = " + id, null, null);
        if (query.getCount() > 0 && query.moveToFirst()) {
            QuakeEvent quakeEvent = new QuakeEvent(query.getLong(1), new Date(query.getLong(2)), query.getFloat(3), query.getFloat(4), query.getFloat(5), query.getFloat(6), query.getString(7), "", 0, query.getString(8), query.getString(9), query.getString(10), query.getInt(12), query.getInt(0));
            query.close();
            return quakeEvent;
        }
        query.close();
        return null;
    }

    /**
     * Passes the cached location, which may be null; in that case the inserted row gets no
     * distance.
     */
    public static Uri saveEvent(Context context, QuakeEvent quakeEvent, Uri uri) {
        return saveIfMissing(context, quakeEvent, uri, Terremoti.lastLocation);
    }

    /**
     * Inserts when no row under uri has this eventId and returns the new row's URI. If a row
     * exists it returns null, and the row is refreshed only when uri is the very TERREMOTI_URI
     * object, because == compares references. So existing history rows are never changed here.
     */
    public static Uri saveIfMissing(Context context, QuakeEvent quakeEvent, Uri uri, Location location) {
        Cursor query = context.getContentResolver().query(uri, null, "EventId = " + quakeEvent.eventId, null, null);
        Uri result;
        if (query.getCount() == 0) {
            result = insertEvent(context, quakeEvent, uri, location);
        } else {
            if (uri == TerremotiProvider.TERREMOTI_URI) {
                updateEventAt(context, quakeEvent, uri, location);
            }
            result = null;
        }
        query.close();
        return result;
    }

    /**
     * Writes the same columns as updateEventAt and adds distance only when location is non-null
     * and the computation succeeds. It returns the provider's insert result.
     */
    public static Uri insertEvent(Context context, QuakeEvent quakeEvent, Uri uri, Location location) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put("EventId", quakeEvent.eventId);
        contentValues.put("date_time", quakeEvent.dateTime.getTime());
        contentValues.put("latitude", quakeEvent.latitude);
        contentValues.put("longitude", quakeEvent.longitude);
        contentValues.put("deep", quakeEvent.depth);
        contentValues.put("magnitude", quakeEvent.magnitude);
        contentValues.put("sismic_district", quakeEvent.district);
        contentValues.put("country", quakeEvent.country);
        contentValues.put("province", quakeEvent.province);
        contentValues.put("town", quakeEvent.town);
        if (location != null) {
            try {
                Location eventLocation = new Location("");
                eventLocation.setLatitude(quakeEvent.latitude);
                eventLocation.setLongitude(quakeEvent.longitude);
                contentValues.put("distance", eventLocation.distanceTo(location) / 1000.0f);
            } catch (Exception e) {
            }
        }
        contentValues.put("pop20km", quakeEvent.nearbyPopulation);
        return contentResolver.insert(uri, contentValues);
    }

    /**
     * Uses the cached Terremoti.lastLocation, so distance is kept unchanged when nothing is
     * cached.
     */
    public static int updateEvent(Context context, QuakeEvent quakeEvent, Uri uri) {
        return updateEventAt(context, quakeEvent, uri, Terremoti.lastLocation);
    }

    /**
     * Parses the numeric fields from text; text that does not parse as a number makes the
     * constructor throw. date must be non-null because it is formatted during construction.
     */
    public QuakeEvent(String eventIdText, Date date, String latitudeText, String longitudeText, String depthText, String magnitudeText, String district, String subtitle, int version, String country, String province, String town, int nearbyPopulation, int rowId) {
        populate(eventIdText, date, latitudeText, longitudeText, depthText, magnitudeText, district, subtitle, version, country, province, town, nearbyPopulation, rowId);
    }

    /**
     * Stores the values as given and leaves magnitudeText, dateString and timeString null.
     */
    public QuakeEvent(long eventId, Date dateTime, float latitude, float longitude, float depth, float magnitude, String district, String subtitle, int version, String country, String province, String town, int nearbyPopulation, int rowId) {
        this.eventId = eventId;
        this.dateTime = dateTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.depth = depth;
        this.magnitude = magnitude;
        this.district = district;
        this.subtitle = subtitle;
        this.version = version;
        this.country = country;
        this.province = province;
        this.town = town;
        this.nearbyPopulation = nearbyPopulation;
        this.rowId = rowId;
    }

    private void populate(String eventIdText, Date date, String latitudeText, String longitudeText, String depthText, String magnitudeText, String district, String subtitle, int version, String country, String province, String town, int nearbyPopulation, int rowId) {
        // For example, "1234" becomes 1234L and "42.5" becomes 42.5f in the lines below.
        this.eventId = Long.valueOf(eventIdText).longValue();
        this.dateTime = date;
        this.latitude = Float.valueOf(latitudeText).floatValue();
        this.longitude = Float.valueOf(longitudeText).floatValue();
        this.depth = Float.valueOf(depthText).floatValue();
        this.magnitude = Float.valueOf(magnitudeText).floatValue();
        this.district = district;
        this.subtitle = subtitle;
        this.version = version;
        this.magnitudeText = magnitudeText;
        // Computed once here, so later changes to dateTime are not reflected in dateString or
        // timeString.
        this.dateString = DateFormats.DATE_FORMAT.format(this.dateTime);
        this.timeString = DateFormats.TIME_FORMAT.format(this.dateTime);
        this.nearbyPopulation = nearbyPopulation;
        this.rowId = rowId;
        setPlace(country, province, town);
    }

    public void setPlace(String country, String province, String town) {
        this.country = country;
        this.province = province;
        this.town = town;
    }

    @Override
    public String toString() {
        // dateTime must be non-null; a null district prints as "null".
        return String.valueOf(this.eventId) + " " + this.dateTime.toString() + " " + String.valueOf(this.latitude) + " " + String.valueOf(this.longitude) + " " + String.valueOf(this.depth) + " " + String.valueOf(this.magnitude) + " " + this.district;
    }
}
