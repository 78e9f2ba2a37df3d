/*
 * Builds its layout in code instead of from XML: a padded TextView holding R.string.help_text
 * inside a ScrollView, so text longer than the screen can scroll.
 */
package com.torrelix.compass.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrelix.compass.R;

/**
 * Shows a short help text on the app's screens and menus.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView helpText = new TextView(this);
		// setPadding takes pixels, so the margin is 24 px on every side whatever the screen
		// density.
		helpText.setPadding(24, 24, 24, 24);
		helpText.setText(R.string.help_text);
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(helpText);
		setContentView(scrollView);
	}
}
