/*
 * Shows saved locations or geocoded search results as markers on a map, and lets the user add,
 * drag and save locations. onCreate reads the intent, which may switch on search mode and supply
 * the user's position, and then requests the map. onMapReady either plots the saved physical
 * locations or runs the search, and onMapLoaded frames whatever markers exist by then. A search
 * geocodes on a worker thread, optionally widening a box around the user's position, then posts
 * the markers on the UI thread. On that thread a proximity search also asks the Places API for
 * predictions, whose markers arrive later through AutocompletePredictionCallback.
 */
package com.torrelix.compass.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torrelix.compass.LocationFactory;
import com.torrelix.compass.R;
import com.torrelix.compass.dialogs.AddMapLocationDlg;
import com.torrelix.compass.entity.Preferences;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.listeners.OnDialogCloseListner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class LocationsMapActivity extends FragmentActivity 
				implements OnMapReadyCallback, GoogleMap.OnMapClickListener, 
									GoogleMap.OnMarkerClickListener {
	
	/**
	 * Roughly 111 km per degree of latitude, so 1 km is about 0.009 degrees.
	 */
	final static double LAT_DEG_PER_KM = 1 / 111.0;
	/**
	 * A single longitude factor applied at every latitude; for 5 km it shifts longitude by about
	 * 0.063 degrees.
	 */
	final static double LON_DEG_PER_KM = 0.012682308180089;
	/**
	 * Half-widths in km that a proximity search tries in order; -1 marks the last step, which
	 * searches without bounds.
	 */
	final static double[] SEARCH_RANGES = new double[] { 5, 10, 50, 800, -1 };

    /**
     * Static and shared with AutocompletePredictionCallback. Once a prediction request fails it
     * stays false for the life of the process, and nothing here sets it back to true.
     */
    static boolean mUsePlaceAPI = true;
	private GoogleApiClient mGoogleApiClient;
	int PLACE_AUTOCOMPLETE_REQUEST_CODE = 1;
	
	private GoogleMap mMap = null;
	private LocationFactory mLocationFactory = null;
	private Preferences mPreferences = null;
	
	/**
	 * Armed by addNewLocation after the dialog returns a location; the next map click places
	 * newLocation and clears the flag.
	 */
	private boolean newLocationEntryMode = false;
	private TargetLocation newLocation = null;
	
	/**
	 * Set by a search intent. It decides whether onMapReady plots saved locations or search
	 * results, and whether a marker tap opens the save dialog.
	 */
	private boolean searchLocationMode = false;
	private String searchQuery = "";
	/**
	 * Every marker added through addLocationMarker, used by setMapViewLevel to frame the camera;
	 * mMap.clear() does not empty this list.
	 */
	private List<Marker> mMarkers = null;
	
	/**
	 * The user position taken from the intent. When it is null, markers get no distance line and
	 * searches use best match only.
	 */
	private Location mMyLocation = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.locations_map);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)  {
			getActionBar().setIcon(R.drawable.ic_action_mapcolor);
		}
		
		mMarkers = new ArrayList<Marker>();
		
		mLocationFactory = new LocationFactory(this);
		
		mPreferences = Preferences.getInstance(this);
		mPreferences.loadPreferences();
		
		mGoogleApiClient = new GoogleApiClient.Builder(this)    // This is used by Places API
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
		
		
	    // This runs before the map is requested, so searchLocationMode and mMyLocation are already
	    // set when onMapReady decides what to plot.
	    handleIntent(getIntent());
	    
	    MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
	    
	    mapFragment.getMapAsync(this);
	
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    if(mGoogleApiClient != null) {
	    	mGoogleApiClient.connect();
	    }
	  }
	
	@Override
	  protected void onStop() {
	    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
	      mGoogleApiClient.disconnect();
	    }
	    super.onStop();
	  }
	
	@Override
	protected void onNewIntent(Intent intent) {
	    // handleIntent only switches search mode on, so a non-search intent leaves an earlier
	    // search mode in place.
	    handleIntent(intent);
	    // A map that is already ready runs the new search at once.
	    if(searchLocationMode && mMap != null) {
	    	showSearchResults(searchQuery);
	    }
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mLocationFactory != null) {
			mLocationFactory.close();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.locations_map, menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unknown items return false so the framework can still handle them.
        Boolean processed = true;
		
        switch (item.getItemId()) {
        case R.id.mnuAddLocation:
            addNewLocation();
            break;
        case R.id.mnuMapMode:
        	setMapMode();
        	break;
        default:
            processed = false;
        	break;
        }
		
        return processed;
    }
	
	
	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		mMap.setMyLocationEnabled(true);
		mMap.setOnMapClickListener(this);
		mMap.setOnMarkerClickListener(this);
		
		// Returning null from getInfoWindow keeps the default frame, while getInfoContents builds
		// a bold title above a grey snippet so that multi-line snippets such as distance plus
		// address show in full.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker marker) {
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				Context appCon = getApplicationContext();
				
				LinearLayout info = new LinearLayout(appCon);
			    info.setOrientation(LinearLayout.VERTICAL);

			    TextView title = new TextView(appCon);
			    title.setTextColor(Color.BLACK);
			    title.setGravity(Gravity.CENTER);
			    title.setTypeface(null, Typeface.BOLD);
			    title.setText(marker.getTitle());

			    TextView snippet = new TextView(appCon);
			    snippet.setTextColor(Color.GRAY);
			    snippet.setText(marker.getSnippet());
			    
			    info.addView(title);
			    info.addView(snippet);
			    
			    return info;	    
			}
		});
		
		if(!searchLocationMode) {
			// Only entries that are physical locations get markers.
			ArrayList<TargetLocation> locations = new ArrayList<TargetLocation>(mLocationFactory.getAvailableSourceLocations(null));
			for(TargetLocation loc : locations) {
				if(loc.isPhysicalLocation()) {
					addLocationMarker(loc);
				}
			}
		} else {
			showSearchResults(searchQuery);
		}
		
		// Framing waits until the map has loaded, because bounds with padding need the map's size.
		// Markers added after this point, such as Places results, do not move the camera.
		map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				setMapViewLevel();
			}
		});
		
		map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			
			@Override
			public void onMarkerDragStart(Marker marker) {
			}
			
			@Override
			public void onMarkerDragEnd(Marker locationMarker) {
				// The saved location is looked up by the marker title. A dragged marker whose
				// title matches no saved name is moved on screen only; a match has its dropped
				// position persisted.
				TargetLocation location = mLocationFactory.getLocationByName(locationMarker.getTitle());
				if(location != null) {
					location.setLatitude(locationMarker.getPosition().latitude);
					location.setLongitude(locationMarker.getPosition().longitude);
					mLocationFactory.saveLocation(location);
				}
			}
			
			@Override
			public void onMarkerDrag(Marker locationMarker) {
			}
		});
	}
	
	@Override
	public void onMapClick(LatLng point) {
		// The pending location is used only once; later clicks do nothing until addNewLocation
		// arms the mode again.
		if(newLocationEntryMode && newLocation != null) {
			newLocationEntryMode = false;
			newLocation.setLatitude(point.latitude);
			newLocation.setLongitude(point.longitude);
			mLocationFactory.saveLocation(newLocation);
			addLocationMarker(newLocation);
		}
	}
	
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// In search mode a tap offers to save the result. If the dialog yields a location, the
		// search marker is replaced by a marker for the saved location.
		if(searchLocationMode) {
			final AddMapLocationDlg addLocDialog = new AddMapLocationDlg(LocationsMapActivity.this);
			addLocDialog.setOnDialogCloseListener(new OnDialogCloseListner() {
				
				@Override
				public void onDialogClose() {
					TargetLocation location = addLocDialog.getNewLocation();
					if(location != null)
					{
						marker.remove();
						addLocationMarker(location);
					}
				}
			});
			String address = marker.getSnippet();
			if(address != null && address.length() > 0) {
				// Strips the distance line that addLocationMarker prepends. For example,
				// "Distance: 2.50km \nMain St\nCountry" becomes "Main St\nCountry".
				if(address.startsWith("Distance: ")) {
					address = address.substring(address.indexOf('\n') + 1);
				}
			}
			addLocDialog.ShowDialog(marker.getPosition(), marker.getTitle(), address);
		}
		
	    // Returning false keeps the map's default handling, so the camera centres on the marker
	    // and its info window opens.
	    return false;
	}
	
	
	
	public void searchPlace() {
    }
	
	private void handleIntent(Intent intent) {
	    // A search intent carries the query text, and from then on showSearchResults uses it.
	    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
	      searchQuery = intent.getStringExtra(SearchManager.QUERY);
	      searchLocationMode = true;
	    } 
	    
	    try {
		    // USER_LOCATION holds longitude at index 0 and latitude at index 1; any exception
		    // while reading it is ignored.
		    if(intent.hasExtra("USER_LOCATION")) {
		    	double[] locationInfo = intent.getDoubleArrayExtra("USER_LOCATION");
		    	mMyLocation = new Location("User");
		    	mMyLocation.setLongitude(locationInfo[0]);
		    	mMyLocation.setLatitude(locationInfo[1]);
		    }
	    } catch(Exception ex) { }
	}
	
	/**
	 * Moves a latitude by km, adding on the positive side and subtracting otherwise, including at
	 * exactly 0. For example, lat 10 with 5 km gives 10.045, and lat -10 with 5 km gives -10.045.
	 */
	private static double translateLat(final double lat, final double km) {
		if(lat > 0) {
			return (lat + (LAT_DEG_PER_KM * km));
		}
		
		return (lat - (LAT_DEG_PER_KM * km));
	}
	
	/**
	 * Uses the same sign rule for longitude: lon 20 with 5 km gives about 20.063, and lon -20
	 * gives about -20.063.
	 */
	private static double translateLon(final double lon, final double km) {
		if(lon > 0) {
			return (lon + (LON_DEG_PER_KM * km));
		}
		
		return (lon - (LON_DEG_PER_KM * km));
	}
	
	/**
	 * Builds a box around mMyLocation by shifting two corners by the range. The builder then
	 * orders them into southwest and northeast. It returns null when there is no user position or
	 * the index is past the table. For example, index 0 at (10, 20) gives latitudes 9.955 to
	 * 10.045 and longitudes about 19.937 to 20.063.
	 */
	private LatLngBounds getProximityLatLngBounds(int rangeIndex) {
		LatLngBounds bounds = null;
		if(mMyLocation != null && rangeIndex < SEARCH_RANGES.length) {
			double lowerLeftLatitude = translateLat(mMyLocation.getLatitude(), -SEARCH_RANGES[rangeIndex]);
			double lowerLeftLongitude = translateLon(mMyLocation.getLongitude(), SEARCH_RANGES[rangeIndex]);
			double upperRightLatitude = translateLat(mMyLocation.getLatitude(), SEARCH_RANGES[rangeIndex]);
			double upperRightLongitude = translateLon(mMyLocation.getLongitude(), -SEARCH_RANGES[rangeIndex]);
			
			LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
			boundBuilder.include(new LatLng(lowerLeftLatitude, lowerLeftLongitude));
			boundBuilder.include(new LatLng(upperRightLatitude, upperRightLongitude));
			
			bounds = boundBuilder.build();
		}
		
		return bounds;
	}
	
	private void showSearchResults(final String query) {
		
		// The geocoder blocks on the network, so its lookups run on a worker thread. The map and the
		// messages are then updated on the UI thread, and a failed lookup is reported there.
		new Thread() {
			@Override
			public void run() {
				Geocoder geoCoder = new Geocoder(LocationsMapActivity.this);
				List<Address> addresses = null;
				Exception lookupFailure = null;
				try {
					// Best Match, or an unknown user position, asks for up to 10 results without
					// bounds. Otherwise the boxes of 5, 10, 50 and 800 km are tried in turn, then
					// an unbounded search, stopping at the first range that returns anything.
					if(mPreferences.searchType.equals("Best Match") || mMyLocation == null) {
						addresses = geoCoder.getFromLocationName(query, 10);
					} else {
						for(int iSearchRange = 0; iSearchRange < SEARCH_RANGES.length; iSearchRange++) {
							LatLngBounds bounds = getProximityLatLngBounds(iSearchRange);
							if(SEARCH_RANGES[iSearchRange] == -1) {
								addresses = geoCoder.getFromLocationName(query, 10);  // This results in best match
							} else {
								addresses = geoCoder.getFromLocationName(query, 10,
										bounds.southwest.latitude, bounds.southwest.longitude,
										bounds.northeast.latitude, bounds.northeast.longitude);
							}
							if(addresses != null && addresses.size() > 0) {
								break;
							}
						}
						
					}
				} catch (Exception exc) {
					lookupFailure = exc;
				}
				// These copies are final so the UI-thread runnable can read the outcome of the
				// lookup.
				final List<Address> foundAddresses = addresses;
				final Exception failure = lookupFailure;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							// Removes every marker from the map, including saved ones, before the
							// results are shown; mMarkers keeps its old entries.
							mMap.clear();
							
							// Only Proximity searches request predictions, bounded by the 5 km
							// box. Their markers are added later by the callback, after these
							// geocoder markers.
							if(mUsePlaceAPI) {
								if(mPreferences.searchType.equals("Proximity")) {
									Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, query, getProximityLatLngBounds(0), null)
											.setResultCallback(new AutocompletePredictionCallback(LocationsMapActivity.this));
								}
							}
							
							if(failure != null) {
								// Rethrowing the worker's failure here routes it to the catch
								// blocks below. An IOException gets the connection message, and
								// any other error shows its own message.
								throw failure;
							}
							List<Address> addresses = foundAddresses;
							
						    if (addresses != null && addresses.size() > 0) {
						      for (Address address : addresses) {
						        // The feature name is the title, falling back to the first address
						        // line when it is null or empty.
						        String title = address.getFeatureName();
						        if (title == null || title.length() == 0) {
						          title = address.getAddressLine(0);
						        }
						        
						        String fullAddress = "";
						        for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
						        	fullAddress += address.getAddressLine(i) + "\n";
						        }
						        fullAddress += address.getCountryName();
						        
						        TargetLocation location = new TargetLocation(title);
						        location.setDescription(fullAddress);
						        location.setLatitude(address.getLatitude());
						        location.setLongitude(address.getLongitude());
						        addLocationMarker(location);
						      }
						    } else {
						    	ShowToastMessage("No matching locations found for: \n" + query);
						    }
						} catch (IOException e) {
							ShowToastMessage("Search failed. Can you please make sure WiFi or Data Connection is ON?");
						} catch (Exception exc) {
							ShowToastMessage("Search failed with error: " + exc.getMessage());
						}
					}
				});
			}
		}.start();
	}
	
    /**
     * Resolves a place id to its details asynchronously. A marker is added for the first place
     * only when the status succeeds, and the buffer is released either way.
     */
    protected void addLocationMarker(String placeId) {
		Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId)
	            .setResultCallback(new ResultCallback<PlaceBuffer>() {
	                @Override
	                public void onResult(PlaceBuffer places) {
	                    if (places.getStatus().isSuccess()) {
	                        final Place place = places.get(0);
	                        
	                        addLocationMarker(new TargetLocation(place));
	                    } 
	                    places.release();
	                }
	            });
	}
    
    /**
     * The map icons preference picks the icon. With Default, the location's own icon is used
     * unless it is the generic direction icon, at 0.8 alpha. Otherwise its map icon resource is
     * used, fully opaque. When neither applies, a default pin with a random hue from 0 to 359 is
     * used.
     */
    protected void addLocationMarker(TargetLocation location) {
    	LatLng mapPoint = new LatLng(location.getLatitude(), location.getLongitude());
    	BitmapDescriptor locationIcon;
    	float markerAlpha = 0.8f;
    	if(mPreferences.mapIconsType.equals("Default")) {
    		if(location.getIconResource() != R.drawable.ic_dir_default) {
    			locationIcon = BitmapDescriptorFactory.fromResource(location.getIconResource());
    		} else {
    			Random rnd = new Random();
    			locationIcon = BitmapDescriptorFactory.defaultMarker(rnd.nextInt(360));
    		}
    		
    	} else {
    		int resourceId = location.getMapIconResource();
    		if(resourceId != 0) {
    			locationIcon = BitmapDescriptorFactory.fromResource(resourceId);
    		} else {
    			Random rnd = new Random();
    			locationIcon = BitmapDescriptorFactory.defaultMarker(rnd.nextInt(360));
    		}
    		markerAlpha = 1.0f;
    	}
    	
    	String detail = location.getDescription();
    	// distanceTo gives metres; for example, 2500 m becomes "Distance: 2.50km \n" in front of
    	// the description.
    	double distanceMultiplyFactor = 1e-3;    // Meters to Km
    	if(mMyLocation != null) {
    		float distance = location.distanceTo(mMyLocation);
    		detail = "Distance: " + String.format("%.2f", distance * distanceMultiplyFactor) + 
    					"km \n" + detail;
    	}
    	
    	Marker marker = mMap.addMarker(new MarkerOptions()
	        .position(mapPoint)
	        .title(location.getLocationName())
	        .snippet(detail)
	        .draggable(true)
	        .alpha(markerAlpha)
	        .icon(locationIcon));
    	
    	// The map shows one info window at a time, so after a batch of additions only the last
    	// marker's window stays open.
    	marker.showInfoWindow();
	    mMarkers.add(marker);
	}
    
