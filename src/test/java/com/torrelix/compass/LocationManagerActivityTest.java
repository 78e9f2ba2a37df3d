/*
 * Covers the place manager screen through Robolectric. Opened from the compass drawer, it lists
 * stored places with date and type icon, edits them, deletes after confirmation, and opens the add
 * dialog and the map. It also exports to and imports from a CSV file at the path held in
 * Preferences. savedPlaces reads the store directly, so each step is checked against what
 * LocationFactory holds and not only against the list on screen.
 */
package com.torrelix.compass;

import static com.torrelix.compass.CompassTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torrelix.compass.activity.CompassActivity;
import com.torrelix.compass.activity.LocationManagerActivity;
import com.torrelix.compass.activity.LocationsMapActivity;
import com.torrelix.compass.entity.Preferences;
import com.torrelix.compass.entity.TargetLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerActivityTest {

    private static List<TargetLocation> savedPlaces() {
        LocationFactory factory = new LocationFactory(context());
        try {
            // With null, the tests get every stored place back. They rely on its order, e.g. index
            // 0 is the first saved row.
            return factory.getAvailableSourceLocations(null);
        } finally {
            factory.close();
        }
    }

    @Test
    public void manageInTheDrawerListsEditsDeletesAddsAndOpensTheMap() {
        save("Home", 48.0, 2.0, "Home", 1700000000000L);
        CompassActivity compass = startCompass().get();
        // Drawer position 0 starts the manager for a result with request code 120.
        shadowOf((ListView) compass.findViewById(R.id.list_slidermenu)).performItemClick(0);
        ShadowActivity.IntentForResult started = shadowOf(compass).getNextStartedActivityForResult();
        assertEquals(120, started.requestCode);
        // The manager is built from the intent that the compass started, so it sees the same
        // extras it would get at run time.
        LocationManagerActivity manager = Robolectric.buildActivity(LocationManagerActivity.class, started.intent).setup().get();

        ListAdapter adapter = manager.getListView().getAdapter();
        View row = adapter.getView(0, null, manager.getListView());
        assertEquals("Home", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // The row date uses the pattern "MMM dd,yyyy  hh:mm a" in the default locale and time
        // zone, so the expected text is formatted the same way rather than written out.
        assertEquals(new SimpleDateFormat("MMM dd,yyyy  hh:mm a").format(new Date(1700000000000L)),
                ((TextView) row.findViewById(R.id.entry_date)).getText().toString());
        // The type "Home" is shown with the ic_dir_home drawable.
        assertEquals(R.drawable.ic_dir_home,
                shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        row.findViewById(R.id.edit_loc).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        assertEquals("Edit Location", shadowOf(edit).getTitle().toString());
        ((EditText) edit.findViewById(R.id.txtLocationName)).setText("Cottage");
        edit.findViewById(R.id.btnNewLocationSave).performClick();
        // Renaming updates the stored row instead of adding one: one place remains, now named
        // Cottage.
        assertEquals("Cottage", savedPlaces().get(0).getLocationName());
        assertEquals(1, savedPlaces().size());
        // The adapter's item carries the new name without the screen being rebuilt.
        assertEquals("Cottage", ((TargetLocation) adapter.getItem(0)).getLocationName());

        adapter.getView(0, null, manager.getListView()).findViewById(R.id.delete_loc).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Confirm Deletion", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the confirm click run before the store and the list are checked.
        idle();
        assertTrue(savedPlaces().isEmpty());
        assertEquals(0, adapter.getCount());

        shadowOf(manager).clickMenuItem(R.id.mnuAddLocation);
        assertEquals("Add New Location", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        shadowOf(manager).clickMenuItem(R.id.mnuMap);
        started = shadowOf(manager).getNextStartedActivityForResult();
        // The map entry starts LocationsMapActivity for a result.
        assertEquals(LocationsMapActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void exportWritesTheCsvFileAndImportReadsItBack() throws Exception {
        save("Home", 48.0, 2.0, "Home", 1000L);
        LocationManagerActivity manager = Robolectric.buildActivity(LocationManagerActivity.class).setup().get();
        // Export and import use this one path, taken from Preferences.
        File file = new File(Preferences.getInstance(manager).importFilePath);

        shadowOf(manager).clickMenuItem(R.id.mnuExport);
        assertEquals("Locations export to following file:\n" + file.getPath(), ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Export writes a header row first and quotes every field; the columns are name, latitude,
        // longitude, altitude, time, type and description.
        assertEquals("\"Name\",\"Latitude\",\"Longitude\",\"Altitude\",\"Time\",\"Type\",\"Description\"", lines.get(0));
        // Doubles are written in Java's default form, e.g. 48.0 and 0.0, and the time as raw
        // milliseconds.
        assertEquals("\"Home\",\"48.0\",\"2.0\",\"0.0\",\"1000\",\"Home\",\"Home place\"", lines.get(1));

        try (FileWriter writer = new FileWriter(file)) {
            // Import reads unquoted rows in order. Home already exists and gets new values, Cafe
            // is new, and Qibla is read. The latitude "north" is not a number, and Late comes
            // after that bad row.
            writer.write(lines.get(0) + "\nHome,49.5,2.0,0,1000,Work,moved\nCafe,48.2,2.2,0,2000,Other,corner\n"
                    + "Qibla,0,0,0,0,Other,elsewhere\nBad,north,2,0,0,Other,x\nLate,1,1,0,0,Other,y\n");
        }
        shadowOf(manager).clickMenuItem(R.id.mnuImport);
        // The parse error stops the import and shows the exception's message, so Late is never
        // read.
        assertEquals("Import failed with error:\nFor input string: \"north\"", ShadowToast.getTextOfLatestToast());
        assertEquals(2, savedPlaces().size()); // rows before the bad one stay, the fixed Qibla is not stored
        // Home now has the imported latitude 49.5: an import row with an existing name updates
        // that place.
        assertEquals(49.5, savedPlaces().get(0).getLatitude(), 1e-9);
        assertEquals(2, manager.getListView().getAdapter().getCount());

        try (FileWriter writer = new FileWriter(file)) {
            writer.write(lines.get(0) + "\nCafe,48.3,2.2,0,2000,Other,corner\nQibla,0,0,0,0,Other,elsewhere\n");
        }
        shadowOf(manager).clickMenuItem(R.id.mnuImport);
        // The count covers both rows of the file, Cafe and Qibla.
        assertEquals("2 location(s) imported/updated successfully.", ShadowToast.getTextOfLatestToast());
        // Index 1 is Cafe, and its latitude changed from 48.2 to 48.3.
        assertEquals(48.3, savedPlaces().get(1).getLatitude(), 1e-9);

        assertTrue(file.delete());
        shadowOf(manager).clickMenuItem(R.id.mnuImport);
        // With the file deleted, import reports the missing path with a toast instead of throwing.
        assertEquals("Locations file not found under following path:\n" + file.getPath(), ShadowToast.getTextOfLatestToast());
    }
}
