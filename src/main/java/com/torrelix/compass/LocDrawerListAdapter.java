/*
 * Feeds the navigation drawer's ListView. ArrayAdapter holds the given list, and getView fills one
 * drawer_list_item row per entry with the icon from getIconResource and the name from
 * getLocationName.
 */
package com.torrelix.compass;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrelix.compass.entity.TargetLocation;

import java.util.ArrayList;

/**
 * The drawer's rows: each entry's icon and name, in the order of the given list.
 */
public class LocDrawerListAdapter extends ArrayAdapter<TargetLocation> {

	public LocDrawerListAdapter(Context context, ArrayList<TargetLocation> locations) {
		super(context, R.layout.drawer_list_item, locations);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// Reuses a recycled row when the ListView offers one; inflating with attachToRoot false
		// leaves attaching the row to the ListView.
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(R.layout.drawer_list_item, parent, false);
		}
		TargetLocation location = getItem(position);
		((ImageView) row.findViewById(R.id.icon)).setImageResource(location.getIconResource());
		((TextView) row.findViewById(R.id.title)).setText(location.getLocationName());
		return row;
	}
}
