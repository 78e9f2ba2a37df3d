/*
 * Static helpers that the Robolectric tests build on. They fetch the test application and its
 * system services, feed fake sensors and location fixes, build places and addresses, store and
 * read places through LocationFactory, and drain the main looper. Each helper that hands an event
 * to the app (startCompass, deliver) ends by idling the main looper, so callbacks the app queued
 * have run before a test asserts. Every call opens and closes its own LocationFactory, so no
 * handle stays open between tests.
 */
package com.torrelix.compass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.torrelix.compass.activity.CompassActivity;
import com.torrelix.compass.entity.TargetLocation;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.util.Locale;
import java.util.concurrent.Callable;

/** Shared steps of the tests: the device's parts a job needs, and waiting for the app's threads. */
final class CompassTestSupport {

    /**
     * The class holds only static helpers and is never instantiated.
     */
    private CompassTestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Call this before starting the compass, so that both sensors already exist when the activity
     * looks them up.
     */
    static void addCompassSensors() {
        SensorManager sensors = (SensorManager) context().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    static ActivityController<CompassActivity> startCompass() {
        // setup() runs create, start, resume and the first layout; the idle that follows runs the
        // work the activity posted to the main looper during those steps.
        ActivityController<CompassActivity> controller = Robolectric.buildActivity(CompassActivity.class).setup();
        idle();
        return controller;
    }

    static LocationManager locationManager() {
        return (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The location manager reports the fix to the app. */
    static void deliver(Location fix) {
        shadowOf(locationManager()).simulateLocation(fix);
        idle();
    }

    static Location fix(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamps the fix with the current wall-clock time instead of leaving it at 0.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    static Address address(String name, String line, String locality, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, line);
        address.setLocality(locality);
        // The country is the same for every address, so snippets and descriptions built from an
        // address end with the line "France".
        address.setCountryName("France");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    static void save(String name, double latitude, double longitude, String type, long time) {
        TargetLocation location = new TargetLocation(name);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setLocationType(type);
        // The description is the name plus " place", e.g. "Home" gives "Home place", which the map
        // tests later read back in snippets.
        location.setDescription(name + " place");
        location.setTime(time);
        LocationFactory factory = new LocationFactory(context());
        factory.saveLocation(location);
        factory.close();
    }

    static TargetLocation saved(String name) {
        LocationFactory factory = new LocationFactory(context());
        try {
            return factory.getLocationByName(name);
        } finally {
            factory.close();
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work the app hands to a thread. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Polls at most 200 times with a 10 ms sleep, about two seconds in all; the sleep gives a
        // background thread time to post its result, and idle() then runs it. At the limit it
        // returns without throwing, so the caller's next assertion reports the failure.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
    }
}
