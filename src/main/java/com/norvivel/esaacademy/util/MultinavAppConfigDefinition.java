/*
 * App configuration whose constructor lets AppConfig initialise from the Context, then overwrites
 * the branding fields: an empty user agent, the names, grey text on a white background with a blue
 * accent, and fresh group holders, with sessionToken copying appName.
 */
package com.norvivel.esaacademy.util;

import android.content.Context;
import android.graphics.Color;

import app.config.ConfigHolder;
import app.config.EncodedPayload;
import app.config2.AppConfig;

public class MultinavAppConfigDefinition extends AppConfig {

	public MultinavAppConfigDefinition(Context context) {
		super(context);
		
		userAgent = "";
		baseUrl = "Sample Campus";
		appName = "samplecampus";
		sessionToken = appName;
		textColor = Color.argb(255, 85, 85, 85);
		backgroundColor = Color.argb(255, 255, 255, 255);
		accentColor = Color.argb(255, 0, 109, 182);
		activeGroup = new EncodedPayload();
		pendingGroup = new ConfigHolder();
	}

}
