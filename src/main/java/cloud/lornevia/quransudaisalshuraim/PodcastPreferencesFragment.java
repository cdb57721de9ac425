/*
 * Shows the podcast preferences from an XML resource and keeps the summary of each list preference
 * equal to its selected entry. It listens for preference changes only between onResume and
 * onPause, and onResume refreshes the play-mode summary to catch changes made while paused.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Installs the inflated screen by hand through the manager's fields: any previous screen is
     * detached, the new one is stored, and message 1 is posted to the handler once initialisation
     * is done. Throws if the manager does not exist yet.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        if (this.mPreferenceManager == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.mPreferenceManager.inflateFromResource(R.xml.podcast_preferences, b());
            PreferenceManager manager = this.mPreferenceManager;
            boolean hadSet = false;
            if (screen != manager.mPreferenceScreen) {
                if (manager.mPreferenceScreen != null) {
                    manager.mPreferenceScreen.onDetached();
                }
                
                manager.mPreferenceScreen = screen;
                hadSet = true;
            }

            if (hadSet && screen != null) {
                this.mHavePrefs = true;
                // Skips posting when message 1 is already queued, so repeated screen changes add
                // only one message.
                if (this.mInitDone && !this.mHandler.hasMessages(1)) {
                    this.mHandler.obtainMessage(1).sendToTarget();
                }
            }

            // Kept so onResume can show the current play mode as its summary.
            playModePreference = (ListPreference) b().findPreference("DEFAULT_PLAY_MODE");
        }
    }

    private ListPreference playModePreference;

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on each resume because changes made while paused were not heard by the listener.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only list preferences get a new summary; other keys are ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
