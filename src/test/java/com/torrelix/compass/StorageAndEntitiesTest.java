/*
 * Checks the location storage and both location entities under Robolectric. The first two tests
 * drive LocationFactory and DatabaseManager on the test context's real compassData file: a
 * version-1 file written by hand must keep its rows, an upgrade from version 0 must empty the
 * location table, and an unknown version must throw. The last two build TargetLocation and
 * UserLocation directly. They check the fixed entries, the icons a place type gives, and which
 * position a UserLocation reports.
 */
package com.torrelix.compass;

import static com.torrelix.compass.CompassTestSupport.*;
import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.entity.UserLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StorageAndEntitiesTest {

    @Test
    public void storageCreatesTheTableAndUpgradesFromVersionsZeroAndOne() {
        File path = context().getDatabasePath("compassData");
        // The databases folder may not exist before any helper has opened a database, and SQLite
        // cannot create a file in a missing folder.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        old.execSQL("create table location (_id integer primary key autoincrement, name text not null, "
                + "latitude DOUBLE not null, longitude DOUBLE not null, altitude DOUBLE, datetime INTEGER)");
        old.execSQL("insert into location (name, latitude, longitude, altitude, datetime) values ('Old', 1.5, 2.5, 0, 10)");
        // A user_version of 1 makes the factory open this file as an old schema, and the Old row
        // must still come through with its coordinates.
        old.setVersion(1);
        old.close();

        LocationFactory factory = new LocationFactory(context());
        TargetLocation kept = factory.getLocationByName("Old");
        assertEquals(1.5, kept.getLatitude(), 1e-9);
        kept.setLocationType("Work");
        kept.setDescription("kept");
        // An entity that already has an id must save under that same id, so its row is updated
        // rather than a copy added.
        assertEquals(kept.getDatabaseID(), factory.saveLocation(kept));
        assertEquals("kept", factory.getLocationByName("Old").getDescription());
        factory.close();

        DatabaseManager manager = new DatabaseManager(context());
        SQLiteDatabase db = manager.getWritableDatabase();
        // An upgrade called by hand from version 0 must rebuild the table empty, dropping the Old
        // row; from the unknown version 7 it must throw.
        manager.onUpgrade(db, 0, 2);
        assertEquals(0, db.query("location", null, null, null, null, null, null).getCount());
        try {
            manager.onUpgrade(db, 7, 2);
            fail();
        } catch (IllegalStateException expected) {
        }
        manager.close();
    }

    @Test
    public void factoryFindsSavesAndDeletesByNameAndId() {
        LocationFactory factory = new LocationFactory(context());
        TargetLocation cafe = new TargetLocation("Joe's \"Best\" Cafe");
        long id = factory.saveLocation(cafe);
        assertTrue(id > 0);
        assertEquals(id, factory.getLocationByName("Joe's \"Best\" Cafe").getDatabaseID());
        assertNull(factory.getLocationByName("Nowhere"));
        // Qibla comes back with id 0 although it was never saved, so the fixed entries do not come
        // from stored rows.
        assertEquals(0, factory.getLocationByName("Qibla").getDatabaseID());
        assertTrue(factory.deleteLocation(id));
        assertFalse(factory.deleteLocation(id));
        factory.close();
    }

    @Test
    public void targetLocationsKnowTheFixedEntriesAndTheirIcons() {
        assertFalse(new TargetLocation("North").isPhysicalLocation());
        assertFalse(new TargetLocation("Magnetic North").isPhysicalLocation());
        assertFalse(new TargetLocation("Manage", true).isPhysicalLocation());
        TargetLocation qibla = new TargetLocation("Qibla");
        assertTrue(qibla.isSystemLocation() && qibla.isPhysicalLocation());
        assertEquals(21.4225, qibla.getLatitude(), 1e-9);
        assertEquals(39.8262, qibla.getLongitude(), 1e-9);

        TargetLocation place = new TargetLocation("Office");
        assertTrue(place.isPhysicalLocation() && !place.isSystemLocation());
        assertEquals(R.drawable.ic_dir_default, place.getIconResource());
        assertEquals(0, place.getMapIconResource());
        place.setLocationType("Work");
        assertEquals(R.drawable.ic_dir_work, place.getIconResource());
        assertEquals(R.drawable.ic_map_work, place.getMapIconResource());
    }

    @Test
    public void userLocationHoldsTheNewestFixButShowsASavedPlaceWhileItIsTheSource() {
        UserLocation user = new UserLocation();
        assertFalse(user.UpdateLocation(null));
        Location first = fix("gps", 48.0, 2.0);
        assertTrue(user.UpdateLocation(first));
        // The same coordinates from another provider do not count as a new position.
        assertFalse(user.UpdateLocation(fix("network", 48.0, 2.0)));
        Location moved = fix("gps", 48.1, 2.0);
        assertTrue(user.UpdateLocation(moved));

        TargetLocation home = new TargetLocation("Home");
        user.setLocation(home);
        assertTrue(user.isUserDefined());
        Location kyoto = fix("gps", 34.9949, 135.785);
        // While a saved place is the source, a new fix returns false and is not shown.
        assertFalse(user.UpdateLocation(kyoto));
        assertSame(home, user.getLocation());

        user.setLocation(null);
        assertFalse(user.isUserDefined());
        // Clearing the place shows the last fix, so fixes were still kept in the meantime.
        assertSame(kyoto, user.getLocation());
        assertTrue(user.GetGeomagneticField().getFieldStrength() > 20000);
    }
}
