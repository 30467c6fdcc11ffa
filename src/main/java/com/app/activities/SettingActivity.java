/*
 * Preference screen built from R.xml.setting. It listens to the two list preferences "list1" and
 * "list2" and shows each newly chosen value as that preference's summary.
 */
package com.app.activities;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.welvavo.R;

public class SettingActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	private ListPreference mListPreferenceMode = null;
	private ListPreference mListPreferenceSpeed = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);

		// Both keys must exist in the XML as ListPreference entries, or the casts or the listener
		// calls below fail.
		mListPreferenceMode = (ListPreference) findPreference("list1");
		mListPreferenceSpeed = (ListPreference) findPreference("list2");

		mListPreferenceMode.setOnPreferenceChangeListener(this);
		mListPreferenceSpeed.setOnPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is the stored entry value, not the displayed label; returning true lets the
		// change be saved.
		preference.setSummary(newValue.toString());
		return true;
	}

}
