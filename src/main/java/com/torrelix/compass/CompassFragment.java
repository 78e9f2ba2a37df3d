/*
 * Drives the compass screen: it binds the layout's views, turns orientation readings into
 * rotations of the compass hand, and turns location updates into distance, speed, address and
 * provider-icon updates. The host activity feeds it sensor data through onSensorChanged and
 * location data through OnLocationChange. Both paths share the fields holding bearing, declination
 * and the last drawn angles, so each redraw starts from the previous one. Target and source
 * choices arrive from menus, dialogs and swipes, pass through SetTitle, onTargetLocationChange and
 * ChangeSourceLocation, and are saved to the shared Preferences. verifySensors must run before
 * onCreateView for the no-sensor layout to take effect.
 */
package com.torrelix.compass;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.places.ui.PlacePicker;
import com.torrelix.compass.activity.CompassActivity;
import com.torrelix.compass.activity.HelpActivity;
import com.torrelix.compass.activity.LocationManagerActivity;
import com.torrelix.compass.activity.LocationsMapActivity;
import com.torrelix.compass.activity.PrefActivity;
import com.torrelix.compass.animation.Rotate3dAnimation;
import com.torrelix.compass.animation.View3DFlipper;
import com.torrelix.compass.dialogs.LocationEditDlg;
import com.torrelix.compass.dialogs.LocationInfoDlg;
import com.torrelix.compass.entity.Preferences;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.entity.UserLocation;
import com.torrelix.compass.listeners.OnDialogCloseListner;

import java.util.List;

/**
 * UI For Compass
 */
@SuppressLint({ "ViewConstructor", "FloatMath" })
public class CompassFragment extends Fragment implements View.OnClickListener {
	
	// UI Componenets
	ViewGroup mCompassViewGroup;
	
	// Second flipper container; horizontal swipes flip it only while the compass flipper shows its
	// first view.
	ViewGroup mConstellationViewGroup;
	
	ImageView imgCompassBack;
	ImageView imgCompassDial;
	ImageView imgCompassHand;
	ImageView imgCompassGobek;
	ImageView imgNorthPointer;
	ImageView imgMyLocationInfo;
	
	TextView txtNorthAngel;
	TextView txtTargetDistance;
	TextView txtSpeed;
	TextView txtSourceLocation;
	
	ProgressBar prgAmbientMagneticNoise;
	TextView txtAmbientMagneticNoiseInfo;
	
	View3DFlipper mCompassViewFlipper;
	View3DFlipper mConstellationViewFlipper;
	
	RotateAnimation anmCompassHandAnimation;
	
	// Angles, in degrees, that the dial and the hand were last drawn at; each new RotateAnimation
	// starts from these, so the hand turns from where it is rather than jumping.
	float fCompassDialLastAngle;
	float fCompassHandLastAngle;
	
	// Application Global Data.
	private Boolean viewInitialized = false;
	// Set by verifySensors; once true, onSensorChanged ignores readings and OnLocationChange turns
	// the hand straight to the bearing instead.
	private Boolean magneticSensorNotFound = false;
	
	UserLocation myLocation = null;
	TargetLocation targetLocation = null;
	LocationFactory mLocationFactory;
	
	// Dialogs
	LocationInfoDlg mLocationInfoDlg;
	
	AlertDialog targetLocationDlg = null;
	
	// Preferences
	Preferences mPreferences = null;
	
	// Private Variables
	float lastOrientation[] = null;
	// Last sensor values kept so that OnLocationChange can redraw the hand with a forced refresh
	// before any new reading arrives.
	float lastMagneticField[] = null;
	// Bearing to the target in degrees, kept in 0..360 after OnLocationChange; it is 0 when the
	// target is not a physical place.
	float fLocationBearing = 0f;
	// Degrees subtracted from the azimuth in onSensorChanged; forced to 0 when the target is
	// Magnetic North.
	float fMagneticDeclination = 0f;
	
	// When false, OnLocationChange drops updates whose location is not user-defined, so a saved
	// source is not overwritten by a provider fix.
	boolean autoDetectUserLocation = true;
	
	// True when there is a fix or any provider is enabled; onSensorChanged falls back to Magnetic
	// North when it is false.
	boolean isLocationAvailable = false;
	
	// Azimuth used by a tap on the compass; each tap adds 25 degrees.
	int direction = 0;
	
	// Written by the background address lookup and read by UpdateSourceAddress after it is posted
	// to mHandler.
	String mSourceAddress = "";
	
	// Created with the fragment and used to post the address update from the worker thread back to
	// the thread that owns the views.
	final Handler mHandler = new Handler();

	// Fling thresholds: distance along the swipe axis in pixels, and speed in pixels per second.
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 50;

