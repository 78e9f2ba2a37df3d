/*
 * Exercises the map screen through Robolectric and reads the activity's map and markers by
 * reflection. The tests cover saved places with their distances and the camera framing, the map
 * type dialog, adding a place by dialog and then a map click, and the searches sent from the
 * compass's search box. Searches look up the geocoder off the main thread, so startMap polls with
 * idleUntil until markers or a new toast appear. ShadowGeocoder supplies the addresses and records
 * the thread that asked for them. mUsePlaceAPI is a static flag that a failed search clears, so
 * @Before sets it back to true before each test.
 */
package com.torrelix.compass;

import static com.torrelix.compass.CompassTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrelix.compass.activity.CompassActivity;
import com.torrelix.compass.activity.LocationsMapActivity;
import com.torrelix.compass.shadows.ShadowGeocoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class LocationsMapActivityTest {

    @Before
    public void usePlacesAgain() {
        // The static flag outlives a test. searchFailuresAreReported leaves it false, and without
        // this reset later searches would run without their Places results.
        ReflectionHelpers.setStaticField(LocationsMapActivity.class, "mUsePlaceAPI", true);
    }

    /** Starts the map; a search waits until its results or message show. */
    private static LocationsMapActivity startMap(Intent intent) throws Exception {
        // The toast count taken before the start lets the wait tell a new message from an old one.
        int toasts = ShadowToast.shownToastCount();
        LocationsMapActivity activity = Robolectric.buildActivity(LocationsMapActivity.class, intent).setup().get();
        // Without an action nothing runs in the background, so the wait ends at once. Otherwise it
        // ends at the first marker or at a new toast.
        idleUntil(() -> intent.getAction() == null || !markers(activity).isEmpty() || ShadowToast.shownToastCount() > toasts);
        return activity;
    }

    private static GoogleMap map(LocationsMapActivity activity) {
        return ReflectionHelpers.getField(activity, "mMap");
    }

    private static List<Marker> markers(LocationsMapActivity activity) {
        return ReflectionHelpers.getField(map(activity), "markers");
    }

    /**
     * A sorted set makes the comparison independent of marker order and folds equal titles
     * together, e.g. two "Cafe Near" markers give one title.
     */
    private static TreeSet<String> titles(LocationsMapActivity activity) {
        TreeSet<String> titles = new TreeSet<String>();
        for (Marker marker : markers(activity)) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /** The intent that the compass's search box sends, as CompassActivity hands it on. */
    private static Intent searchFromCompass(String query) {
        CompassActivity compass = startCompass().get();
        // The fix at 48.85, 2.35 is the user location that the compass attaches to the search.
        deliver(fix(LocationManager.GPS_PROVIDER, 48.85, 2.35));
        // The search is started from the compass activity; the test then takes the intent the
        // compass actually started, with its extras, and hands it to the map.
        compass.startActivity(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .setClass(compass, LocationsMapActivity.class));
        return shadowOf(compass).getNextStartedActivity();
    }

    @Test
    public void mapShowsSavedPlacesWithDistanceFramesThemAndSavesDraggedMarkers() throws Exception {
        save("Home", 48.0, 2.0, null, 0);
        save("Work", 49.0, 3.0, null, 0);
        CompassActivity compass = startCompass().get();
        // The fix lies exactly at Home, so Home's distance reads 0.00 km.
        deliver(fix(LocationManager.GPS_PROVIDER, 48.0, 2.0));
        shadowOf(compass).clickMenuItem(R.id.mnuMap);
        LocationsMapActivity activity = startMap(shadowOf(compass).getNextStartedActivity());

        assertEquals(new TreeSet<String>(Arrays.asList("Home", "Work")), titles(activity));
        // The snippet is the distance in km with two decimals, then the description on a new line.
        assertEquals("Distance: 0.00km \nHome place", markers(activity).get(0).getSnippet());
        CameraPosition camera = map(activity).getCameraPosition();
        // The camera centres between the two places: (48 + 49) / 2 = 48.5 and (2 + 3) / 2 = 2.5.
        assertEquals(48.5, camera.target.latitude, 1e-9);
        assertEquals(2.5, camera.target.longitude, 1e-9);
        LinearLayout window = ReflectionHelpers.getField(markers(activity).get(1), "infoWindow");
        assertEquals("Work", ((TextView) window.getChildAt(0)).getText().toString());

        GoogleMap.OnMarkerDragListener drag = ReflectionHelpers.getField(map(activity), "markerDragListener");
        // A drag end is simulated with a new marker titled Home at 47.0, 1.0; the listener finds
        // the place by the marker's title and stores the new position.
        drag.onMarkerDragEnd(new Marker(new MarkerOptions().title("Home").position(new LatLng(47.0, 1.0)),
                new ArrayList<Marker>(), null));
        assertEquals(47.0, saved("Home").getLatitude(), 1e-9);
    }

    @Test
    public void mapTypeDialogAndAddingAPlaceByDialogThenMapClick() throws Exception {
        LocationsMapActivity activity = startMap(new Intent());

        shadowOf(activity).clickMenuItem(R.id.mnuMapMode);
        ShadowAlertDialog types = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 3 of the list is Terrain, and choosing it sets MAP_TYPE_TERRAIN.
        assertEquals("Terrain", types.getItems()[3].toString());
        types.clickOnItem(3);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, (int) ReflectionHelpers.getField(map(activity), "mapType"));

        shadowOf(activity).clickMenuItem(R.id.mnuAddLocation);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // On the map, the dialog hides the coordinate fields; the position comes from a later map
        // click.
        assertEquals(View.GONE, dialog.findViewById(R.id.txtLocationLatitude).getVisibility());
        ((EditText) dialog.findViewById(R.id.txtLocationName)).setText("Pier");
        dialog.findViewById(R.id.btnNewLocationSave).performClick();
        assertEquals("Click on the target location on map to add Maker.", ShadowToast.getTextOfLatestToast());
        // The pending place takes the clicked point, so it is saved at 43.2, 5.3 and gets a
        // marker.
        activity.onMapClick(new LatLng(43.2, 5.3));

        assertEquals(43.2, saved("Pier").getLatitude(), 1e-9);
        assertEquals("Pier", markers(activity).get(0).getTitle());
    }

    @Test
    public void bestMatchSearchFromTheCompassShowsResultsAndATappedResultIsSaved() throws Exception {
        ShadowGeocoder.setAddresses(Arrays.asList(
                address("Louvre", "Rue de Rivoli, Paris", "Paris", 48.8606, 2.3376),
                address("Louvre-Lens", "99 Rue Paul Bert, Lens", "Lens", 50.4302, 2.8040),
                address("Opera", "Place de l'Opera, Paris", "Paris", 48.8720, 2.3316)));
        Intent search = searchFromCompass("louvre");
        // The extra holds longitude first, then latitude.
        assertArrayEquals(new double[] { 2.35, 48.85 }, search.getDoubleArrayExtra("USER_LOCATION"), 1e-9);
        LocationsMapActivity activity = startMap(search);

        // The geocoder lookup ran on a thread other than the main looper's.
        assertNotSame(Looper.getMainLooper().getThread(), ShadowGeocoder.lookupThread);
        // Opera, which does not contain the query, gets no marker even though the geocoder
        // returned it.
        assertEquals(new TreeSet<String>(Arrays.asList("Louvre", "Louvre-Lens")), titles(activity));
        Marker louvre = markers(activity).get(0);
        // The snippet ends with the address line and the country, each on its own line.
        assertTrue(louvre.getSnippet(), louvre.getSnippet().endsWith("km \nRue de Rivoli, Paris\nFrance"));

        activity.onMarkerClick(louvre);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Tapping a result opens the add dialog with that address as the description.
        assertEquals("Rue de Rivoli, Paris\nFrance", ((EditText) dialog.findViewById(R.id.txtDescription)).getText().toString());
        dialog.findViewById(R.id.btnNewLocationSave).performClick();
        assertEquals("Rue de Rivoli, Paris\nFrance", saved("Louvre").getDescription());
        // Saving the tapped result adds no marker: there are still two.
        assertEquals(2, markers(activity).size());
    }

    @Test
    public void proximitySearchWidensItsRangeAndAddsPlacesPredictionsAndANewSearchReplacesThem() throws Exception {
        // The search type is written to the default shared preferences before the map starts, so
        // the map reads "Proximity".
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("searchType", "Proximity").commit();
        ShadowGeocoder.setAddresses(Arrays.asList(
                address("Cafe Near", "1 Rue du Bac, Paris", "Paris", 48.877, 2.35), // 3 km
                address("Cafe Far", "2 Rue de Paris, Saint-Denis", "Saint-Denis", 48.92, 2.35), // 8 km
                address("Cafe Farther", "3 Grande Rue, Senlis", "Senlis", 49.21, 2.35))); // 40 km

        LocationsMapActivity activity = startMap(searchFromCompass("cafe"));
        // Cafe Near already lies within the first range, so the 8 km and 40 km addresses get no
        // marker.
        assertEquals(new TreeSet<String>(Arrays.asList("Cafe Near")), titles(activity));
        assertEquals(2, markers(activity).size()); // one from Places, one from the geocoder
        assertTrue(markers(activity).get(0).getSnippet().endsWith("km \n1 Rue du Bac, Paris"));

        // sent to the open map; nothing within 5 km, found within 10: the search stops there
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ClassParameter.from(Intent.class, searchFromCompass("far")));
        idleUntil(() -> titles(activity).contains("Cafe Far"));
        // Cafe Near is gone: the new search replaced the earlier markers instead of adding to
        // them.
        assertEquals(new TreeSet<String>(Arrays.asList("Cafe Far")), titles(activity));
        // A query that no address matches ends with the no-match toast, which names the query.
        startMap(searchFromCompass("nowhere"));
        assertEquals("No matching locations found for: \nnowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchFailuresAreReported() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("searchType", "Proximity").commit();
        // With no addresses set, the search fails with the connection message, and the failure
        // clears mUsePlaceAPI.
        ShadowGeocoder.setAddresses(null);
        startMap(searchFromCompass("cafe"));
        assertEquals("Search failed. Can you please make sure WiFi or Data Connection is ON?", ShadowToast.getTextOfLatestToast());
        assertFalse((Boolean) ReflectionHelpers.getStaticField(LocationsMapActivity.class, "mUsePlaceAPI"));

        // A search intent without a query reaches the geocoder with a null location name, and the
        // exception's message is shown.
        startMap(new Intent(Intent.ACTION_SEARCH));
        assertEquals("Search failed with error: locationName == null", ShadowToast.getTextOfLatestToast());
    }
}