/**
 * Opens the add dialog at the camera centre; a location it returns is held until the next map
 * click places it. Nothing happens before the map is ready.
 */
public void addNewLocation() {
		
		if(mMap != null) {
			LatLng mapCenter = mMap.getCameraPosition().target;
			final AddMapLocationDlg addLocDialog = new AddMapLocationDlg(LocationsMapActivity.this);
			addLocDialog.setOnDialogCloseListener(new OnDialogCloseListner() {
				
				@Override
				public void onDialogClose() {
					TargetLocation location = addLocDialog.getNewLocation();
					if(location != null)
					{
						ShowToastMessage("Click on the target location on map to add Maker.");
						newLocationEntryMode = true;
						newLocation = location;
					}
				}
			});
			addLocDialog.ShowDialog(mapCenter, "", "");
		}
		
	}

	/** Shows the Map Display Type dialog*/
	public void setMapMode() {
		if(mMap != null) {
			AlertDialog.Builder mapDialog = new AlertDialog.Builder(this);
			mapDialog.setTitle("Map Type")
					.setItems(R.array.mapTypes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Item positions map 1 to hybrid, 2 to satellite, 3 to terrain and
							// anything else to normal, so the order of R.array.mapTypes must match
							// these positions.
							if(which == 1) {
								mMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							} else if(which == 2) {
								mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							} else if(which == 3) {
								mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							} else {
								mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							}
						}
					});
			mapDialog.show();
		}
	}
	
	/**
	 * One marker is zoomed to level 19 at its position; two or more are fitted into their bounding
	 * box with 200 px padding. With no markers the camera stays where it is.
	 */
	public void setMapViewLevel() {
		if(mMarkers.size() > 0) {
			if(mMarkers.size() == 1) {
				Marker marker = mMarkers.get(0);
				mMap.animateCamera(CameraUpdateFactory
					.newLatLngZoom(new LatLng(marker.getPosition().latitude,
						marker.getPosition().longitude), 19f));
			} else {
				LatLngBounds.Builder locBounds = new LatLngBounds.Builder();
				
				for(Marker marker : mMarkers) {
					LatLng mapPoint = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);
					locBounds.include(mapPoint);
				}

				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(locBounds.build(), 200));
			}
		}
	}
	
	/**
	 * Shows a short toast centred on screen; every caller in this class runs on the UI thread.
	 */
	protected void ShowToastMessage(String message)
	{
		Toast toast = Toast.makeText(LocationsMapActivity.this, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	
	
	
}
