/*
 * Launch activity for the app; onCreate only delegates to the parent LaunchActivity.
 */
package com.norvivel.esaacademy.ui;

import android.os.Bundle;

import app.webview.LaunchActivity;

public class MainActivity extends LaunchActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
