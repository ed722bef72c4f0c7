/*
 * Preference screen that builds its settings UI from the eng_preferences XML resource when it is
 * created.
 */
package com.telverel.sphone2tvtcl;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class EngineerPreferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.eng_preferences);
	}
}
