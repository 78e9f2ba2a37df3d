/*
 * Runs the app as a launcher would, under Robolectric with native graphics. It adds the two
 * sensors, resolves the launch intent to the activity class it names and sends one reading from
 * each sensor. It then prints the title, the drawer entries and the compass texts, and saves a PNG
 * of the screen. The order matters: sensors come before setup so the activity can find them,
 * readings come before printing so the texts reflect them, and each draw is followed by idling so
 * that the hand's animation advances.
 */
package com.torrelix.compass;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torrelix.compass.entity.TargetLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: does the host's part (the launcher intent, a phone's sensors), runs the activity
 * it names, prints the compass screen and writes it to target/screenshots/compass.png.
 * Run with: mvn -B test -Pstart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCompass {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        // The class comes from the launch intent, so the test runs whichever activity is the
        // launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // The phone lies flat, its top to the north-east: one reading from each sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setAccuracy(3)
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 0f, 0f, 9.81f }).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setAccuracy(3)
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] { -15f, 15f, -40f }).build());
        // Runs what the sensor listeners queued on the main looper, so the printed texts show the
        // two readings.
        shadowOf(activity.getMainLooper()).idle();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView drawer = activity.findViewById(R.id.list_slidermenu);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // The drawer's items are TargetLocation objects, printed by name.
            System.out.println("Drawer: " + ((TargetLocation) drawer.getAdapter().getItem(i)).getLocationName());
        }
        for (int id : new int[] { R.id.txtNorthAngel, R.id.txtTargetDistance, R.id.txtSpeed,
                R.id.txtSourceLocation, R.id.txtAmbientMagneticNoiseInfo }) {
            // Each text is printed under its resource entry name, e.g. "txtNorthAngel: " followed
            // by the view's text.
            System.out.println(activity.getResources().getResourceEntryName(id) + ": "
                    + ((TextView) activity.findViewById(id)).getText());
        }

        // The host draws no frames: draw at the current time once to start the hand's 200 ms
        // animation, let it run, and draw again, so that the picture shows the hand where it ends.
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size that setup's layout gave the decor view.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        for (int frame = 0; frame < 2; frame++) {
            // The draw reads its frame time from mDrawingTime, so each pass sets it to the current
            // uptime.
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            decor.draw(new Canvas(bitmap));
            // 300 ms is longer than the 200 ms animation, so the second draw shows the hand at its
            // final angle.
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        File file = new File("target/screenshots/compass.png");
        // Creates target/screenshots when it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
