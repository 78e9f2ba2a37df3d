/*
 * Drives the compass screen's add-location flows through Robolectric. The drawer's second entry
 * opens a place picker when the package manager can resolve one, and the manual "Add New Location"
 * dialog otherwise; the menu's add item opens the dialog pre-filled from the last fix. Each test
 * checks what the flow stored through LocationFactory. It also checks whether the new place became
 * the source (it lies at the fix) or the target (its name becomes the screen title).
 */
package com.torrelix.compass;

import static com.torrelix.compass.CompassTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.torrelix.compass.activity.CompassActivity;
import com.torrelix.compass.entity.Preferences;
import com.torrelix.compass.entity.TargetLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationDialogsTest {

    /**
     * Looks the field up by id on each call, so a test can reach the fields of whichever dialog is
     * the latest.
     */
    private static EditText field(Dialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    @Test
    public void addNewInTheDrawerSavesThePlacePickedInThePlacePicker() {
        // An activity with an intent filter for the picker's action and the default category makes
        // that intent resolvable. The drawer item can then start the picker for a result instead
        // of falling back to the dialog.
        ComponentName picker = new ComponentName("com.google.android.gms", "PlacePickerActivity");
        IntentFilter filter = new IntentFilter(PlacePicker.ACTION_PICK_PLACE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(picker, filter);
        CompassActivity activity = startCompass().get();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);

        // In these tests, position 1 of the drawer list is the add-new entry.
        shadowOf(drawer).performItemClick(1);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CompassActivity.PLACE_PICKER_REQUEST, started.requestCode);
        // The result carries the picked place as extras under these keys; after it arrives, the
        // test checks that the app stored them as a new place.
        Intent picked = new Intent().putExtra("id", "eiffel").putExtra("name", "Eiffel Tower")
                .putExtra("address", "Champ de Mars, Paris").putExtra("latitude", 48.8584).putExtra("longitude", 2.2945);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, picked);

        assertEquals("New location added.", ShadowToast.getTextOfLatestToast());
        TargetLocation place = saved("Eiffel Tower");
        assertEquals(48.8584, place.getLatitude(), 1e-9);
        assertEquals("Champ de Mars, Paris", place.getDescription());
        // A place that comes from the picker is stored with type "Home" and with the address as
        // its description.
        assertEquals("Home", place.getLocationType());
        // The new place is appended to the drawer: it is the adapter's last item.
        assertEquals("Eiffel Tower", ((TargetLocation) drawer.getAdapter().getItem(drawer.getAdapter().getCount() - 1)).getLocationName());
    }

    @Test
    public void addNewInTheOpenDrawerOpensTheManualDialogWhenThePickerCannotStartAndTargetsThePlace() {
        CompassActivity activity = startCompass().get();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
        shadowOf(drawer).performItemClick(1);

        // Nothing was started; the manual dialog is used instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Add New Location", shadowOf(dialog).getTitle().toString());
        field(dialog, R.id.txtLocationName).setText("Skytree");
        field(dialog, R.id.txtLocationLatitude).setText("35.7101");
        field(dialog, R.id.txtLocationLongitude).setText("139.8107");
        dialog.findViewById(R.id.btnNewLocationSave).performClick();
        // The saved place becomes the target, so its name is shown as the activity title.
        assertEquals("Skytree", activity.getTitle().toString());
    }

    @Test
    public void addDialogIsPrefilledFromTheFixRequiresNameAndCoordinatesAndSaves() {
        CompassActivity activity = startCompass().get();
        Location fix = fix(LocationManager.GPS_PROVIDER, 48.5, 2.25);
        // The altitude is set so that the dialog's altitude field can be checked against it.
        fix.setAltitude(35);
        deliver(fix);

        shadowOf(activity).clickMenuItem(R.id.mnuAddLocation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Pre-filled values are written with six decimals, e.g. 48.5 shows as "48.500000" and 35
        // as "35.000000".
        assertEquals("48.500000", field(dialog, R.id.txtLocationLatitude).getText().toString());
        assertEquals("2.250000", field(dialog, R.id.txtLocationLongitude).getText().toString());
        assertEquals("35.000000", field(dialog, R.id.txtLocationAltitude).getText().toString());

        field(dialog, R.id.txtLocationLatitude).setText("");
        // One click flags both the empty name and the empty latitude, and the dialog stays open.
        dialog.findViewById(R.id.btnNewLocationSave).performClick();
        assertEquals("Please enter location name.", field(dialog, R.id.txtLocationName).getError().toString());
        assertEquals("Latitude is required.", field(dialog, R.id.txtLocationLatitude).getError().toString());
        assertTrue(dialog.isShowing());

        field(dialog, R.id.txtLocationName).setText("Office");
        // A lone "-" is rejected as not a number.
        field(dialog, R.id.txtLocationLatitude).setText("-");
        dialog.findViewById(R.id.btnNewLocationSave).performClick();
        assertEquals("Latitude must be a number.", field(dialog, R.id.txtLocationLatitude).getError().toString());
        // A comma decimal separator is accepted: "48,5" is saved as 48.5 and closes the dialog.
        field(dialog, R.id.txtLocationLatitude).setText("48,5");
        dialog.findViewById(R.id.btnNewLocationSave).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(48.5, saved("Office").getLatitude(), 1e-9);
        // The altitude field still holds the pre-filled 35, so that value is saved as well.
        assertEquals(35, saved("Office").getAltitude(), 1e-9);
        assertEquals("Office", Preferences.getInstance(activity).sourceLocation); // at the fix: the source

        shadowOf(activity).clickMenuItem(R.id.mnuAddLocation);
        dialog = ShadowDialog.getLatestDialog();
        field(dialog, R.id.txtLocationName).setText("Harbour");
        field(dialog, R.id.txtLocationLatitude).setText("43.3");
        field(dialog, R.id.txtLocationLongitude).setText("5.36");
        dialog.findViewById(R.id.btnNewLocationSave).performClick();
        assertEquals("Harbour", activity.getTitle().toString()); // elsewhere: the target
    }
}
