/*
 * Shows a dialog for adding a location from typed coordinates, or for editing one passed in
 * through setLocation. ShowDialog fills the coordinate fields from the device's current fix when
 * that fix is not user defined. If setLocation was called, it then overwrites every field with the
 * edited location and retitles the dialog. On Save it checks that name, latitude and longitude are
 * present and that the coordinates, and any altitude, parse as numbers. It then writes the values
 * into the new or edited TargetLocation, stores it through LocationFactory, notifies the close
 * listener and dismisses the dialog.
 */
package com.torrelix.compass.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.torrelix.compass.LocationFactory;
import com.torrelix.compass.R;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.entity.UserLocation;
import com.torrelix.compass.listeners.OnDialogCloseListner;

public class LocationEditDlg {

	Dialog myDialog;
	Context appContext;
	boolean isOpen;
	
	OnDialogCloseListner mOnDlgCloseListner;
			
	/**
	 * Null for a new location, or set by setLocation to edit one in place. After a successful Save
	 * it keeps the saved object, so a later ShowDialog on the same instance opens that object in
	 * edit mode.
	 */
	TargetLocation newLocation;
	
	public LocationEditDlg(Context context){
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
	
	// Call this method if edit location
	public void setLocation(TargetLocation location){
		this.newLocation = location;
	}
	
	public void ShowDialog(UserLocation mylocation){
		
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
		
		// Fields are pre-filled only from a detected fix; a user-defined location is skipped, and
		// the name field is left empty for the user.
		if(mylocation != null && !mylocation.isUserDefined() && mylocation.getLocation() != null){
			
			// String.format here uses the default locale, so the text may use ',' as the decimal
			// mark; Save accepts that by turning ',' into '.' before parsing.
			txtLocationLatitude.setText(String.format("%.6f", mylocation.getLocation().getLatitude()));
			txtLocationLongitude.setText(String.format("%.6f", mylocation.getLocation().getLongitude()));
			
			// An altitude of zero or less leaves the field blank, so Save then leaves the altitude
			// unset.
			if(mylocation.getLocation().getAltitude() > 0.0)
				txtLocationAltitude.setText(String.format("%.6f", mylocation.getLocation().getAltitude()));
		}
			
		
		
		// The edited location's values are set after the current-fix values and so replace them.
		if(newLocation != null){
			
			myDialog.setTitle("Edit Location");
			
			txtLocationName.setText(newLocation.getLocationName());
			txtLocationLatitude.setText(String.format("%.6f", newLocation.getLatitude()));
			txtLocationLongitude.setText(String.format("%.6f", newLocation.getLongitude()));
			// Unlike the current-fix path, the edit path always fills the altitude, even when it
			// is 0.
			txtLocationAltitude.setText(String.format("%.6f", newLocation.getAltitude()));
			// Selects the spinner entry whose text equals the stored type;
			// ArrayAdapter.getPosition gives -1 when no entry matches.
			spnLocationType.setSelection(((ArrayAdapter<CharSequence>)spnLocationType.getAdapter()).getPosition(newLocation.getLocationType()));
			txtDescription.setText(newLocation.getDescription());
			
		}
		
		btnNewLocationSave.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// The presence checks do not stop at the first failure, so every empty
						// required field shows its own error after one click.
						boolean isAllOkay = true;
						
						// Make sure that location name exists
						if(txtLocationName.getText().toString().trim().equalsIgnoreCase("")){
							txtLocationName.setError("Please enter location name.");						
							isAllOkay = false;
						}
						
						
						// Check if the latitude field is empty
						if(txtLocationLatitude.getText().toString().trim().equalsIgnoreCase("")){
							txtLocationLatitude.setError("Latitude is required.");
						
							isAllOkay = false;				
						}
						
						// Check if the longitude field is empty
						if(txtLocationLongitude.getText().toString().trim().equalsIgnoreCase("")){
							txtLocationLongitude.setError("Longitude is required.");
							
							isAllOkay = false;				
						}
						
						// Check that the filled coordinates and the altitude, if given, are numbers; '&' checks
						// every field, so each shows its own error
						if(isAllOkay) {
							isAllOkay = isNumber(txtLocationLatitude, "Latitude must be a number.")
									& isNumber(txtLocationLongitude, "Longitude must be a number.")
									& (txtLocationAltitude.getText().toString().trim().equalsIgnoreCase("")
											|| isNumber(txtLocationAltitude, "Altitude must be a number."));
						}
						
						if(isAllOkay) {
							
						    // .. get  values and try to use them ...
						    String latitudeString = txtLocationLatitude.getText().toString().replace(',', '.').trim();
						    String longitudeString = txtLocationLongitude.getText().toString().replace(',', '.').trim();
						    String altitudeString = txtLocationAltitude.getText().toString().replace(',', '.').trim();
						    String locationType = spnLocationType.getSelectedItem().toString();
						    String description = txtDescription.getText().toString();
						    
						    // A new location takes its name in the constructor and gets a creation
						    // time. An edited one keeps its existing time and has its name set
						    // through setProvider.
						    if(newLocation == null) {
						    	newLocation = new TargetLocation(txtLocationName.getText().toString().trim());
						    	newLocation.setTime(System.currentTimeMillis());
						    } else {
						    	newLocation.setProvider(txtLocationName.getText().toString().trim());
						    	
						    }
						    newLocation.setLatitude(Double.parseDouble(latitudeString));
						    newLocation.setLongitude(Double.parseDouble(longitudeString));
						    newLocation.setLocationType(locationType);
						    newLocation.setDescription(description);
						    
						    // An empty altitude field leaves any earlier altitude on an edited
						    // location unchanged.
						    if(!txtLocationAltitude.getText().toString().trim().equalsIgnoreCase(""))
						    	newLocation.setAltitude(Double.parseDouble(altitudeString));
						    
									 
							// Unlike AddMapLocationDlg, the saved object is not reloaded
							// afterwards; newLocation stays the instance that was built or edited
							// here.
							LocationFactory locFactory = new LocationFactory(appContext);
							locFactory.saveLocation(newLocation);
							locFactory.close();
							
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
	 * Whether the field holds a number, with ',' read as '.'. Otherwise the field shows the error.
	 */
	private static boolean isNumber(EditText field, String error) {
		// For example, '12,5' becomes '12.5' and passes, while 'abc' or an empty field throws
		// NumberFormatException, so the field shows the error and the method returns false.
		try {
			Double.parseDouble(field.getText().toString().replace(',', '.').trim());
			return true;
		} catch (NumberFormatException ex) {
			field.setError(error);
			return false;
		}
	}

	/**
	 * Dismisses the dialog built by the last ShowDialog, so ShowDialog must have run first.
	 */
	protected void CloseDialog() {
		myDialog.dismiss();
		isOpen = false;
	}	

	
}
