/*
 * Shows a settings screen for the sensor: LED common setting, suspend, warm-up and measurement
 * periods, PM mode and scale, LED luminance, and the PM2.5 and PM10 correction coefficients. The
 * activity puts a SensorFragment in its content view. The fragment loads the preference layout and
 * copies each current value into its summary once in onCreate. After that, a listener on the
 * default shared preferences updates the summary of the item whose key changed. That listener is
 * active only between onResume and onPause.
 */
package org.renmelix.pocketpm2p5sensor.pref;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.renmelix.pocketpm2p5sensor.R;

public class SensorPrefActivity extends PreferenceActivity
{

	/**
	 * Each key must equal an android:key in pref_sensor and must be declared there as the type
	 * cast to below: ListPreference for the list keys and EditTextPreference for the others.
	 * Otherwise the cast fails or findPreference returns null.
	 */
	static final String PREF_KEY_LEDCOMMON_LIST = "ledcommon_list";
	static final String PREF_KEY_SUSPEND_TERM = "suspend_term";
	static final String PREF_KEY_WARMUP_TERM = "warmup_term";
	static final String PREF_KEY_MEASURE_TERM = "measure_term";
	static final String PREF_KEY_PMMODE_LIST = "pmmode_list";
	static final String PREF_KEY_PMSCALE_LIST = "pmscale_list";
	static final String PREF_KEY_LUMINANCE = "luminance";
	static final String PREF_KEY_PM25COEFF = "pm25_coefficient";
	static final String PREF_KEY_PM10COEFF = "pm10_coefficient";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replacing android.R.id.content makes the fragment's preference list the whole screen.
		fragmentTransaction.replace(android.R.id.content, new SensorFragment());
		fragmentTransaction.commit();

	}

	public static class SensorFragment extends PreferenceFragment
	{

		/**
		 * The listener is kept in a field because SharedPreferences keeps only weak references to
		 * listeners. The same instance must also be passed to the unregister call in onPause.
		 */
		private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Dispatches on the changed key, and keys not listed are ignored. For example,
				// picking a PM mode delivers "pmmode_list", which sets that list's summary to the
				// label of the chosen entry.
				if (key.equals(PREF_KEY_LEDCOMMON_LIST))
				{
					ListPreference pref = (ListPreference) findPreference(PREF_KEY_LEDCOMMON_LIST);
					pref.setSummary(pref.getEntry());
				} else if (key.equals(PREF_KEY_SUSPEND_TERM))
				{
					// Text items show the string exactly as stored. Entering 30 shows "30" with no
					// parsing or range check here, and an unset value gives no summary.
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_SUSPEND_TERM);
					pref.setSummary(pref.getText());
				} else if (key.equals(PREF_KEY_WARMUP_TERM))
				{
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_WARMUP_TERM);
					pref.setSummary(pref.getText());
				} else if (key.equals(PREF_KEY_MEASURE_TERM))
				{
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_MEASURE_TERM);
					pref.setSummary(pref.getText());
				} else if (key.equals(PREF_KEY_PMMODE_LIST))
				{
					ListPreference pref = (ListPreference) findPreference(PREF_KEY_PMMODE_LIST);
					pref.setSummary(pref.getEntry());
				} else if (key.equals(PREF_KEY_PMSCALE_LIST))
				{
					ListPreference pref = (ListPreference) findPreference(PREF_KEY_PMSCALE_LIST);
					pref.setSummary(pref.getEntry());
				} else if (key.equals(PREF_KEY_LUMINANCE))
				{
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_LUMINANCE);
					pref.setSummary(pref.getText());
				}

				else if (key.equals(PREF_KEY_PM25COEFF))
				{
					// The coefficient is shown as typed, for example "1.0". Nothing here turns it
					// into a number.
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_PM25COEFF);
					pref.setSummary(pref.getText());
				} else if (key.equals(PREF_KEY_PM10COEFF))
				{
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_PM10COEFF);
					pref.setSummary(pref.getText());
				}

			}

		};

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// The layout must be loaded before the findPreference calls below, or each lookup
			// returns null.
			addPreferencesFromResource(R.xml.pref_sensor);

			// LEDコモン
			ListPreference listPreferenceLedCommonPref = (ListPreference) findPreference(PREF_KEY_LEDCOMMON_LIST);
			// getEntry maps the stored value to its display label. It returns null when the value
			// is not among the entry values, and the summary is then left empty.
			listPreferenceLedCommonPref.setSummary(listPreferenceLedCommonPref.getEntry());

			// サスペンド期間
			EditTextPreference editTextPreferenceSuspendPref = (EditTextPreference) findPreference(PREF_KEY_SUSPEND_TERM);
			editTextPreferenceSuspendPref.setSummary(editTextPreferenceSuspendPref.getText());

			// ウォームアップ期間
			EditTextPreference editTextPreferenceWarmupPref = (EditTextPreference) findPreference(PREF_KEY_WARMUP_TERM);
			editTextPreferenceWarmupPref.setSummary(editTextPreferenceWarmupPref.getText());

			// 測定期間
			EditTextPreference editTextPreferenceMeasurePref = (EditTextPreference) findPreference(PREF_KEY_MEASURE_TERM);
			editTextPreferenceMeasurePref.setSummary(editTextPreferenceMeasurePref.getText());

			// PMモード
			ListPreference listPreferencePMModePref = (ListPreference) findPreference(PREF_KEY_PMMODE_LIST);
			listPreferencePMModePref.setSummary(listPreferencePMModePref.getEntry());

			// PMスケール
			ListPreference listPreferencePMScalePref = (ListPreference) findPreference(PREF_KEY_PMSCALE_LIST);
			listPreferencePMScalePref.setSummary(listPreferencePMScalePref.getEntry());

			// LEDの明るさ
			EditTextPreference editTextPreferenceLuminancePref = (EditTextPreference) findPreference(PREF_KEY_LUMINANCE);
			// Luminance is stored and shown as plain text, like the period fields.
			editTextPreferenceLuminancePref.setSummary(editTextPreferenceLuminancePref.getText());

			// PM2.5の補正係数
			EditTextPreference editTextPreferencePM25CoeffPref = (EditTextPreference) findPreference(PREF_KEY_PM25COEFF);
			editTextPreferencePM25CoeffPref.setSummary(editTextPreferencePM25CoeffPref.getText());

			// PM10の補正係数
			EditTextPreference editTextPreferencePM10CoeffPref = (EditTextPreference) findPreference(PREF_KEY_PM10COEFF);
			editTextPreferencePM10CoeffPref.setSummary(editTextPreferencePM10CoeffPref.getText());
		}

		@Override
		public void onResume()
		{
			super.onResume();
			// Registering here pairs with the removal in onPause. A change made while the fragment
			// is paused fires no callback and is not reflected until onCreate runs again.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
		}

		@Override
		public void onPause()
		{
			super.onPause();
			// Unregistering here stops callbacks into a fragment that is no longer visible.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
		}
	}
}
