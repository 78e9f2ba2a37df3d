/*
 * Shows a dialog that saves a position picked on the map as a named location. ShowDialog builds
 * the dialog from the add_location layout, hides the coordinate fields and pre-fills the name and
 * description. On Save it checks the name, stores a TargetLocation through LocationFactory,
 * reloads it by name into newLocation, notifies the close listener and dismisses the dialog.
 * isOpen tracks whether a dialog is showing, and getNewLocation returns null until a Save has
 * succeeded.
 */
package com.torrelix.compass.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.torrelix.compass.LocationFactory;
import com.torrelix.compass.R;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.listeners.OnDialogCloseListner;

public class AddMapLocationDlg {

	Dialog myDialog;
	Context appContext;
	boolean isOpen;
	
	OnDialogCloseListner mOnDlgCloseListner;
			
	/**
	 * Null until Save succeeds; after that it holds whatever getLocationByName returned for the
	 * saved name, and getNewLocation hands that out.
	 */
	TargetLocation newLocation;
	
	public AddMapLocationDlg(Context context){
		appContext = context;
	}

	public boolean isDialogOpen(){
		return isOpen;
	}
	
	public void setOnDialogCloseListener(OnDialogCloseListner listener){
		mOnDlgCloseListner = listener;
	}
	
	public TargetLocation getNewLocation(){
		return newLocation;
	}

	
	/**
	 * Only geoPosition's latitude and longitude are stored; altitude is never set, and geoPosition
	 * must be non-null by the time Save is clicked.
	 */
	public void ShowDialog(final LatLng geoPosition, final String locationName, final String description){
		
		// A new Dialog is built on every call, so myDialog refers to the most recent one, and
		// CloseDialog dismisses only that one.
		myDialog = new Dialog(appContext);
		myDialog.setContentView(R.layout.add_location);
		myDialog.setTitle("Add New Location");
		
		final Button btnNewLocationSave = myDialog.findViewById(R.id.btnNewLocationSave);
		final Button btnNewLocationCancel = myDialog.findViewById(R.id.btnNewLocationCancel);			
		final EditText txtLocationName = myDialog.findViewById(R.id.txtLocationName);
		final EditText txtLocationLatitude = myDialog.findViewById(R.id.txtLocationLatitude);
		final EditText txtLocationLongitude = myDialog.findViewById(R.id.txtLocationLongitude);
		final EditText txtLocationAltitude = myDialog.findViewById(R.id.txtLocationAltitude);
		final Spinner spnLocationType = myDialog.findViewById(R.id.spnLocationType);
		final EditText txtDescription = myDialog.findViewById(R.id.txtDescription);
		
		// The position comes from the map, so the coordinate fields are hidden
		txtLocationLatitude.setVisibility(View.GONE);
		txtLocationLongitude.setVisibility(View.GONE);
		txtLocationAltitude.setVisibility(View.GONE);
		
		
		txtLocationName.setText(locationName);
		txtDescription.setText(description);
		
		btnNewLocationSave.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Only the name is validated. The text is trimmed first, so a name of only
						// spaces counts as empty; the field then shows the error and the dialog
						// stays open.
						boolean isAllOkay = true;
						
						// Make sure that location name exists
						if(txtLocationName.getText().toString().trim().equalsIgnoreCase("")){
							txtLocationName.setError("Please enter location name.");						
							isAllOkay = false;
						}
						
						if(isAllOkay) {
							
							String locationType = spnLocationType.getSelectedItem().toString();
										
							newLocation = new TargetLocation(txtLocationName.getText().toString().trim());
							newLocation.setLatitude(geoPosition.latitude);
							newLocation.setLongitude(geoPosition.longitude);
							// The creation time is the moment Save is clicked, in epoch
							// milliseconds.
							newLocation.setTime(System.currentTimeMillis());
							newLocation.setLocationType(locationType);
							newLocation.setDescription(txtDescription.getText().toString());
							
							LocationFactory locFactory = new LocationFactory(appContext);
							locFactory.saveLocation(newLocation);
							
							// Reload the saved location so that it carries its stored ID
							newLocation = locFactory.getLocationByName(newLocation.getLocationName());
							
							// The factory is closed only after the reload, because
							// getLocationByName runs on the same open factory.
							locFactory.close();
							
							// The listener runs before the dialog is dismissed, and after
							// newLocation is set, so it can already read the saved location
							// through getNewLocation.
							if(mOnDlgCloseListner != null){
								mOnDlgCloseListner.onDialogClose();
							}
							
							CloseDialog();
						}
					}
					
				});
		
		btnNewLocationCancel.setOnClickListener(
				new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								CloseDialog();
							}
				});
				
			
		myDialog.show();
		
		isOpen = true;
		
	}

	/**
	 * Dismisses the dialog built by the last ShowDialog, so ShowDialog must have run first, or
	 * myDialog is still null.
	 */
	protected void CloseDialog() {
		myDialog.dismiss();
		isOpen = false;
	}	

	
}
