/*
 * Reads and writes saved target locations in the "location" table through one writable database
 * opened in the constructor. saveLocation inserts or updates depending on the entity's database
 * ID. Every read goes through getAvailableSourceLocations, which maps cursor columns by position
 * into TargetLocation objects. getAvailableTargetLocations puts fixed built-in targets ahead of
 * the stored rows. close releases the helper and its database.
 */
package com.torrelix.compass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.location.places.Place;
import com.torrelix.compass.entity.TargetLocation;

import java.util.ArrayList;
import java.util.List;

public class LocationFactory {

    private DatabaseManager dbManager;
    private SQLiteDatabase database;
    private Context appContext;

    public LocationFactory(Context context) {
        appContext = context;
        open();
    }

    /**
     * Runs from the constructor. getWritableDatabase creates or upgrades the schema through
     * DatabaseManager on first use.
     */
    public void open() {
        dbManager = new DatabaseManager(appContext);
        database = dbManager.getWritableDatabase();

    }

    public void close() {
        dbManager.close();
    }

   /**
    * An ID of 0 means "not stored yet". Example: ID 0 inserts a row and returns its new _id, say
    * 7. ID 7 updates row _id=7 and returns 7 whether or not a row changed.
    */
   public long saveLocation(TargetLocation targetLocation) {

       long insertedRowID = targetLocation.getDatabaseID();
        ContentValues values = new ContentValues();
        values.put("name", targetLocation.getLocationName());
        values.put("latitude", targetLocation.getLatitude());
        values.put("longitude", targetLocation.getLongitude());
        values.put("altitude", targetLocation.getAltitude());
        values.put("datetime", targetLocation.getTime());
        values.put("type", targetLocation.getLocationType());
        values.put("description", targetLocation.getDescription());

        if ( insertedRowID == 0 )
            insertedRowID = database.insert("location", null, values);
        else
            database.update("location", values, "_id=" + targetLocation.getDatabaseID(), null);


       return insertedRowID;
    }

    /**
     * Returns 0 for a null place, the same value saveLocation treats as "not stored".
     */
    public long addLocation(Place place){
        if (place != null) {
            return saveLocation(new TargetLocation(place));
        }
        return 0;
    }

   /**
    * True only when at least one row was removed.
    */
   public boolean deleteLocation(long id) {
        return database.delete("location", "_id=" + id, null) > 0;
    }

    /**
     * Names that TargetLocation reports as system locations come back without a query. Otherwise
     * the result is the first row with that exact name, or null when none match.
     */
    public TargetLocation getLocationByName(String name){
        TargetLocation tl = new TargetLocation(name);
        if (tl.isSystemLocation() ) return tl;
        // Double any quote in the name so it stays inside the quoted literal
        String escapedName = name == null ? null : name.replace("\"", "\"\"");
        List<TargetLocation> matches = getAvailableSourceLocations( "name = \""+escapedName+"\"");
        if (matches.size() > 0 ) return matches.get(0);
        return null;
    }

    /**
     * Filter is a raw WHERE clause without the keyword; null returns every row. The getters below
     * read by index in the order of the column array, so reordering that array means changing each
     * index.
     */
    public List<TargetLocation> getAvailableSourceLocations( String Filter){
        List<TargetLocation> Locations = new ArrayList<TargetLocation>();
        Cursor dbCursor = database.query("location",
                new String[] { "_id", "name", "latitude", "longitude",
                        "altitude", "datetime", "type", "description" },  Filter
                , null, null, null, null);
        int count = dbCursor.getCount();
        dbCursor.moveToFirst();
        TargetLocation tl;
        // The loop runs on the row count. On an empty result the count is 0 and no column is read.
        for (int i = 0; i < count; i++) {
            tl = new TargetLocation(dbCursor.getString(1));
            tl.setDatabaseID(dbCursor.getInt(0));
            tl.setLatitude(dbCursor.getDouble(2));
            tl.setLongitude(dbCursor.getDouble(3));
            tl.setAltitude(dbCursor.getDouble(4));
            tl.setTime(dbCursor.getLong(5));
            tl.setLocationType(dbCursor.getString(6));
            tl.setDescription(dbCursor.getString(7));
            Locations.add(tl);
            dbCursor.moveToNext();
        }
        dbCursor.close();
        return Locations;
    }


    /**
     * Four fixed entries come first, in this order; only "Add New" is built with the second
     * argument true. Stored rows follow in query order.
     */
    public List<TargetLocation> getAvailableTargetLocations() {
        List<TargetLocation> Locations = new ArrayList<TargetLocation>();
            Locations.add(new TargetLocation("Add New", true));
            Locations.add(new TargetLocation("North"));
            Locations.add(new TargetLocation("Magnetic North"));
            Locations.add(new TargetLocation("Qibla"));
            Locations.addAll(getAvailableSourceLocations(null));
        return Locations;
    }
}
