/*
 * Shows the stored target locations as a list and lets the user add, edit and delete them, open
 * them on a map, and move them to and from a CSV file whose path comes from the preferences.
 * onCreate loads the preferences, creates the activity's LocationFactory and fills the list.
 * Adding, returning from the map and importing all go through loadAllLocations, which builds a new
 * adapter from the factory. Edits and deletes are applied in place to the adapter's own list
 * through the adapter's own factory. Both factories are closed in onDestroy.
 */
package com.torrelix.compass.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;
import com.torrelix.compass.LocationFactory;
import com.torrelix.compass.R;
import com.torrelix.compass.dialogs.LocationEditDlg;
import com.torrelix.compass.entity.Preferences;
import com.torrelix.compass.entity.TargetLocation;
import com.torrelix.compass.listeners.OnDialogCloseListner;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LocationManagerActivity extends ListActivity {

	/**
	 * Replaced on every reload; the old instance is closed first so its factory does not stay
	 * open.
	 */
	private LocManagerListAdapter mAdapter;
	/**
	 * Used for reading the list, export and import; row deletes go through the adapter's separate
	 * factory.
	 */
	private LocationFactory mLocationFactory;
	private Preferences mPreferences = null;
	
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getActionBar().setIcon(R.drawable.ic_dir_manage);

		mLocationFactory = new LocationFactory(this);

		mPreferences = Preferences.getInstance(this);

		// Must run before any import or export, because getCSVFilePath reads importFilePath from
		// these preferences.
		mPreferences.loadPreferences();

		loadAllLocations();

	}
	
	@Override
	protected void onDestroy(){

		super.onDestroy();
		// Closes the adapter's own factory; the activity's factory is closed separately just
		// below.
		mAdapter.close();
		if(mLocationFactory != null)
			mLocationFactory.close();

	}

	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.location_menu, menu);

		return super.onCreateOptionsMenu(menu);

	}

	public boolean onOptionsItemSelected(MenuItem item) {

		// Set to false for unknown ids so the menu event is reported as not handled.
		Boolean processed = true;

		switch (item.getItemId()) {

		case R.id.mnuAddLocation:

			addNewLocDialog();

			break;
		case R.id.mnuMap:

			showLocationsMap();

			break;
		case R.id.mnuExport:

			exportLocations();

			break;
		case R.id.mnuImport:

			importLocations();
			// Runs whether or not the import succeeded, so rows saved before a failing row still
			// appear in the list.
			loadAllLocations();

			break;

		default:
			processed = false;

			break;
		}

		return processed;

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		// Returned from the locations map
		case 120:

			// 120 is the request code passed in showLocationsMap; the list is reread whenever that
			// activity returns, whatever resultCode is.
			loadAllLocations();

			break;

		}
	}

	protected void addNewLocDialog() {

		
		final LocationEditDlg addDialog = new LocationEditDlg(this);

		addDialog.setOnDialogCloseListener(new OnDialogCloseListner() {

			public void onDialogClose() {

				// Reloads on every close of the dialog, whether or not a location was saved.
				loadAllLocations();

			}
		});

		addDialog.ShowDialog(null);

	}

	protected void showLocationsMap() {

		Intent locationsMapsIntent = new Intent(LocationManagerActivity.this,
				LocationsMapActivity.class);

		startActivityForResult(locationsMapsIntent,
				120);

	}

	protected void loadAllLocations() {

		// Copied into an ArrayList because the adapter removes and inserts items in it when rows
		// are edited or deleted.
		ArrayList<TargetLocation> locations = new ArrayList<TargetLocation>(mLocationFactory.getAvailableSourceLocations(null));

		// The replaced adapter's own LocationFactory is closed with it.
		if (mAdapter != null)
			mAdapter.close();
		mAdapter = new LocManagerListAdapter(LocationManagerActivity.this,
				locations);

		setListAdapter(mAdapter);

	}

	protected String getCSVFilePath() {
		return mPreferences.importFilePath;
	}

	protected void exportLocations() {
		
		String filePath = getCSVFilePath();
		
		File file = new File(filePath);

		// A missing file is created empty first; if creation fails the trace is printed and the
		// FileWriter below reports the error through the catch.
		if (!file.exists()){
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// FileWriter truncates an existing file, so each export replaces the previous
		// contents. The writer is closed on every path.
		try (CSVWriter writer = new CSVWriter(new FileWriter(file))) {
			
			List<String[]> records = new ArrayList<String[]>();
			
			// Write Header
			records.add(new String[] { "Name", "Latitude", "Longitude", "Altitude", "Time", "Type", "Description" });

			// Write Data
			List<TargetLocation> locations = mLocationFactory.getAvailableSourceLocations(null);
			
			for (TargetLocation loc : locations) {

				// Column order must match the indices importLocations reads back: 0 name, 1
				// latitude, 2 longitude, 3 altitude, 4 time as a long number, 5 type, 6
				// description.
				records.add(new String[] { loc.getLocationName(), String.valueOf(loc.getLatitude()), 
						String.valueOf(loc.getLongitude()), String.valueOf(loc.getAltitude()), 
						String.valueOf(loc.getTime()), loc.getLocationType(), loc.getDescription() 
						
						});

			}
			
			writer.writeAll(records);
			
			// Written out before the message; the try closes the writer.
			writer.flush();
			
			ShowToastMessage("Locations export to following file:\n"+filePath);
			
		} catch (Exception exc) {
			
			ShowToastMessage("Export failed with error:\n"+exc.getMessage());
			exc.printStackTrace();
			
		}

	}

	protected void importLocations() {

		String filePath = getCSVFilePath();
		File file = new File(filePath);
		
		if (!file.exists()){
			ShowToastMessage("Locations file not found under following path:\n"+filePath);
			return;
		}
		
		// The reader is closed on every path, a failed row included.
		try (CSVReader reader = new CSVReader(new FileReader(filePath), ',')) {
			
			// Skip the header row
			reader.readNext();
			// Counts every data row read, including rows whose location is a system location and
			// is therefore not written.
			int rows = 0;

			while (true) {
				
				String[] record = reader.readNext();
				
				if(record == null)
					break;
				
				String  locName = record[0];
				// A row whose name matches a stored location updates that record; otherwise a new
				// location with that name is created.
				TargetLocation location = mLocationFactory.getLocationByName(locName);
				
				if(location == null)
					location = new TargetLocation(locName);
				
				// System locations are left unchanged even when the file holds values for them.
				if(!location.isSystemLocation()){
				
				// A non-numeric value or a row with fewer than seven fields throws and jumps to
				// the catch, which ends the import; rows saved before it stay saved.
				location.setLatitude(Double.parseDouble(record[1]));
				location.setLongitude(Double.parseDouble(record[2]));
				location.setAltitude(Double.parseDouble(record[3]));
				location.setTime(Long.parseLong(record[4]));
				location.setLocationType(record[5]);
				location.setDescription(record[6]);
				
				mLocationFactory.saveLocation(location);
				
				}
				
				rows++;
				
			}
			
			ShowToastMessage(rows + " location(s) imported/updated successfully.");
			
		} catch (Exception exc) {
			
			ShowToastMessage("Import failed with error:\n"+exc.getMessage());
			exc.printStackTrace();
			
		}

	}

	protected void ShowToastMessage(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		// Centred on screen and shown for the long duration so the file path can be read.
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Holds the rows shown in the list and handles the per-row edit and delete buttons; it opens
	 * its own LocationFactory, which close() must release.
	 */
	public class LocManagerListAdapter extends BaseAdapter {

		private final Context context;
		private ArrayList<TargetLocation> mItems;
		private final LocationFactory locationFactory;

		public LocManagerListAdapter(Context context,
				ArrayList<TargetLocation> items) {

			this.context = context;
			mItems = items;
			locationFactory = new LocationFactory(context);

		}

		public void close() {
			locationFactory.close();
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public long getItemId(int position) {
			// The id is the position, so ids shift after a row is removed.
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			View rowView = convertView;
			// A layout is inflated only when no recycled row is given; the views and listeners
			// below are set on every call, so a reused row acts on its current position.
			if (rowView == null) {

				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.location_list_edit, null);

			}

			ImageView imgIcon = rowView.findViewById(R.id.icon);
			TextView txtTitle = rowView.findViewById(R.id.title);
			TextView txtEntryDate = rowView.findViewById(R.id.entry_date);
			ImageView imgDelete = rowView.findViewById(R.id.delete_loc);
			ImageView imgEdit = rowView.findViewById(R.id.edit_loc);

			imgIcon.setImageResource(mItems.get(position).getIconResource());
			txtTitle.setText(mItems.get(position).getLocationName());
			
			Date date = new Date(mItems.get(position).getTime());
			// Formats the stored time as month abbreviation, day, year and a 12-hour clock with an
			// AM/PM marker.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy  hh:mm a");
			txtEntryDate.setText(dateFormat.format(date));
			
			imgEdit.setOnClickListener(new View.OnClickListener() {

				// Captured when the listener is created for this position, and passed to the
				// dialog as the location to edit.
				TargetLocation location = mItems.get(position);

				public void onClick(View v) {

					final LocationEditDlg editDlg = new LocationEditDlg(context);

					editDlg.setOnDialogCloseListener(new OnDialogCloseListner() {

						public void onDialogClose() {
							// Replaces the entry at the same position with the dialog's result and
							// refreshes only this in-memory list, without rereading the factory.
							mItems.remove(position);
							mItems.add(position, editDlg.getNewLocation());
							notifyDataSetChanged();

						}
					});

					editDlg.setLocation(location);
					editDlg.ShowDialog(null);

				}

			});

			imgDelete.setOnClickListener(new View.OnClickListener() {

				TargetLocation location = mItems.get(position);

				public void onClick(View v) {
					new AlertDialog.Builder(context)
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setTitle("Confirm Deletion")
							.setMessage(
									"Are you sure you want to delete "
											+ location.getLocationName()
											+ " location?")
							.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

											// Removes the record from storage by its database id
											// first, then drops the row from the list and
											// refreshes the view.
											locationFactory
													.deleteLocation(location.getDatabaseID());
											mItems.remove(position);
											notifyDataSetChanged();

										}

									}).setNegativeButton("No", null).show();

				}
			});

			return rowView;
		}

	}

}
