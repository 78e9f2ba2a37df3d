/*
 * Receives the answer to an autocomplete request and turns each returned prediction into a map
 * marker by its place id. An unsuccessful status switches the activity's shared Places flag off
 * for later searches.
 */
package com.torrelix.compass.activity;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;

class AutocompletePredictionCallback implements 
					ResultCallback<AutocompletePredictionBuffer> {
	final LocationsMapActivity activity;
	
	AutocompletePredictionCallback(LocationsMapActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onResult(AutocompletePredictionBuffer buffer) {
		if(buffer != null) {
			if(buffer.getStatus().isSuccess()) {
				for(AutocompletePrediction prediction : buffer) {
					activity.addLocationMarker(prediction.getPlaceId());
				}
			} else {
				LocationsMapActivity.mUsePlaceAPI = false;
			}
			// The buffer is released after all place ids have been read, whether or not the status
			// succeeded.
			buffer.release();
		}
	}
}
