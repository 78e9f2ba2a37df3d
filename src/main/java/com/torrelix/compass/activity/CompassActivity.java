/*
 * Hosts the compass screen. It feeds location providers, a periodic cell-tower lookup and three
 * sensors into a CompassFragment, and shows a navigation drawer of targets from LocationFactory.
 * Location and provider events update one shared UserLocation and push it to the fragment. Sensor
 * events are smoothed, fused into degrees and passed to the fragment's onSensorChanged. onResume
 * registers sensors, location updates, a wake lock and a refresh timer, and onPause releases each
 * of them, so the two must stay paired.
 */
package com.torrelix.compass.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.torrelix.compass.CompassFragment;
import com.torrelix.compass.GlobalExceptionHandler;
import com.torrelix.compass.LocDrawerListAdapter;
import com.torrelix.compass.LocationFactory;
import com.torrelix.compass.R;
import com.torrelix.compass.TelephonyHelper;
import com.torrelix.compass.entity.Preferences;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.entity.UserLocation;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CompassActivity extends Activity {

    /**
     * Request code passed when the place picker is launched; onActivityResult matches it to save
     * the chosen place.
     */
    public static final int PLACE_PICKER_REQUEST = 20;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private LocDrawerListAdapter drawerListAdapter;
    /**
     * Drawer rows in adapter order. Click positions index straight into this list.
     */
    private ArrayList<TargetLocation> drawerLocations;
    private LocationFactory mLocationFactory;
	public TelephonyManager TelephonyManagerService;

	Preferences mPreferences = null;
	LocationManager locationManager;

	SensorManager sensorManager;
	UserLocation myLocation;
	CompassFragment compassFragment;
    final Handler mHandler = new Handler();
    /**
     * A new timer is created in each onResume and cancelled in onPause.
     */
    private Timer locationRefreshTimer;
	/**
	 * Title saved when the drawer opens, used on close when no target is set.
	 */
	private String mLastLocation;
    private PowerManager mPowerManager;
    /**
     * Screen-bright lock held between onResume and onPause, so the screen stays on while the
     * compass is visible.
     */
    private PowerManager.WakeLock mWakeLock;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Installed first, so a failure later in setup reaches GlobalExceptionHandler.
		Thread.setDefaultUncaughtExceptionHandler(new GlobalExceptionHandler(this));
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getName());
        TelephonyManagerService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


		setContentView(R.layout.main_activity);
		mPreferences = Preferences.getInstance(this);
		mPreferences.loadPreferences();
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		myLocation = new UserLocation();

        List<String> matchingProviders = locationManager.getAllProviders();
        if (matchingProviders != null) {
            //setup location providers
            try
            {
                // Each enabled check has its own try block, so a failure on one provider still
                // lets the other be checked; the flag then keeps its prior value.
                myLocation.GPSProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            catch (Exception ex){}
            try
            {
                myLocation.NetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            }
            catch (Exception ex){}

            // The network fix goes to UpdateLocation first and the GPS fix second, so GPS is
            // offered last when both exist.
            Location network_loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (network_loc != null)
                myLocation.UpdateLocation(network_loc);
            Location gps_loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gps_loc != null)
                myLocation.UpdateLocation(gps_loc);

            // Updates at most every 1000 ms, and only after a move of at least 1 m.
            if (myLocation.NetworkProviderEnabled)
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, locationListener);

            if (myLocation.GPSProviderEnabled)
                locationManager
                        .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                1000, 1, locationListener);


        }

        // The fragment gets the current location, the stored source location and the sensor check
        // right after commit schedules the transaction.
        compassFragment = new CompassFragment();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, compassFragment).commit();
        compassFragment.OnLocationChange(myLocation);
        compassFragment.ChangeSourceLocation(mPreferences.sourceLocation);
        compassFragment.verifySensors(sensorManager, this);

		mDrawerLayout = findViewById(R.id.drawer_layout);
		mDrawerList = findViewById(R.id.list_slidermenu);

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open, R.string.app_name) {

            @Override
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
                // Closing restores the current target's name as the title, or the title saved when
                // the drawer opened.
                TargetLocation curTarget = compassFragment.getTargetLocation();
                if (curTarget != null)
                    getActionBar().setTitle(curTarget.getLocationName());
                else
                    getActionBar().setTitle(mLastLocation);

				invalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
                hideSoftKeyboard();
				// Saved here so onDrawerClosed can restore it.
				mLastLocation = getActionBar().getTitle().toString();
                getActionBar().setTitle("Select Target");
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		// setHomeButtonEnabled is called only on API 14 and later.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getActionBar().setHomeButtonEnabled(true);
		}
        // Needs both mLocationFactory and compassFragment, because reloadTargetLocations reads
        // from both.
        mLocationFactory = new LocationFactory(this);
        reloadTargetLocations();

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

	}

    /**
     * Puts "Manage" at index 0 ahead of the factory's list. Click positions index drawerLocations,
     * so the adapter must show this same list. Reapplies the current target by its name, so a
     * target edited or deleted under Manage is looked up again.
     */
    public void reloadTargetLocations(){
        drawerLocations = new ArrayList<TargetLocation>(mLocationFactory.getAvailableTargetLocations());
        drawerLocations.add(0,  new TargetLocation("Manage",true));
        drawerListAdapter = new LocDrawerListAdapter(getApplicationContext(),
                drawerLocations);
        mDrawerList.setAdapter(drawerListAdapter);
        TargetLocation curTarget = compassFragment.getTargetLocation();
        if (curTarget != null)
            compassFragment.setTargetLocation(curTarget.getLocationName());
    }


    /**
     * Hides the keyboard only when some view has focus; called whenever the drawer opens.
     */
    public void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focusedView = getCurrentFocus();
        if (focusedView != null)
            imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		mDrawerLayout.isDrawerOpen(mDrawerList);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	/**
	 * Passes the configuration change to the drawer toggle so it can update its state.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

    /**
     * The null checks cover the case where onCreate ended before these fields were set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if ( compassFragment != null )
            compassFragment.close();
        if ( mLocationFactory != null )
            mLocationFactory.close();
    }

    @Override
    protected void onStop() {
        super.onStop();
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Re-registers everything onPause releases, all at SENSOR_DELAY_UI. The provider flags come
     * from myLocation, which the listener callbacks keep current.
     */
    @Override
	public void onResume() {
		super.onResume();
        mWakeLock.acquire();
        sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_UI);

		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
				SensorManager.SENSOR_DELAY_UI);

		sensorManager.registerListener(sensorListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_UI);


        if (myLocation.NetworkProviderEnabled)
            locationManager
                    .requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            1000, 1, locationListener);
        if (myLocation.GPSProviderEnabled)
            locationManager
                    .requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            1000, 1, locationListener);

        // The first cell-tower refresh runs 4 s after resume, then every 10 s. A new Timer is
        // needed because a cancelled Timer cannot schedule again.
        locationRefreshTimer = new Timer();
        locationRefreshTimer.schedule(new RefreshCellTowerLocation(), 4000, 10000);
        // Reloads the drawer on each resume so changes made on other screens show up.
        reloadTargetLocations();
	}

    /**
     * Runs on the Timer's thread, so it reaches the fragment only by posting UpdateMyLocation
     * through mHandler to the main thread. It checks cell towers when there is no fix yet or when
     * both providers are enabled; with one provider and a fix, it does nothing.
     */
    public class RefreshCellTowerLocation extends TimerTask {
        public void run() {
            if (myLocation.getLocation() == null || (myLocation.NetworkProviderEnabled && myLocation.GPSProviderEnabled))
            {
                Location cellLocation = TelephonyHelper.GetNearestCellLocation(TelephonyManagerService);
                // A null cell result marks the cell-tower provider as unavailable.
                myLocation.CellTowerProviderEnabled = cellLocation != null;

                // Posts when UpdateLocation accepts the cell fix, or when there is still no
                // location, so the fragment shows that state.
                if ( myLocation.UpdateLocation(cellLocation) || myLocation.getLocation() == null)
                {
                    mHandler.post(UpdateMyLocation);
                }
            }
        }
    }

	/**
	 * Releases, in turn, the wake lock, location updates, sensors and timer that onResume set up.
	 */
	@Override
	public void onPause() {
		super.onPause();
        mWakeLock.release();
		locationManager.removeUpdates(locationListener);
        sensorManager.unregisterListener(sensorListener);
        locationRefreshTimer.cancel();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_actionbar, menu);

		// Connects the search view to this activity's searchable settings.
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		searchView
				.setSearchableInfo(searchManager
						.getSearchableInfo(getComponentName()));
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Position p reads drawerLocations.get(p). Index 0 is "Manage", 1 to 4 are "Add New", North,
	 * Magnetic North and Qibla, and stored rows start at 5. Only the name goes to the fragment,
	 * which resolves it.
	 */
	private class SlideMenuClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			String locationName = drawerLocations.get(position).getLocationName();

			compassFragment.setTargetLocation(locationName);
			// Pushes the current location again right after the target changes.
			compassFragment.OnLocationChange(myLocation);
			mDrawerLayout.closeDrawer(mDrawerList);

		}
	}

	/**
	 * The drawer toggle handles the home button. Every other item goes to the fragment, and the
	 * method always reports the item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (!mDrawerToggle.onOptionsItemSelected(item)) {
			compassFragment.onOptionsItemSelected(item);
		}
		return true;
	}


	@Override
	public void startActivity(Intent intent) {
		// Search intents have location data added by the fragment before they start.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            compassFragment.putLocationInIntent(intent);
        }
		super.startActivity(intent);
	}

    /**
     * Request 20 saves the picked place through a short-lived factory and refreshes the drawer.
     * Request 100 reloads preferences in both the fragment and this activity. Request 120 only
     * rebuilds the drawer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case PLACE_PICKER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Place place = PlacePicker.getPlace(data, this);
                    if (place != null) {
                        LocationFactory locationFactory = new LocationFactory(this);
                        locationFactory.addLocation(place);
                        locationFactory.close();
                        reloadTargetLocations();
                        compassFragment.ShowToastMessage("New location added.");
                    }
                }
                break;
            case 100:
                compassFragment.ReLoadPreferences();
                mPreferences.loadPreferences();
                break;
            case 120:
                reloadTargetLocations();
                break;

        }
    }


    /**
     * Posted from the timer thread so OnLocationChange runs on the main thread.
     */
    final Runnable UpdateMyLocation = new Runnable() {
        public void run() {
            compassFragment.OnLocationChange(myLocation);
        }
    };

	/**
	 * Shares myLocation with the timer task. The fragment is told about a new fix only when
	 * UpdateLocation returns true.
	 */
	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			// called when location changed
			myLocation.ProviderStatus = LocationProvider.AVAILABLE;
            if (myLocation.UpdateLocation(location) )
			    compassFragment.OnLocationChange(myLocation);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// The raw provider status is stored, and the fragment is refreshed even when no fix
			// changed.
			myLocation.ProviderStatus = status;
			compassFragment.OnLocationChange(myLocation);
		}
		@Override
		public void onProviderEnabled(String provider) {
			// Any provider name containing "network" sets the network flag. Every other name sets
			// the GPS flag.
			if ( provider.contains("network") )
                myLocation.NetworkProviderEnabled = true;
            else
                myLocation.GPSProviderEnabled = true;

            compassFragment.OnLocationChange(myLocation);
		}

		@Override
		public void onProviderDisabled(String provider) {
            if ( provider.contains("network") )
                myLocation.NetworkProviderEnabled = false;
            else
                myLocation.GPSProviderEnabled = false;

            compassFragment.OnLocationChange(myLocation);

        }

	};


	/**
	 * Keeps the smoothed gravity and magnetic vectors between events, and counts events so it can
	 * decide when to stop dropping unreliable readings.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {

        long sensorChangeCounter = 0;
        long fusedReadingCounter = 0;
        boolean checkStatusUnreliable = true;

		public void onSensorChanged(SensorEvent event) {
			synchronized (this) {
                sensorChangeCounter ++;

                // Once more than 50 events arrive with no fused reading, unreliable events are
                // accepted from then on. If a fused reading comes first, they stay filtered.
                if (sensorChangeCounter > 50 && fusedReadingCounter == 0)
                    checkStatusUnreliable =false;

                // Accuracy 0 is SENSOR_STATUS_UNRELIABLE.
                if ((event.accuracy == 0) && checkStatusUnreliable)
                {
                    return;
                }

                // Cloning keeps the filter state separate from the event's array.
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
                    mGravity = lowPass(event.values.clone(), mGravity);
                if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
                    mGeomagnetic = lowPass(event.values.clone(), mGeomagnetic);
                // Raw orientation readings reach the fragment only until the first fused reading
                // succeeds. After that, only the fused path feeds it.
                if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && fusedReadingCounter == 0) {
					mOrientation = event.values.clone();
					compassFragment.onSensorChanged(mOrientation, mGeomagnetic);
				}

				// Fusion needs both a gravity vector and a magnetic vector; until each sensor has
				// reported once, this step is skipped.
				if (mGravity != null && mGeomagnetic != null) {

					boolean success = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
							mGravity, mGeomagnetic);
                    float[] values = new float[9];
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z,
                        values);

					if (success) {
						SensorManager.getOrientation(rotationMatrix, orientation);

                        // getOrientation gives azimuth, pitch and roll in radians; for example,
                        // π/2 becomes 90.
                        orientation[0] = (float) Math.toDegrees(orientation[0]);
                        orientation[1] = (float) Math.toDegrees(orientation[1]);
                        orientation[2] = (float) Math.toDegrees(orientation[2]);

                        fusedReadingCounter ++;
                        compassFragment.onSensorChanged(orientation, mGeomagnetic);
					}
				}
			}

		}

		// Smooths sensor readings with a simple low-pass filter
		protected float[] lowPass(float[] input, float[] output) {
			// The first call returns the input array itself, which becomes the stored state. After
			// that, each element moves 15% toward the new reading, in place. Example: stored 10
			// and new 20 gives 10 + 0.15 × 10 = 11.5.
			final float ALPHA = 0.15f;

			if (output == null)
				return input;

			for (int i = 0; i < input.length; i++) {
				output[i] = output[i] + ALPHA * (input[i] - output[i]);
			}
			return output;
		}

		// Reused on every event and changed only inside the synchronized block. The fragment
		// receives the same orientation array each time.
		float[] rotationMatrix = new float[9];
		float[] inclinationMatrix = new float[9];
		float[] mOrientation;
		float[] orientation = new float[3];
		float[] mGeomagnetic;
		float[] mGravity;

		// Accuracy changes are ignored here; unreliable readings are filtered per event in
		// onSensorChanged.
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

	};

}