	/**
	 * Fragment onCreateView
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is not attached to the container here; the framework attaches the returned view
		// itself.
		View view = inflater.inflate(R.layout.compass, container, false);
		Activity context = getActivity();
		
		// Setup Compass UI Controls
		imgCompassBack = view.findViewById(R.id.imgCompassBack);
		// Every field below must be bound before bindEventListeners runs, because it sets
		// listeners on these views.
		imgCompassDial = view.findViewById(R.id.imgCompassDial);
		imgCompassHand = view.findViewById(R.id.imgCompassHand);
		imgCompassGobek = view.findViewById(R.id.imgCompassGobek);

		imgNorthPointer = view.findViewById(R.id.imgNorthPointer);
		imgMyLocationInfo = view.findViewById(R.id.imgMyLocationInfo);

		txtNorthAngel = view.findViewById(R.id.txtNorthAngel);
		txtTargetDistance = view.findViewById(R.id.txtTargetDistance);
		txtSpeed = view.findViewById(R.id.txtSpeed);
		txtSourceLocation = view.findViewById(R.id.txtSourceLocation);
		
		prgAmbientMagneticNoise = view.findViewById(R.id.prgAmbientMagneticNoise);
		txtAmbientMagneticNoiseInfo = view.findViewById(R.id.txtAmbientMagneticNoiseInfo);

		// find the 3d flipper view group
		mCompassViewGroup = view.findViewById(R.id.frmCompassContainer);
		// These two containers are what the two View3DFlipper instances below animate.
		mConstellationViewGroup = view.findViewById(R.id.frmConstellationContainer);
		
		// Setup Location Factory
		mLocationFactory = new LocationFactory(context);
				
		// Setup Location Controls
		autoDetectUserLocation = true;

		// Bind Controls Event Listeners
		bindEventListeners();

		// Load Preferences
		mPreferences = Preferences.getInstance(context);
		// Loaded before the initial values below, which read destinationLocation, sourceLocation
		// and distanceUnit.
		mPreferences.loadPreferences();

		// Create the view flippers.
		mCompassViewFlipper = new View3DFlipper(mCompassViewGroup, 1, Rotate3dAnimation.Rotate_Axis.X_AXIS);
		// The compass flipper turns about the X axis for vertical swipes; the other turns about
		// the Y axis for horizontal swipes.
		mConstellationViewFlipper = new View3DFlipper(mConstellationViewGroup, 1, Rotate3dAnimation.Rotate_Axis.Y_AXIS);

		// Rest of UI
		viewInitialized = true;
				
		// verifySensors may already have run, so the layout switches to manual-north mode here,
		// once the views exist.
		if (magneticSensorNotFound) {
			prgAmbientMagneticNoise.setVisibility(View.INVISIBLE);
			txtAmbientMagneticNoiseInfo.setVisibility(View.INVISIBLE);
			imgNorthPointer.setVisibility(View.VISIBLE);
			txtNorthAngel.setText("Orient your Device so that below pointer points to North.");
		}

		// Set Initial Values
		SetTitle(mPreferences.destinationLocation);
		// viewInitialized is already true, so these calls update the views instead of returning
		// early.
		onTargetLocationChange();
		// myLocation is null on first creation, so this only shows an empty speed line until the
		// activity supplies a location.
		OnLocationChange(myLocation);
		// A fragment that the system restores is created before the activity hands it a location.
		if (myLocation != null)
			ChangeSourceLocation(mPreferences.sourceLocation);
		
		// The view is returned only after listeners and initial values are in place.
		return view;
	}
	
	/**
	 * Set Title of Application; when it names a known location, that location
	 * becomes the target and its icon is shown in the action bar.
	 * 
	 * @param title
	 *            Title string.
	 */
	private void SetTitle(String title) {
		// The activity title carries the target name; onTargetLocationChange and onSensorChanged
		// read it back from there.
		getActivity().setTitle(title);

		if (mLocationFactory != null) {
			// A name the factory does not know leaves targetLocation null; onTargetLocationChange
			// then falls back to Magnetic North.
			targetLocation = mLocationFactory.getLocationByName(title.trim());

			// Set Icon
			if (targetLocation != null) {
				// The action bar icon is only changed on API 14 and above.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					getActivity().getActionBar().setTitle(title);
					getActivity().getActionBar().setIcon(targetLocation.getIconResource());
				}
			}
		}
	}
	
	/**
	 * Gets current target location.
	 * 
	 * @return
	 */
	public TargetLocation getTargetLocation() {
		// May be null before a title has been resolved.
		return targetLocation;
	}
	
	/**
	 * Gets current source location.
	 * 
	 * @return
	 */
	public UserLocation getSourceLocation() {
		// Null until OnLocationChange has been called with a location.
		return myLocation;
	}

	/**
	 * Verify Application Sensors, this is critical for Compass to even work.
	 * 
	 * @param sensorManager
	 * @param activity
	 */
	public void verifySensors(SensorManager sensorManager, Activity activity) {
		// Only the magnetic field sensor is checked; when it is missing, the user is told to point
		// the device north by hand.
		if (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) == null) {
			new AlertDialog.Builder(activity)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("Sensor Not Found")
					.setMessage(
							"Unfortunately, it appears that your Device either doesn't have the Magnetic Sensor, or it's not working properly.\n\nYou will need to point this Device to North to get the correct direction.")
					.setPositiveButton("OK", null).show();

			// Set after the dialog is shown; onCreateView reads it to hide the noise gauge and
			// show the north pointer.
			magneticSensorNotFound = true;
		}
	}

	/**
	 * On Fragment closes
	 */
	public void close() {
		// The factory exists only after onCreateView, hence the null check.
		if (mLocationFactory != null) {
			mLocationFactory.close();
		}
	}

	/**
	 * Hide soft keyboard from screen
	 */
	public void hideSoftKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Relies on a view in the activity having focus to get the window token.
		inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
	}

	/**
	 * Resolves the target location from the activity title and saves it to
	 * the preferences.
	 */
	protected void onTargetLocationChange() {
		// Does nothing before onCreateView or while detached, when there are no views or factory
		// to use.
		if (viewInitialized && getActivity() != null && getActivity().getTitle() != null) {
			String locationName = getActivity().getTitle().toString();

			// Fall back to Magnetic North when the title names no known location.
			targetLocation = mLocationFactory.getLocationByName(locationName.trim());
			// Example: a title of "Cafe" with no matching entry turns into the Magnetic North
			// target, its provider string becomes the title, and "Magnetic North" is saved.
			if (targetLocation == null) {
				targetLocation = mLocationFactory.getLocationByName("Magnetic North");
				SetTitle(targetLocation.getProvider());
				locationName = "Magnetic North";
			}

            // save preference.
			mPreferences.destinationLocation = locationName;
            // The saved name is restored as the title by SetTitle in the next onCreateView.
            mPreferences.savePreferences();
		}
	}
	
	/**
	 * Bind event listener on controls
	 */
	protected void bindEventListeners() {
		// These three views all open the my-location dialog through onClick.
		txtTargetDistance.setOnClickListener(this);
		imgMyLocationInfo.setOnClickListener(this);
		txtSpeed.setOnClickListener(this);

		imgCompassBack.setOnClickListener(this);
		
		// Gestures go on imgCompassBack, which already has a click listener, so taps and flings
		// share that view.
		BindCompassDialGestures();
	}
	
	/**
	 * Bind gestures on compass dial to implement show/hide of views.
	 */
	private void BindCompassDialGestures() {
		GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Double tap and long press only defer to the default behaviour.
				return super.onDoubleTap(e);
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Any exception while reading the events is swallowed, so a bad fling does
				// nothing.
				try {
					// swipe right to left
					if (e1.getX() > e2.getX() && Math.abs(e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// Example: a fling from x=400 to x=250 at 300 px/s is 150 px (over 100),
						// so the second flipper steps back, but only while the compass flipper
						// shows index 0.
						if (mCompassViewFlipper.getCurrentIndex() == 0) {
							mConstellationViewFlipper.ShowPreviousView();
						}
					}
					// swipe left to right
					else if (e1.getX() < e2.getX() && e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
						// Left-to-right flings step the second flipper forward under the same
						// index-0 condition.
						if (mCompassViewFlipper.getCurrentIndex() == 0) {
							mConstellationViewFlipper.ShowNextView();
						}
					}
					// swipe bottom to top
					else if (e1.getY() > e2.getY() && Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						// Vertical flings always flip the compass flipper, whatever view it shows.
						mCompassViewFlipper.ShowNextView();
					}
					// swipe top to bottom
					else if (e1.getY() < e2.getY() && Math.abs(e1.getY() - e2.getY()) > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
						mCompassViewFlipper.ShowPreviousView();
					}
				} catch (Exception e) {
					// nothing
				}

				// Returning false reports the fling as not handled.
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				super.onLongPress(e);
			}
		};

		// The detector is final because the touch listener below captures it.
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), simpleOnGestureListener);

		View.OnTouchListener compassDialTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The view's own touch handling, which fires the click listener, runs only for
				// events this returns false for, which are those the detector reports as handled.
				return !gestureDetector.onTouchEvent(event);
			}
		};

		// Only the compass back image gets gestures; the dial image has no listener bound in this
		// class.
		imgCompassBack.setOnTouchListener(compassDialTouchListener);
	}
	
	/**
	 * Show Toast Message
	 * 
	 * @param message
	 */
	public void ShowToastMessage(String message) {
		// Short toast centred on screen rather than at the default bottom position.
		Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Set controls position where required
	 * 
	 * @param w
	 * @param h
	 */
	protected void setControlPositions(int w, int h) {
		// Example: w=1000, h=1600 and a measured width of 800 give a padding of 80 and a top
		// margin of (1600-800)/2-30 = 370.
		int padding = (int) (w * 0.08);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) imgCompassBack.getLayoutParams();
		// Centres the back image vertically using its measured width, so a layout pass must
		// already have measured it.
		params.topMargin = (h - imgCompassBack.getMeasuredWidth()) / 2 - 30;

		// Insets the noise gauge by 8% of the width on each side.
		prgAmbientMagneticNoise.setPadding(padding, 0, padding, 0);
	}

	/**
	 * Launch Map API to show directions from current location to target
	 * location.
	 */
	public void showDirectionsInMap() {
		// Check if target location has location set.
		if (targetLocation == null || !targetLocation.isPhysicalLocation()) {
			// Non-physical targets such as Magnetic North have no coordinates to route to.
			ShowToastMessage("Can not show direction map to North.");
		} else if (myLocation == null || myLocation.getLocation() == null) {
			// A source entry without a fix also has no start point.
			ShowToastMessage("Can not show direction map as current location is not set/found.");
		} else {
			// Start and destination are written as latitude,longitude pairs in the saddr and daddr
			// parameters.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
					Uri.parse("http://maps.google.com/maps?saddr=" + String.valueOf(myLocation.getLocation().getLatitude()) + "," + String.valueOf(myLocation.getLocation().getLongitude()) + "&daddr=" + String.valueOf(targetLocation.getLatitude()) + ","
							+ String.valueOf(targetLocation.getLongitude())));
			// Names the maps app component directly, so startActivity needs that app installed to
			// resolve the intent.
			intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			getActivity().startActivity(intent);
		}
	}
	
	/**
	 * Set the target location, or open the add/manage screens for the special
	 * entries.
	 * 
	 * @param newLocation
	 */
	public void setTargetLocation(String newLocation) 
	{
		// "Add New" and "Manage" are reserved names handled here; any other string is taken as a
		// target name.
		if(newLocation.equals("Add New"))
		{
			PickNewLocation();
		}
		else if(newLocation.equals("Manage"))
		{
			Intent locationManagerIntent = new Intent(getActivity(), LocationManagerActivity.class);
			putLocationInIntent(locationManagerIntent);
			// Started from the activity so that its result handler receives request code 120.
			getActivity().startActivityForResult(locationManagerIntent, 120);
		}
		else
		{
			SetTitle(newLocation);
			// SetTitle resolves the target, then this call falls back to Magnetic North if needed
			// and saves the name.
			onTargetLocationChange();
		}
	}
	
	/**
	 * Show Target Location Dialog with locations available
	 */
	public void ShowTargetLocationDlg() {
		// The list order defines the dialog rows, so an index maps straight to a name.
		List<TargetLocation> locations = mLocationFactory.getAvailableTargetLocations();

		final CharSequence[] items = new CharSequence[locations.size()];
		for (int i = 0; i < locations.size(); i++) {
			// Items hold names only; the chosen name is resolved again through SetTitle.
			items[i] = locations.get(i).getLocationName();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Pick Target Location");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// targetLocationDlg is assigned below before the dialog is shown, so it is set
				// when a row is clicked.
				targetLocationDlg.dismiss();
				// A reserved name picked here goes through the same add and manage handling as
				// from the menu.
				setTargetLocation(items[item].toString());
			}
		});

		// Kept in a field so the click handler can dismiss it.
		targetLocationDlg = builder.create();
		targetLocationDlg.show();

		return;
	}
	
	// Opens the location info dialog for the current source; on close, the chosen source name goes
	// through ChangeSourceLocation.
	public void ShowMyLocationDlg()
	{
		// myLocation may still be null at this point, and the dialog receives it as is.
		mLocationInfoDlg = new LocationInfoDlg(getActivity(), myLocation);
		mLocationInfoDlg.setOnDialogCloseListener(new OnDialogCloseListner()
		{
			@Override
			public void onDialogClose() {
				// Read on close, so whatever the user picked in the dialog is applied.
				String newLocation = mLocationInfoDlg.getSourceLocation();
				
				ChangeSourceLocation(newLocation);
			}			
		});
		
		// Nothing changes until the dialog reports it was closed.
		mLocationInfoDlg.ShowDialog();
	}
	
	/**
	 * launch location map activity.
	 */
	protected void showLocationsMap() 
	{
		// The map screen receives the current position, when one exists, through
		// putLocationInIntent.
		Intent locationsMapsIntent = new Intent(getActivity(), LocationsMapActivity.class);
		
		// Leaves the intent unchanged when there is no fix.
		putLocationInIntent(locationsMapsIntent);
		
		// Started from the activity, like the Manage screen, so its 120 handler reloads the targets.
		getActivity().startActivityForResult(locationsMapsIntent, 120);
	}
	
	/**
	 * put the location information in intent object.
	 * 
	 * @param intent
	 */
	public void putLocationInIntent(Intent intent)
	{
		// Without a source fix, the USER_LOCATION extra is not added at all.
		if(getSourceLocation() != null && getSourceLocation().getLocation() != null)
		{
			// Array order is longitude first, then latitude; receivers must read it in that order.
			double[] locationInfo = new double[2];
			Location loc = getSourceLocation().getLocation();
			
			locationInfo[0] = loc.getLongitude();
			locationInfo[1] = loc.getLatitude();
			
			// Stored as a double array extra under USER_LOCATION.
			intent.putExtra("USER_LOCATION", locationInfo);
		}
	}
	
	/**
	 * On Options Menu Item Events
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Shared by the settings and help cases.
		Intent intent;

		// Every item, handled or not, is reported as consumed by the return below.
		switch (item.getItemId()) {
			case R.id.mnuTargetLocation:
				// Each case delegates to a method that is also reachable from clicks or dialogs.
				ShowTargetLocationDlg();
				break;
	
			case R.id.mnuMyLocation:
				ShowMyLocationDlg();
				break;
	
			case R.id.mnuAddLocation:
				PickNewLocation();
				break;
	
			case R.id.mnuMapMode:
				showDirectionsInMap();
				break;
	
			case R.id.mnuSettings:
				// Launch Preferences Activity.
				intent = new Intent(getActivity(), PrefActivity.class);
	
				// Request code 100 lets the activity tell a return from settings apart from the
				// 120 location results.
				getActivity().startActivityForResult(intent, 100);
	
				break;
	
			case R.id.mnuHelp:
				intent = new Intent(getActivity(), HelpActivity.class);
				getActivity().startActivity(intent);
	
				break;
	
			case R.id.mnuMap:
				showLocationsMap();
				break;
	
			default:
				break;
		}

		// Returning true for every item, including unknown ones, stops further menu dispatch.
		return true;
	}
	
	
	/**
	 * On Event handlers [UIEvent]
	 */
	@Override
	public void onClick(View v) {
		// One listener serves every view bound in bindEventListeners.
		switch (v.getId()) {
			case R.id.txtTargetDistance:
			case R.id.txtSpeed:
			case R.id.imgMyLocationInfo:
				// Distance, speed and the location icon all open the same source dialog.
				ShowMyLocationDlg();
				break;
						
			case R.id.imgCompassBack:
			case R.id.imgCompassDial:
				// Example: starting from 0, three taps give azimuths 25, 50 and 75, each fed
				// through the normal sensor path with fixed pitch, roll and field values.
				direction = (direction + 25);
				float[] orientation = { direction, 0.34f, 0.23f };
				// The fixed field (1, 2, 3) has magnitude about 3.74 µT, which is what the noise
				// gauge then shows.
				onSensorChanged(orientation, new float[] {1.0f,2.0f,3.0f});

				break;					
	
			case R.id.mnuMapMode:
				// Asks for confirmation before deleting the current target from the factory's
				// store.
				new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirm Deletion")
						.setMessage("Are you sure you want to delete " + targetLocation.getLocationName() + " location?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// After deletion the target falls back to Magnetic North and that
								// name is saved.
								mLocationFactory.deleteLocation(targetLocation.getDatabaseID());
								SetTitle("Magnetic North");
								onTargetLocationChange();
							}
						}).setNegativeButton("No", null).show();
				// A "No" answer closes the dialog without changes.
				break;
	
			default:
				break;
		}
	}
	
	/**
	 * Launch place picker to let user either search for place or pick it by
	 * browsing on map.
	 */
	protected void PickNewLocation() {
		// Any exception while building or starting the place picker falls back to the manual entry
		// dialog.
		try {
			PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
			// The result comes back to the activity under CompassActivity.PLACE_PICKER_REQUEST.
			getActivity().startActivityForResult(builder.build(getActivity()), CompassActivity.PLACE_PICKER_REQUEST);
		} catch (Exception ex) {
			// "auto" lets the dialog's close handler decide whether the new place is a source or a
			// target.
			OpenAddNewLocDialog("auto");
		}
	}
	
	/**
	 * Open New Location Dialog
	 * 
	 * @param locType
	 *            location type in which new added location should be put i.e.
	 *            either destination or source. Destination is target location
	 *            for compass and source is my location
	 */
	protected void OpenAddNewLocDialog(String locType) {
		// Final so the close listener can read the entered location.
		final LocationEditDlg addDialog = new LocationEditDlg(getActivity());
		// Copied into a final local for the anonymous listener.
		final String locationType = locType;
		addDialog.setOnDialogCloseListener(new OnDialogCloseListner() {
			@Override
			public void onDialogClose() {
				// The name is trimmed because it is looked up by name afterwards.
				String newLocation = addDialog.getNewLocation().getLocationName().trim();

				String newLocType = locationType;
				// With "auto" and a known source, the type is chosen by comparing latitudes.
				if (myLocation != null && newLocType != null && newLocType.equals("auto")) {
					// Example: a new latitude within 0.0000001 of the current fix is treated as
					// the user's own position and becomes the source; any other latitude becomes
					// the target.
					if (myLocation.getLocation() != null && Math.abs(addDialog.getNewLocation().getLatitude() - myLocation.getLocation().getLatitude()) < 0.0000001) {
						newLocType = "source";
					} else {
						newLocType = "destination";
					}
				}

				// If myLocation was null, the type stays "auto", neither branch runs, and only the
				// reload below happens.
				if (newLocType.equals("source")) {
					ChangeSourceLocation(newLocation);
				} else if (newLocType.equals("destination")) {
					// Same path as picking a target from the list.
					SetTitle(newLocation);
					onTargetLocationChange();
				}
				((CompassActivity)getActivity()).reloadTargetLocations();
			}
		});
		// The dialog receives the current source, which may be null.
		addDialog.ShowDialog(myLocation);
	}
	
	// Applies a source choice by name: "Auto Detect" returns to provider fixes, "+ Add New
	// Location" opens the entry dialog, and any other name is a saved location that pins the
	// source. The Auto Detect and named branches require myLocation to be non-null; the name is
	// saved in every case and the display is refreshed.
	public void ChangeSourceLocation(String newLocation)
	{
		// Clearing the location leaves the source empty until the next provider update, which
		// autoDetectUserLocation=true lets through.
		if (newLocation.equals("Auto Detect")) {
			myLocation.setLocation(null);
			autoDetectUserLocation = true;
		} else if (newLocation.equals("+ Add New Location")) {
			// The dialog's close handler calls back here with the real name.
			OpenAddNewLocDialog("source");
		} else if (mLocationFactory != null) {
			// An unknown name gives a null location, which is passed to setLocation as is.
			TargetLocation location = mLocationFactory.getLocationByName(newLocation);
			myLocation.setLocation(location);
			// Turning auto-detect off makes OnLocationChange ignore later non-user-defined
			// updates.
			autoDetectUserLocation = false;
		}

		// Save Location to settings.
		if (mPreferences != null) {
			// onCreateView restores the source from this value.
			mPreferences.sourceLocation = newLocation;
			mPreferences.savePreferences();
		}

		// Redraws distance, speed and icons for the new source.
		OnLocationChange(myLocation);
	}

	/**
	 * Load Preferences for this class.
	 */
	public void ReLoadPreferences() {
		// Reloaded, then redrawn, so a change such as km to miles shows right away.
		mPreferences.loadPreferences();
		// Re-run with the current location so the new units apply.
		OnLocationChange(myLocation);
	}
	
	/**
	 * On Location Changes
	 * 
	 * @param location
	 */
	public void OnLocationChange(final UserLocation location) {
		// Example: with a saved source pinned (auto-detect off), a GPS update that is not
		// user-defined returns here and the pinned source stays.
		if (!autoDetectUserLocation && location != null && !location.isUserDefined()) {
			return;
		}

		// Stored before the view check, so a location passed in early is kept for later use.
		myLocation = location;

		// Set only when there is a usable fix or a user-defined location; it gates the distance
		// and speed block below.
		boolean goAhead = false;

		if (viewInitialized) {
			if (myLocation != null) {
				// Status is checked only for the GPS and network providers; with neither enabled,
				// the cell tower message is shown instead.
				if (myLocation.GPSProviderEnabled || myLocation.NetworkProviderEnabled) {
					if (myLocation.ProviderStatus == LocationProvider.OUT_OF_SERVICE) {
						txtTargetDistance.setText("Location provider is out of service.");
						imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_error);
					} else if (myLocation.ProviderStatus == LocationProvider.TEMPORARILY_UNAVAILABLE) {
						txtTargetDistance.setText("Location provider is temporarily unavilable.");
						imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_error);
					} else {
						goAhead = true;
					}
				} else {
					imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_finding);

					if (myLocation.CellTowerProviderEnabled) {
						txtTargetDistance.setText("Finding location using Cell Tower...");
					} else {
						txtTargetDistance.setText("Enable WiFi or Data Connection.");
						imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_error);
					}
				}

				// A user-defined source always counts as usable and gets the saved icon,
				// overriding any error icon set above.
				if (myLocation.isUserDefined()) {
					imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_saved);
					goAhead = true;
				}

				// update loction availability.
				isLocationAvailable = myLocation.getLocation() != null || myLocation.GPSProviderEnabled || myLocation.NetworkProviderEnabled || myLocation.CellTowerProviderEnabled;

				// update location icon based on provider.
				Location curlocation = myLocation.getLocation();
				// Provider fixes pick the icon by provider name; user-defined entries keep the
				// saved icon.
				if (isLocationAvailable && !myLocation.isUserDefined() && curlocation != null) {
					goAhead = true;

					if (curlocation.getProvider() == "CellTower") {
						imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_tower);
					} else if (curlocation.getProvider().equals("gps")) {
						imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_gps);
					} else {
						imgMyLocationInfo.setImageResource(R.drawable.ic_action_loc_network);
					}
				}
			}

			// Distance and speed need a target, a fix and goAhead; otherwise the speed line is
			// cleared.
			if (targetLocation != null && myLocation != null && myLocation.getLocation() != null && goAhead) {
				float distance = 0f;
				float speed = 0f;

				if (myLocation != null && myLocation.getLocation() != null) {
					// Declination at the current position, taken from the geomagnetic field model
					// for the fix.
					fMagneticDeclination = myLocation.GetGeomagneticField().getDeclination();
					if (targetLocation.getLocationName().equals("Magnetic North")) {
						// The Magnetic North target needs no correction, since the hand should
						// follow the magnetic reading.
						fMagneticDeclination = 0f;
					}

					if (!targetLocation.isPhysicalLocation()) {
						fLocationBearing = 0f;
					} else {
						// bearingTo gives degrees east of true north in -180..180; distanceTo
						// gives metres.
						fLocationBearing = myLocation.getLocation().bearingTo(targetLocation);
						distance = myLocation.getLocation().distanceTo(targetLocation);
					}

					// Speed is in metres per second.
					speed = myLocation.getLocation().getSpeed();

					if (fLocationBearing < 0f) {
						// Maps the bearing into 0..360: -45 becomes 315.
						fLocationBearing = 360.0f + fLocationBearing;
					}
				}

				String distanceUnitString = "km";
				String speedUnitString = "km/h";
				// Defaults convert m/s to km/h (x3.6) and metres to km (x0.001).
				double speedMultiplyFactor = 3.6;
				double distanceMultiplyFactor = 0.001;

				if (mPreferences.distanceUnit.equals("Miles")) {
					distanceUnitString = "mi";
					speedUnitString = "mph";
					// Example: 12345 m shows as 12.35 km, or 7.67 mi with the miles factor; 10 m/s
					// shows as 36.00 km/h, or 22.37 mph.
					speedMultiplyFactor = 2.23694;
					distanceMultiplyFactor = 0.000621371;
				}

				if (targetLocation != null && targetLocation.isPhysicalLocation()) {
					txtTargetDistance.setText(" Distance: " + String.format("%.2f", distance * distanceMultiplyFactor) + " " + distanceUnitString);
				} else {
					txtTargetDistance.setText(" Distance: N/A");
				}

				// Speed is shown only for live non-cell fixes; user-defined and cell tower sources
				// leave it blank.
				if (myLocation != null && myLocation.getLocation() != null && myLocation.getLocation().getProvider() != null && !myLocation.getLocation().getProvider().equals("CellTower") && !myLocation.isUserDefined()) {
					txtSpeed.setText(String.format("%.2f", speed * speedMultiplyFactor) + " " + speedUnitString);
				} else {
					txtSpeed.setText("");
				}

			} else {
				txtSpeed.setText("");
			}
			
			if(myLocation != null && myLocation.getLocation() != null)
			{
				if(myLocation.isUserDefined())
				{
					// A user-defined source shows its provider string at once, before the address
					// arrives.
					txtSourceLocation.setText(myLocation.getLocation().getProvider());
				}
				
				// Resolve the address off the UI thread, then post the update.
				Thread thread = new Thread()
				{
					@Override
					public void run() {
						// The address lookup runs on this worker thread; the views are only
						// touched after the post.
						mSourceAddress = myLocation.getLocationAddress(getActivity());
						mHandler.post(UpdateSourceAddress);
					}
				};
				thread.start();
			}
		
			if (isLocationAvailable) {
				// Stops any running dial animation once location is available.
				imgCompassDial.clearAnimation();
			}

			if (lastOrientation != null) {
				// Forced redraw so the hand reflects the new bearing without waiting for the next
				// sensor reading.
				onSensorChanged(lastOrientation, lastMagneticField, true);
			}
			
			// Without a magnetic sensor, onSensorChanged returns early, so the hand is turned here
			// straight to the bearing, assuming the device faces north.
			if (magneticSensorNotFound) {
				AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
				// Rotates about the image centre, from the last drawn angle to the bearing.
				anmCompassHandAnimation = new RotateAnimation(fCompassHandLastAngle, fLocationBearing, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anmCompassHandAnimation.setDuration(200);
				anmCompassHandAnimation.setFillAfter(true);
				anmCompassHandAnimation.setInterpolator(interpolator);

				imgCompassHand.startAnimation(anmCompassHandAnimation);
				
				// Kept so the next animation starts from this angle.
				fCompassHandLastAngle = fLocationBearing;
			}
		}
	}

	// Runs on the handler's thread after the worker has set mSourceAddress, so the views are
	// updated there.
	final Runnable UpdateSourceAddress = new Runnable() {
		public void run() {
			String tAddress = "";
			
			// User-defined sources show their name on the first line, then the resolved address.
			if(myLocation.isUserDefined()) 
			{
				 tAddress = myLocation.getLocation().getProvider();
			}

			txtSourceLocation.setText(tAddress + "\n" + mSourceAddress);
			
			// Re-resolves the target from the title after the source display changes.
			onTargetLocationChange();
		}
	}; 
	
	// Normal sensor entry point; redraws only when the angle change passes the thresholds.
	public void onSensorChanged(float[] orientation, float[] magneticField) {
		onSensorChanged(orientation, magneticField, false);
	}
	
	/**
	 * Compass hand rotation will be managed by this method. Any further changes
	 * in compass hand will go here..
	 */
	public void onSensorChanged(float[] orientation, float[] magneticField, boolean forceRefresh) {
		// Readings are ignored before the views exist and when there is no magnetic sensor.
		if (!viewInitialized || magneticSensorNotFound) {
			return;
		}

		// Values are truncated to whole degrees, so a reading of 45.9 counts as 45.
		float azimuthAngle = (int) orientation[0];
		float pitch = (int) orientation[1];
		float roll = (int) orientation[2];

		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		
		// Fix angle with magnetic declenation.
		azimuthAngle = azimuthAngle - fMagneticDeclination;

		// calculate direction gonna point.
		float locDirection = fLocationBearing - azimuthAngle;

		// Redraws on a forced refresh, or when the azimuth moved more than 0.5 and less than 180
		// degrees; larger jumps are not animated, but the stored angles still update below.
		if (forceRefresh
				|| (Math.abs(fCompassDialLastAngle - azimuthAngle) > 0.5d && Math.abs(fCompassDialLastAngle - azimuthAngle) < 180)) {
			// The current target name is read from the activity title.
			String targetLocationName = getActivity().getTitle().toString();

			// if location switched previously and no gps signal to receive
			// in background
			if (!isLocationAvailable && !targetLocationName.equals("Magnetic North")) {
				// With no location source, the target drops to Magnetic North and bearing and
				// declination reset, so the hand shows north.
				setTargetLocation("Magnetic North");
				fLocationBearing = 0;
				fMagneticDeclination = 0;
			} else if (targetLocation != null && isLocationAvailable && !targetLocation.getProvider().equals(targetLocationName)) {
				// Realigns the title with the resolved target when they differ.
				setTargetLocation(targetLocation.getProvider());
			}

			// The hand is animated when there is a fix, or for Magnetic North, which needs none.
			if (myLocation != null && (myLocation.getLocation() != null || targetLocationName.equals("Magnetic North"))) {
				anmCompassHandAnimation = new RotateAnimation(fCompassHandLastAngle, locDirection, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				anmCompassHandAnimation.setDuration(200);
				anmCompassHandAnimation.setFillAfter(true);
				anmCompassHandAnimation.setInterpolator(interpolator);

				imgCompassHand.startAnimation(anmCompassHandAnimation);
			}
		}

		// Set CompassDialLastAngle and CompassHand last angle after
		// rotating.
		fCompassDialLastAngle = azimuthAngle;
		fCompassHandLastAngle = locDirection;
		
		// A copy is kept, so later changes to the caller's array do not alter the forced redraw in
		// OnLocationChange.
		lastOrientation = new float[] { orientation[0], orientation[1], orientation[2] };
		// The field array is kept by reference.
		lastMagneticField = magneticField;

		// The azimuth passed on is the raw value, without the declination correction.
		int[] orientationInt = { (int) orientation[0], (int) pitch, (int) roll };
		UpdateOrientationView(orientationInt);

		// update ambient magnetic noise progress
		UpdateAmbientMagneticNoise(magneticField);
	}
	
	// Eases a compass angle toward a new value, moving halfway when the change is within 30
	// degrees and jumping otherwise, with wrap-around at 0/360. Example: old 10 and new 20 give
	// 15; old 350 and new 10 wrap to a gap of 20 and give (350+10+360)%360 = 0; old 10 and new 60
	// jump to 60.
	protected float SmoothCompassValue(float oldCompass, float newCompass) {
		// Smooth Compass
		float smoothFactorCompass = 0.5f;
		float smoothThresholdCompass = 30.0f;

		if (Math.abs(newCompass - oldCompass) < 180) {
			if (Math.abs(newCompass - oldCompass) > smoothThresholdCompass) {
				oldCompass = newCompass;
			} else {
				oldCompass = oldCompass + smoothFactorCompass * (newCompass - oldCompass);
			}
		} else {
			if (360.0 - Math.abs(newCompass - oldCompass) > smoothThresholdCompass) {
				oldCompass = newCompass;
			} else {
				if (oldCompass > newCompass) {
					oldCompass = (oldCompass + smoothFactorCompass * (((360 + newCompass - oldCompass) % 360))
							+ 360) % 360;
				} else {
					oldCompass = (oldCompass - smoothFactorCompass * (((360 - newCompass + oldCompass) % 360))
							+ 360) % 360;
				}
			}
		}

		return oldCompass;
	}
	
	// Shows the field strength as the vector length sqrt(x²+y²+z²). Example: (30, 0, 40) gives 50,
	// so the gauge is set to 50 and the text reads 50.00 µT; a null array shows 0.
	protected void UpdateAmbientMagneticNoise(float[] magneticField) {
		float magAbsVal = 0;

		if (magneticField != null && magneticField.length >= 2) {
			magAbsVal = (float) Math.sqrt(magneticField[0] * magneticField[0] + magneticField[1] * magneticField[1] + magneticField[2] * magneticField[2]);
		}

		// The progress is the magnitude truncated to an int.
		prgAmbientMagneticNoise.setProgress((int) magAbsVal);
		txtAmbientMagneticNoiseInfo.setText("Ambient Magnetic Field: " + String.format("%.2f", magAbsVal) + " µT");
	}
	
	// Writes azimuth, compass point, pitch, roll and, when positive, the bearing. Azimuths are
	// first moved into 0..360 (-10 becomes 350); values above 22 and below 338 fall into 45-degree
	// sectors (100 is E), and the rest are N.
	protected void UpdateOrientationView(int[] orientation) {
		String direction;
		
		int azimuth = orientation[0];
		if(azimuth < 0) azimuth = azimuth + 360;
		// Each sector upper bound is inclusive: 67 is NE, 68 is E.
		if(azimuth > 22 && azimuth < 338)
		{
			if(azimuth <= 67)
				direction = "NE";
			else if(azimuth <= 112)
				direction = "E";
			else if(azimuth <= 157)
				direction = "SE";
			else if(azimuth <= 202)
				direction = "S";
			else if(azimuth <= 247)
				direction = "SW";
			else if(azimuth <= 292)
				direction = "W";
			else
				direction = "NW";
		}
		else
		{
			direction = "N";
		}
			
		String displayText = "Azimuth: " + String.valueOf(azimuth) + "° " + direction + ", Pitch:" + String.valueOf(orientation[1]) + ", Roll: " + String.valueOf(orientation[2]);

		// A bearing of 0, as for Magnetic North, is left out of the text.
		if (fLocationBearing > 0) {
			displayText = displayText + ", Bearing: " + String.format("%.1f", fLocationBearing);
		}

		txtNorthAngel.setText(displayText);
	}
}
