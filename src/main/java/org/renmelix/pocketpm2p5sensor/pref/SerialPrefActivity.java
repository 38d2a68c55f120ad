package org.renmelix.pocketpm2p5sensor.pref;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.renmelix.pocketpm2p5sensor.R;

/**
 * Settings screen for the USB serial port: baud rate, data bits, parity, stop bits and flow
 * control. MainActivity reads them in loadSerialSettingValues and hands them to UartConfig.
 */
public class SerialPrefActivity extends PreferenceActivity
{

	static final String PREF_KEY_BAUDRATE_LIST = "baudrate_list";
	static final String PREF_KEY_DATABITS_LIST = "databits_list";
	static final String PREF_KEY_PARITY_LIST = "parity_list";
	static final String PREF_KEY_STOPBITS_LIST = "stopbits_list";
	static final String PREF_KEY_FLOWCONTROL_LIST = "flowcontrol_list";

	static final String[] PREF_KEYS = {PREF_KEY_BAUDRATE_LIST, PREF_KEY_DATABITS_LIST, PREF_KEY_PARITY_LIST, PREF_KEY_STOPBITS_LIST, PREF_KEY_FLOWCONTROL_LIST};

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(android.R.id.content, new SerialFragment());
		fragmentTransaction.commit();

	}

	public static class SerialFragment extends PreferenceFragment
	{

		/**
		 * Kept in a field because SharedPreferences holds its listeners only weakly.
		 */
		private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Every key on this screen is a list, so its summary is the chosen entry's label.
				for (String prefKey : PREF_KEYS)
				{
					if (prefKey.equals(key))
					{
						ListPreference pref = (ListPreference) findPreference(key);
						pref.setSummary(pref.getEntry());
					}
				}
			}

		};

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.pref_serial);

			for (String key : PREF_KEYS)
			{
				ListPreference pref = (ListPreference) findPreference(key);
				pref.setSummary(pref.getEntry());
			}
		}

		@Override
		public void onResume()
		{
			super.onResume();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
		}

		@Override
		public void onPause()
		{
			super.onPause();
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
		}
	}
}
