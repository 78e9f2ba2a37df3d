/*
 * Robolectric tests that drive CompassActivity end to end. They seed shared preferences, saved
 * places, sensors, location providers and the cell tower before starting the activity, because the
 * activity reads them at start. They then fire sensor events, clicks, menu items and dialog
 * choices, and check the text, icons, dialogs, intents and stored settings that result. The
 * private helpers find the CompassFragment, read an ImageView's source resource, store the target
 * under its misspelt key and push sensor events through the shadow SensorManager.
 */
package com.torrelix.compass;

import static com.torrelix.compass.CompassTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrelix.compass.activity.CompassActivity;
import com.torrelix.compass.activity.HelpActivity;
import com.torrelix.compass.activity.PrefActivity;
import com.torrelix.compass.animation.View3DFlipper;
import com.torrelix.compass.entity.Preferences;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.shadows.ShadowGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompassActivityTest {

    /**
     * The compass screen is the fragment in R.id.content_frame; tests call its onSensorChanged and
     * getSourceLocation directly.
     */
    private static CompassFragment fragment(Activity activity) {
        return (CompassFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Icons are compared by the resource id their drawable was created from, read through the
     * Robolectric shadow.
     */
    private static int iconOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Uses the misspelt key that Preferences reads, and commits synchronously; it must run before
     * startCompass for the activity to pick the target up.
     */
    private static void setTarget(String name) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("destinationLocaiton", name).commit();
    }

    /**
     * Builds the event for the default sensor of the given type, so tests that send events call
     * addCompassSensors first.
     */
    private static void sendSensor(int accuracy, int type, float... values) {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(type)).setValues(values).setAccuracy(accuracy).build());
    }

    @Test
    public void startShowsTheCompassWithTheDrawerAndFirstRunDefaults() {
        CompassActivity activity = startCompass().get();

        assertEquals("Magnetic North", activity.getActionBar().getTitle().toString());
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        List<String> entries = new ArrayList<String>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            entries.add(((TargetLocation) drawer.getAdapter().getItem(i)).getLocationName());
        }
        // The two menu entries come before the three fixed targets; with no saved places the
        // drawer holds just these five.
        assertEquals(Arrays.asList("Manage", "Add New", "North", "Magnetic North", "Qibla"), entries);
        // Asks the adapter for a row with no recycled view, which exercises the inflate path of
        // LocDrawerListAdapter.
        View row = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("Manage", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.ic_dir_manage,
                shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

        Preferences preferences = Preferences.getInstance(activity);
        assertEquals("Auto Detect", preferences.sourceLocation);
        assertEquals("Kilometers", preferences.distanceUnit);
        assertEquals("Best Match", preferences.searchType);
        assertEquals("Default", preferences.mapIconsType);
        assertTrue(preferences.importFilePath.endsWith("locations.csv"));
        // The first-run target is also written back to storage, not only held in memory.
        assertEquals("Magnetic North", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("destinationLocaiton", null));
    }

    @Test
    public void sensorReadingsShowOrientationFieldStrengthAndTurnTheHand() {
        addCompassSensors();
        CompassActivity activity = startCompass().get();

        // Gravity along z alone means the device lies flat, so pitch and roll read 0.
        sendSensor(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sendSensor(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f); // the device's top points east

        // Floating-point rounding in the rotation maths can land the azimuth on 89 or 90, hence
        // the pattern.
        assertTrue(text(activity, R.id.txtNorthAngel), text(activity, R.id.txtNorthAngel)
                .matches("Azimuth: (89|90)° E, Pitch:0, Roll: 0"));
        // Field strength is sqrt(30² + 0² + 40²) = 50 µT, shown with two decimals and as progress
        // 50 on the bar.
        assertEquals("Ambient Magnetic Field: 50.00 µT", text(activity, R.id.txtAmbientMagneticNoiseInfo));
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.prgAmbientMagneticNoise)).getProgress());
        // An animation set on the hand shows it was turned toward the new heading.
        assertNotNull(activity.findViewById(R.id.imgCompassHand).getAnimation());
    }

    @Test
    public void unreliableReadingsAreDroppedUntilFiftyEventsPassWithoutAFusedReadingAndTheFieldIsLowPassed() {
        addCompassSensors();
        CompassActivity activity = startCompass().get();
        String before = text(activity, R.id.txtAmbientMagneticNoiseInfo);

        // Twenty-five pairs are fifty unreliable events; all are ignored, so the field text stays
        // as it was at start.
        for (int i = 0; i < 25; i++) {
            sendSensor(SensorManager.SENSOR_STATUS_UNRELIABLE, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
            sendSensor(SensorManager.SENSOR_STATUS_UNRELIABLE, Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);
        }
        assertEquals(before, text(activity, R.id.txtAmbientMagneticNoiseInfo));
        // The next unreliable pair comes after those fifty and is used, giving the 50 µT field.
        sendSensor(SensorManager.SENSOR_STATUS_UNRELIABLE, Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sendSensor(SensorManager.SENSOR_STATUS_UNRELIABLE, Sensor.TYPE_MAGNETIC_FIELD, -30f, 0f, -40f);
        assertEquals("Ambient Magnetic Field: 50.00 µT", text(activity, R.id.txtAmbientMagneticNoiseInfo));

        // With x filtered to −15 and z still −40, the strength is sqrt(225 + 1600) ≈ 42.72 µT.
        sendSensor(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, Sensor.TYPE_MAGNETIC_FIELD, 70f, 0f, -40f);
        assertEquals("Ambient Magnetic Field: 42.72 µT", text(activity, R.id.txtAmbientMagneticNoiseInfo)); // x moves 15%: -15
    }

    @Test
    public void orientationTextWrapsNegativeAzimuthAndShowsTheBearingToAPhysicalTarget() {
        addCompassSensors();
        // The target is stored before start, so the activity opens with Qibla and shows a bearing.
        setTarget("Qibla");
        CompassActivity activity = startCompass().get();
        Location paris = fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522);
        deliver(paris);

        // Feeds orientation angles straight to the fragment; an azimuth of −90 is shown wrapped to
        // 270, which lies in the W sector.
        fragment(activity).onSensorChanged(new float[] { -90f, 5f, 3f }, null);

        // The expected bearing comes from Location.bearingTo between the same fix and Qibla's
        // fixed coordinates rather than a written-out number.
        float bearing = paris.bearingTo(new TargetLocation("Qibla"));
        assertEquals("Azimuth: 270° W, Pitch:5, Roll: 3, Bearing: " + String.format("%.1f", bearing),
                text(activity, R.id.txtNorthAngel));
        // With null as the second argument the field text reads 0.00 µT.
        assertEquals("Ambient Magnetic Field: 0.00 µT", text(activity, R.id.txtAmbientMagneticNoiseInfo));

        // Edges of the eight-point labels: 22 is still N and 23 NE, 337 is NW and 338 N again, so
        // N covers 338 through 22.
        float[] edges = { 22, 23, 337, 338 };
        String[] points = { "N", "NE", "NW", "N" };
        for (int i = 0; i < edges.length; i++) {
            fragment(activity).onSensorChanged(new float[] { edges[i], 0f, 0f }, null);
            assertTrue(text(activity, R.id.txtNorthAngel).startsWith("Azimuth: " + (int) edges[i] + "° " + points[i] + ","));
        }
    }

    @Test
    public void readingsTurnTheHandToAStoredMagneticNorthAndLeaveTheTargetAlone() {
        addCompassSensors();
        save("Senso-ji", 35.7148, 139.7967, "Other", 1);
        // A separate String with the same text, so the target is only recognised if the activity
        // compares by content.
        setTarget(new String("Magnetic North")); // as read back from storage
        CompassActivity activity = startCompass().get();
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        // Opening the drawer sets the action bar title to Select Target, which the readings below
        // must not replace.
        drawerLayout.openDrawer(drawer, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false); // no location at all
        idle();

        // A tap on the compass feeds a reading even with no location at all, and with Magnetic
        // North as the target the hand still turns.
        activity.findViewById(R.id.imgCompassBack).performClick();
        assertNotNull(activity.findViewById(R.id.imgCompassHand).getAnimation());
        // The reading leaves the drawer's title in place.
        assertEquals("Select Target", activity.getActionBar().getTitle().toString());

        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS back on, a fix arrives before a physical target is chosen.
        deliver(fix(LocationManager.GPS_PROVIDER, 35.0, 139.0));
        // Index 5 is Senso-ji, after the two menu rows and the three fixed targets.
        shadowOf(drawer).performItemClick(5);
        drawerLayout.closeDrawer(drawer, false);
        // Closing and reopening the drawer puts Select Target back before the second tap.
        drawerLayout.openDrawer(drawer, false);
        activity.findViewById(R.id.imgCompassBack).performClick();
        // A reading with a located physical target also leaves the title alone.
        assertEquals("Select Target", activity.getActionBar().getTitle().toString());
    }

    @Test
    public void withoutAMagneticSensorTheAppWarnsAndShowsTheNorthPointer() {
        // No addCompassSensors call, so the activity starts without the sensors it needs.
        CompassActivity activity = startCompass().get();

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sensor Not Found", shadowOf(alert).getTitle().toString());
        // Without the sensors, the manual north pointer is shown and the field bar is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgNorthPointer).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.prgAmbientMagneticNoise).getVisibility());
        assertEquals("Orient your Device so that below pointer points to North.", text(activity, R.id.txtNorthAngel));
    }

    @Test
    public void tapOnTheCompassFeedsAReadingTwentyFiveDegreesOn() {
        addCompassSensors();
        CompassActivity activity = startCompass().get();
        View compass = activity.findViewById(R.id.imgCompassBack);

        // Each tap adds 25 degrees to the shown azimuth: 25, then 50, both in the NE sector.
        compass.performClick();
        assertEquals("Azimuth: 25° NE, Pitch:0, Roll: 0", text(activity, R.id.txtNorthAngel));
        compass.performClick();
        assertEquals("Azimuth: 50° NE, Pitch:0, Roll: 0", text(activity, R.id.txtNorthAngel));
        assertEquals("Ambient Magnetic Field: 3.74 µT", text(activity, R.id.txtAmbientMagneticNoiseInfo));
    }

    @Test
    public void ownPositionShowsProviderIconDistanceSpeedAndAddress() throws Exception {
        // The shadow geocoder is seeded with one address before start, for the reverse lookup that
        // a fix leads to.
        ShadowGeocoder.setAddresses(Collections.singletonList(address("Hotel de Ville", "Place de l'Hotel de Ville", "Paris", 48.8564, 2.3525)));
        setTarget("Qibla");
        // Network is enabled next to GPS so that a later network fix can change the provider icon.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        final CompassActivity activity = startCompass().get();
        Location paris = fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522);
        paris.setSpeed(10f);

        shadowOf(locationManager()).simulateLocation(paris);
        // The address shows up only after the main looper runs, so the test idles until the source
        // text names Paris.
        idleUntil(() -> text(activity, R.id.txtSourceLocation).contains("Paris"));

        assertEquals(R.drawable.ic_action_loc_gps, iconOf(activity, R.id.imgMyLocationInfo));
        // 10 m/s × 3.6 = 36.00 km/h.
        assertEquals("36.00 km/h", text(activity, R.id.txtSpeed));
        // Distance is distanceTo in metres divided by 1000, shown with two decimals and the km
        // unit.
        assertEquals(" Distance: " + String.format("%.2f", paris.distanceTo(new TargetLocation("Qibla")) / 1000) + " km",
                text(activity, R.id.txtTargetDistance));
        // The source text is a newline followed by street and city; the address's first field is
        // not part of it.
        assertEquals("\nPlace de l'Hotel de Ville, Paris", text(activity, R.id.txtSourceLocation));

        // A fix from the network provider switches the icon to the network one.
        deliver(fix(LocationManager.NETWORK_PROVIDER, 48.86, 2.36));
        assertEquals(R.drawable.ic_action_loc_network, iconOf(activity, R.id.imgMyLocationInfo));
    }

    @Test
    public void providerStatusAndDisabledProvidersAreReportedBeforeAFix() {
        CompassActivity activity = startCompass().get();
        // The listener is a private field of the activity, read by reflection so its callbacks can
        // be called directly.
        LocationListener listener = ReflectionHelpers.getField(activity, "locationListener");

        // Out of service sets both the message and the error icon.
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
        assertEquals("Location provider is out of service.", text(activity, R.id.txtTargetDistance));
        assertEquals(R.drawable.ic_action_loc_error, iconOf(activity, R.id.imgMyLocationInfo));
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        assertEquals("Location provider is temporarily unavilable.", text(activity, R.id.txtTargetDistance));

        // Once both GPS and network are disabled with no fix yet, the message asks for WiFi or
        // data.
        listener.onProviderDisabled(LocationManager.GPS_PROVIDER);
        listener.onProviderDisabled(LocationManager.NETWORK_PROVIDER);
        assertEquals("Enable WiFi or Data Connection.", text(activity, R.id.txtTargetDistance));
        assertEquals(R.drawable.ic_action_loc_error, iconOf(activity, R.id.imgMyLocationInfo));
    }

    @Test
    public void cellTowerGivesThePositionWhenThereIsNoFix() {
        CdmaCellLocation cell = new CdmaCellLocation();
        // Coordinates are in quarter seconds: 48 × 14400 and 2 × 14400 are exactly 48 and 2
        // degrees.
        cell.setCellLocationData(7, 48 * 14400, 2 * 14400, 1, 1);
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        CompassActivity activity = startCompass().get();

        // Runs the activity's inner RefreshCellTowerLocation once by hand, then idles the main
        // looper so any posted updates reach the screen.
        activity.new RefreshCellTowerLocation().run();
        idle();

        Location location = fragment(activity).getSourceLocation().getLocation();
        assertEquals("CellTower", location.getProvider());
        assertEquals(48.0, location.getLatitude(), 1e-9);
        assertEquals(2.0, location.getLongitude(), 1e-9);
        assertEquals(R.drawable.ic_action_loc_tower, iconOf(activity, R.id.imgMyLocationInfo));
        // A tower position carries no speed, so the speed text is empty.
        assertEquals("", text(activity, R.id.txtSpeed));
    }

    @Test
    public void cellTowerHelperGivesNothingWithoutAKnownPosition() {
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        assertNull(TelephonyHelper.GetNearestCellLocation(null));
        // With no cell location set, the helper still returns null.
        assertNull(TelephonyHelper.GetNearestCellLocation(telephony));
        CdmaCellLocation unknown = new CdmaCellLocation();
        // Integer.MAX_VALUE in both coordinates marks the position as unknown.
        unknown.setCellLocationData(7, Integer.MAX_VALUE, Integer.MAX_VALUE, 1, 1);
        shadowOf(telephony).setCellLocation(unknown);
        assertNull(TelephonyHelper.GetNearestCellLocation(telephony));
    }

    @Test
    public void targetChosenInTheDrawerOrTheMenuIsSavedAndRestored() {
        save("Senso-ji", 35.7148, 139.7967, "Other", 1);
        ActivityController<CompassActivity> controller = startCompass();
        CompassActivity activity = controller.get();

        // The menu's target dialog lists Add New, the fixed targets and saved places, but not
        // Manage.
        shadowOf(activity).clickMenuItem(R.id.mnuTargetLocation);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Arrays.asList("Add New", "North", "Magnetic North", "Qibla", "Senso-ji"), toStrings(dialog.getItems()));
        // Index 3 in this list is Qibla.
        dialog.clickOnItem(3);
        assertEquals("Qibla", activity.getTitle().toString());

        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
        // Opening the drawer shows Select Target in the action bar.
        assertEquals("Select Target", activity.getActionBar().getTitle().toString());
        // Drawer index 5 is the saved Senso-ji.
        shadowOf(drawer).performItemClick(5);
        // After a pause and resume the activity title shows the chosen target, and the choice has
        // reached Preferences.
        controller.pause().resume();
        assertEquals("Senso-ji", activity.getTitle().toString());
        assertEquals("Senso-ji", Preferences.getInstance(activity).destinationLocation);
        // A recreated activity still opens on Senso-ji.
        assertEquals("Senso-ji", controller.recreate().get().getTitle().toString());

        controller.pause().stop().destroy();
        // After full destruction, a fresh activity restores the target from the stored settings.
        assertEquals("Senso-ji", startCompass().get().getTitle().toString());
    }

    /**
     * Dialog items are CharSequences; turning them into Strings lets the list equal a list of
     * String literals.
     */
    private static List<String> toStrings(CharSequence[] items) {
        List<String> strings = new ArrayList<String>();
        for (CharSequence item : items) {
            strings.add(item.toString());
        }
        return strings;
    }

    @Test
    public void myLocationDialogShowsStatusAndChoosesASavedPlaceAsSource() {
        // One saved place, so the source spinner holds three entries.
        save("Home", 48.85, 2.35, "Home", 0);
        CompassActivity activity = startCompass().get();

        // Tapping the distance text opens the my-location dialog, which starts with the
        // still-searching message.
        activity.findViewById(R.id.txtTargetDistance).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtLocationDetail)).getText().toString()
                .startsWith("The application is trying to determine you current location"));
        // The map button stays disabled while no position is known.
        assertFalse(dialog.findViewById(R.id.btnMyMap).isEnabled());
        Spinner sources = dialog.findViewById(R.id.spnLocations);
        // The saved Home sits at index 1 and the add entry last, at index 2.
        assertEquals(3, sources.getAdapter().getCount());
        assertEquals("+ Add New Location", sources.getAdapter().getItem(2));
        sources.setSelection(1);
        // Confirming with Home selected makes the saved place the source and stores its name as
        // the source setting.
        dialog.findViewById(R.id.btnMyLocationOK).performClick();

        assertTrue(fragment(activity).getSourceLocation().isUserDefined());
        assertEquals("Home", Preferences.getInstance(activity).sourceLocation);
        assertEquals(R.drawable.ic_action_loc_saved, iconOf(activity, R.id.imgMyLocationInfo));
        assertTrue(text(activity, R.id.txtSourceLocation).startsWith("Home"));

        // The location icon reopens the same dialog, now describing the saved place and
        // preselecting it.
        activity.findViewById(R.id.imgMyLocationInfo).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtLocationDetail)).getText().toString().contains("Name: Home"));
        assertEquals(1, ((Spinner) dialog.findViewById(R.id.spnLocations)).getSelectedItemPosition());
        dialog.findViewById(R.id.btnMyMap).performClick();
        // A geo URI with the coordinates, and the place name as the label in the query.
        assertEquals("geo:48.85,2.35?q=(Home)@48.85,2.35", shadowOf(activity).getNextStartedActivity().getDataString());
        dialog.findViewById(R.id.btnSettings).performClick();
        // The settings button opens the system's location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ((Spinner) dialog.findViewById(R.id.spnLocations)).setSelection(2);
        // Confirming with the last entry opens the Add New Location dialog instead of setting a
        // source.
        dialog.findViewById(R.id.btnMyLocationOK).performClick();
        assertEquals("Add New Location", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
    }

    @Test
    public void directionsOpenTheMapsAppOrSayWhyNot() {
        CompassActivity activity = startCompass().get();

        // The first-run target has no position, so the map menu only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.mnuMapMode);
        assertEquals("Can not show direction map to North.", ShadowToast.getTextOfLatestToast());
        // Drawer index 4 is Qibla.
        shadowOf((ListView) activity.findViewById(R.id.list_slidermenu)).performItemClick(4);
        shadowOf(activity).clickMenuItem(R.id.mnuMapMode);
        // With a target but no fix the map still cannot be shown.
        assertEquals("Can not show direction map as current location is not set/found.", ShadowToast.getTextOfLatestToast());

        deliver(fix(LocationManager.GPS_PROVIDER, 48.5, 2.25));
        shadowOf(activity).clickMenuItem(R.id.mnuMapMode);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr is the fix and daddr is Qibla's fixed coordinates.
        assertEquals("http://maps.google.com/maps?saddr=48.5,2.25&daddr=21.4225,39.8262", directions.getDataString());
        // The intent names the Google Maps package, so it opens that app.
        assertEquals("com.google.android.apps.maps", directions.getComponent().getPackageName());
    }

    @Test
    public void settingsChangedInPrefActivityAreReloadedOnReturn() {
        setTarget("Qibla");
        CompassActivity activity = startCompass().get();
        Location paris = fix(LocationManager.GPS_PROVIDER, 48.8566, 2.3522);
        paris.setSpeed(10f);
        deliver(paris);

        // Settings open for a result with request code 100.
        shadowOf(activity).clickMenuItem(R.id.mnuSettings);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        // Sets up PrefActivity from the started intent and changes the unit through its
        // ListPreference, which saves to the default SharedPreferences.
        PrefActivity settings = Robolectric.buildActivity(PrefActivity.class, started.intent).setup().get();
        ((ListPreference) settings.findPreference("distanceUnit")).setValue("Miles");
        // Even a cancelled result makes the activity reload the settings and redraw.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        // 10 m/s is about 22.37 mph, shown with two decimals.
        assertEquals("22.37 mph", text(activity, R.id.txtSpeed));
        // The distance to Qibla switches to miles as well.
        assertTrue(text(activity, R.id.txtTargetDistance).endsWith(" mi"));
    }

    @Test
    public void helpMenuOpensTheHelpScreen() {
        CompassActivity activity = startCompass().get();

        shadowOf(activity).clickMenuItem(R.id.mnuHelp);
        Intent help = shadowOf(activity).getNextStartedActivity();
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

        View content = helpActivity.findViewById(android.R.id.content);
        // HelpActivity's content view holds the ScrollView, whose first child is the TextView with
        // the help string.
        assertEquals(helpActivity.getString(R.string.help_text),
                ((TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) content).getChildAt(0)).getChildAt(0)).getText().toString());
    }

    /**
     * Dispatches a three-event gesture: down at the start, a move at the midpoint 10 ms later, and
     * up at the end after 20 ms.
     */
    private static void swipe(View view, float fromX, float fromY, float toX, float toY) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void swipesFlipBetweenTheCompassAndTheConstellations() {
        CompassActivity activity = startCompass().get();
        View compass = activity.findViewById(R.id.imgCompassBack);
        // Both flippers are private fields of the fragment, read by reflection.
        View3DFlipper compassFlipper = ReflectionHelpers.getField(fragment(activity), "mCompassViewFlipper");
        View3DFlipper constellationFlipper = ReflectionHelpers.getField(fragment(activity), "mConstellationViewFlipper");

        swipe(compass, 100, 100, 100, 400); // top to bottom
        // Right after the downward swipe the compass flipper is still at index 0.
        assertEquals(0, compassFlipper.getCurrentIndex());
        // Advancing the looper a second lets the flip run its course, after which the
        // constellation container shows and the dial's parent is gone.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.frmConstellationContainer).getVisibility());
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.imgCompassDial).getParent()).getVisibility());
        // A leftward swipe keeps the constellation flipper at index 0.
        swipe(compass, 300, 200, 50, 210); // right to left
        assertEquals(0, constellationFlipper.getCurrentIndex());
        swipe(compass, 100, 400, 100, 100); // bottom to top
        // An upward swipe moves the compass flipper to index 1.
        assertEquals(1, compassFlipper.getCurrentIndex());
    }

    @Test
    public void uncaughtExceptionsAreLoggedAndHandedOnOnce() {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records whatever reaches the default handler that existed before the activity started.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            // Two starts, and yet the one crash below must reach the recorder once and produce one
            // log entry.
            startCompass();
            startCompass();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(Collections.singletonList(crash), handedOn);
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Compass");
            assertEquals(1, logs.size());
            // The log message names CompassActivity and carries the same throwable.
            assertTrue(logs.get(0).msg.contains(CompassActivity.class.getName()));
            assertSame(crash, logs.get(0).throwable);
        } finally {
            // Puts the original default handler back so later tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
