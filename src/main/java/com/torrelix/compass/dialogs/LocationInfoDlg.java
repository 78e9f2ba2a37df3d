/*
 * Shows a dialog that describes the user's location state and lets the user pick which location to
 * use. ShowDialog chooses one message from the UserLocation: a detected fix, a saved location in
 * use, disabled providers, an unavailable provider, or a fix still pending. It then fills a
 * spinner with 'Auto Detect', the stored source locations and '+ Add New Location'. OK stores the
 * chosen label in sourceLocation, calls the close listener so it can read that label through
 * getSourceLocation, and dismisses the dialog. The Settings and map buttons route to this object's
 * onClick.
 */
package com.torrelix.compass.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationProvider;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.torrelix.compass.LocationFactory;
import com.torrelix.compass.R;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.entity.UserLocation;
import com.torrelix.compass.listeners.OnDialogCloseListner;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public class LocationInfoDlg implements View.OnClickListener{

	Dialog myDialog;
	Context appContext;
	
	boolean isOpen;
	
	OnDialogCloseListner mOnDlgCloseListner;
			
	/**
	 * Set in the constructor. ShowDialog reads it without a null check, so it must be non-null
	 * there, while onClick and the selection restore do check it.
	 */
	UserLocation myLocation;	
	TargetLocation targetLocation;
	/**
	 * Null until OK is clicked; after that it holds the chosen spinner text: 'Auto Detect', a
	 * stored location name or '+ Add New Location'.
	 */
	String sourceLocation;
	
	public LocationInfoDlg(Context context, UserLocation location){
		appContext = context;
		myLocation = location;
	}

	public void setOnDialogCloseListener(OnDialogCloseListner listener){
		mOnDlgCloseListner = listener;
	}

	public boolean isDialogOpen(){
		return isOpen;
	}
	
	public String getSourceLocation(){
		return sourceLocation;
	}

	@Override
	public void onClick(View v) {
		
		// Only the Settings and map buttons are registered to this listener; the OK button has its
		// own anonymous listener.
		switch (v.getId()) {
			case R.id.btnSettings:
				appContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
			case R.id.btnMyMap:
				if(myLocation != null){
					Location loc = myLocation.getLocation();
					// Builds a geo: URI centred on the location, with a labelled marker. For
					// example, a detected fix at 1.5, 2.5 gives geo:1.5,2.5?q=(Current
					// Location)@1.5,2.5, while a user-defined location uses its provider string as
					// the label.
					String geoUriString = "geo:" + loc.getLatitude() + "," + loc.getLongitude() + "?q=(" + (myLocation.isUserDefined()? loc.getProvider() : "Current Location") + ")@" + loc.getLatitude() + "," + loc.getLongitude();
				    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(geoUriString));
				    appContext.startActivity(intent);
				}
				break;
	
		}
		
	}	
	
	public void ShowDialog(){
		
		myDialog = new Dialog(appContext);
		myDialog.setContentView(R.layout.mylocation);
		myDialog.setTitle("My Location");
		
		final TextView txtLocationDetail = myDialog.findViewById(R.id.txtLocationDetail);
		final Spinner spnLocations = myDialog.findViewById(R.id.spnLocations);		
		final Button btnMyLocationOK = myDialog.findViewById(R.id.btnMyLocationOK);
		final Button btnSettings = myDialog.findViewById(R.id.btnSettings);
		final Button btnMyMap = myDialog.findViewById(R.id.btnMyMap);
		
		String locationMessage = "";
		
		// The map button starts disabled and is enabled only when getLocation returns a value at
		// show time.
		btnMyMap.setEnabled(false);
		
		// Current Location available
		if(myLocation.getLocation() != null){
			
			Location location = myLocation.getLocation();
			
			btnMyMap.setEnabled(true);
			
			// A detected fix shows its full details. A user-defined location shows only its name
			// and coordinates, plus a warning that bearing and distance depend on it.
			if(!myLocation.isUserDefined()){
				Date date = new Date(location.getTime());
	
				locationMessage = "Here are the current location attributes: \n";
				locationMessage += "Latitude: " + String.format("%.5f", location.getLatitude()) + "\n";
				locationMessage += "Longitude: " + String.format("%.5f", location.getLongitude()) + "\n";
				locationMessage += "Altitude: " + String.format("%.5f", location.getAltitude()) + "\n"; 
				locationMessage += "Provider: " + location.getProvider() + "\n";
				locationMessage += "Accuracy: " + location.getAccuracy() + "\n";
				locationMessage += "Time: " + DateFormat.getDateInstance().format(date) + " " + DateFormat.getTimeInstance().format(date) + "\n";
				
				// Calling equals on the constant first means a null provider simply does not
				// match. The cached-location warning for status 3 is shown only when this
				// cell-tower warning is not.
				if("CellTower".equals(location.getProvider())){
					locationMessage += "\nWarning: You current location is being calculated from the Cell Tower. This may not be very accurate depending on your distance from the nearest network cell tower. \n\n";
				} else if(myLocation.ProviderStatus == 3){
					locationMessage += "\nWarning: The application is using the cahched location for speedy start-up. This may not be very accurate. If you keep the application running, it will automatically fetch the new location in next few seconds. \n\n";
				}
				
			} else {
				locationMessage = "";
				locationMessage += "Here are the current location attributes: \n";
				locationMessage += "Name: " + location.getProvider() + "\n";
				locationMessage += "Latitude: " + String.format("%.5f", location.getLatitude()) + "\n";
				locationMessage += "Longitude: " + String.format("%.5f", location.getLongitude()) + "\n";
				locationMessage += "\nWarning: You are using a saved location as your current location. If this is not accurate, all the display info like bearing, direction, distance, etc will be incorrect. \n\n";
			}
		} else if(!myLocation.GPSProviderEnabled && !myLocation.NetworkProviderEnabled){
			
			locationMessage = "The Loation providers are either disabled or not available in your device. Try one of these:\n";
			locationMessage += " * Enable Google apps location access\n";
			locationMessage += " * Turn on GPS and mobile network location\n";
			locationMessage += " * Turn on Wi-Fi\n\n";
			locationMessage += "Alternatively you can select your current location from the dropdown below.";

		} else if(myLocation.ProviderStatus == LocationProvider.OUT_OF_SERVICE || myLocation.ProviderStatus == LocationProvider.TEMPORARILY_UNAVAILABLE){
			locationMessage = "The application is not able to determine your location. You can try either reseting the GPS provider or by restarting your phone. If it still fails, try to go outside in direct sun light area.\n\n";
			locationMessage += "Alternatively you can select your current location from the dropdown below.";
			
		} else if(myLocation.ProviderStatus == 3 && myLocation.getLocation() == null){
			locationMessage = "The application is trying to determine you current location using the GPS Satellites and Network provider. This process may take from few seconds to few minutes depending on your location and the time since you last used GPS location provider. If it's taking too long, try to go outside in direct sun light area.";
			locationMessage += "\n\nAlternatively you can select your current location from the dropdown below.";
			
		}
		
		txtLocationDetail.setText(locationMessage);
		
		LocationFactory locFactory = new LocationFactory(appContext);
		// The list is read with a null argument, and the factory is closed right after.
		List<TargetLocation> sourceLocs = locFactory.getAvailableSourceLocations(null);
		locFactory.close();
		
		// Two extra slots: index 0 is 'Auto Detect' and the last index is '+ Add New Location', so
		// stored names fill indexes 1 to size. For example, 3 stored locations give 5 entries,
		// with names at 1 to 3.
		final String[] locations = new String[sourceLocs.size() + 2];
		
		for(int i =0; i < sourceLocs.size(); i++){
			locations[i+1] = sourceLocs.get(i).getLocationName();
		}
		locations[0] = "Auto Detect";
		locations[locations.length - 1] = "+ Add New Location"; //add New Location
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(appContext, android.R.layout.simple_spinner_item, locations);        	        
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnLocations.setAdapter(spinnerArrayAdapter);
		
		
		// Since we auto detect the location, so if user selects the location from dropdown and then
		// comes to this screen, we show the last select location provider as selected
		// kinda like access restore state
		
		if(myLocation != null && myLocation.getLocation() != null && myLocation.isUserDefined()){
			for(int i=1; i < locations.length; i++)
				if(locations[i].equals(myLocation.getLocation().getProvider()) ){
					spnLocations.setSelection(i);
				}
			
		}
		
		btnSettings.setOnClickListener(this);
		btnMyMap.setOnClickListener(this);
		
		btnMyLocationOK.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// The label is stored rather than the index, so callers compare it against the
				// strings built above.
				sourceLocation = locations[spnLocations.getSelectedItemPosition()];
				
				if(mOnDlgCloseListner != null){
					mOnDlgCloseListner.onDialogClose();
				}
				
				myDialog.dismiss();
				isOpen = false;
			}
		});
		
		

		myDialog.show();
		
		isOpen = true;
		
	}


	
}
