/*
 * Shows a settings screen for averaging and trend periods, KML output and e-mail address, subject
 * and body, with each item's current value as its summary. The activity puts a MeasurementFragment
 * in its content view. The fragment loads the preference layout and fills each summary once in
 * onCreate. After that, a listener on the default shared preferences keeps the summaries current,
 * and it is registered only between onResume and onPause.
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

//平均時間の設定を保持
public class MeasurementPrefActivity extends PreferenceActivity
{

	/**
	 * Each key must equal an android:key in pref_measurement. The same string is used to find the
	 * preference and to match the key that the change listener receives.
	 */
	static final String PREF_KEY_AVERAGETERM_LIST = "averageterm_list";
	static final String PREF_KEY_TRENDTERM_LIST = "trendterm_list";

	static final String PREF_KEY_KMLOUTPUT = "kmloutput";

	static final String PREF_KEY_MAILADDRESS = "mailaddress";
	static final String PREF_KEY_MAILSUBJECT = "mailsubject";
	static final String PREF_KEY_MAILTEXT = "mailtext";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replacing android.R.id.content puts the fragment's preference list in place of the
		// activity's own content.
		fragmentTransaction.replace(android.R.id.content, new MeasurementFragment());
		fragmentTransaction.commit();

	}

	public static class MeasurementFragment extends PreferenceFragment
	{

		/**
		 * The listener is kept in a field because SharedPreferences holds its listeners weakly, so
		 * a listener created inline could be collected. Removal in onPause also needs this same
		 * instance.
		 */
		private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
		{

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
				// Keys that match no branch are ignored. List items show the label of the stored
				// value and text items show the stored text. For example, choosing a new average
				// term delivers "averageterm_list", so that list's summary becomes the chosen
				// entry's label.
				if (key.equals(PREF_KEY_AVERAGETERM_LIST))
				{
					ListPreference pref = (ListPreference) findPreference(PREF_KEY_AVERAGETERM_LIST);
					pref.setSummary(pref.getEntry());

				} else if (key.equals(PREF_KEY_TRENDTERM_LIST))
				{
					ListPreference pref = (ListPreference) findPreference(PREF_KEY_TRENDTERM_LIST);
					pref.setSummary(pref.getEntry());
				} else if (key.equals(PREF_KEY_KMLOUTPUT))
				{
					ListPreference pref = (ListPreference) findPreference(PREF_KEY_KMLOUTPUT);
					pref.setSummary(pref.getEntry());
				} else if (key.equals(PREF_KEY_MAILADDRESS))
				{
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_MAILADDRESS);
					pref.setSummary(pref.getText());
				} else if (key.equals(PREF_KEY_MAILSUBJECT))
				{
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_MAILSUBJECT);
					pref.setSummary(pref.getText());
				} else if (key.equals(PREF_KEY_MAILTEXT))
				{
					EditTextPreference pref = (EditTextPreference) findPreference(PREF_KEY_MAILTEXT);
					pref.setSummary(pref.getText());
				}
			}

		};

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);

			// The layout must be loaded before any findPreference call. findPreference returns
			// null for a key the layout does not declare, and the cast-and-call lines below rely
			// on each key being present with the matching type.
			addPreferencesFromResource(R.xml.pref_measurement);

			// 平均時間
			ListPreference listPreferenceAveragePref = (ListPreference) findPreference(PREF_KEY_AVERAGETERM_LIST);
			// getEntry gives the label for the stored value. It is null when the stored value is
			// not among the entry values, which leaves the summary blank.
			listPreferenceAveragePref.setSummary(listPreferenceAveragePref.getEntry());

			// トレンド
			ListPreference listPreferenceTrendPref = (ListPreference) findPreference(PREF_KEY_TRENDTERM_LIST);
			listPreferenceTrendPref.setSummary(listPreferenceTrendPref.getEntry());

			// KML出力設定
			ListPreference listPreferenceKMLPref = (ListPreference) findPreference(PREF_KEY_KMLOUTPUT);
			listPreferenceKMLPref.setSummary(listPreferenceKMLPref.getEntry());

			// E-Mailアドレス
			EditTextPreference editTextPreferenceMailAddrPref = (EditTextPreference) findPreference(PREF_KEY_MAILADDRESS);
			editTextPreferenceMailAddrPref.setSummary(editTextPreferenceMailAddrPref.getText());

			// 件名
			EditTextPreference editTextPreferenceMailSubjectPref = (EditTextPreference) findPreference(PREF_KEY_MAILSUBJECT);
			editTextPreferenceMailSubjectPref.setSummary(editTextPreferenceMailSubjectPref.getText());

			// 本文
			EditTextPreference editTextPreferenceMailTextPref = (EditTextPreference) findPreference(PREF_KEY_MAILTEXT);
			editTextPreferenceMailTextPref.setSummary(editTextPreferenceMailTextPref.getText());

		}

		@Override
		public void onResume()
		{
			super.onResume();
			// The listener is registered here and removed in onPause, so summaries update only
			// while the screen is in the foreground.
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
