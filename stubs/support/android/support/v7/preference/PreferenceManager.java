// Stand-in for the support library's PreferenceManager: inflates preferences through the framework
// PreferenceFragment and reads the framework's default shared preferences.
package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
    private final PreferenceFragmentCompat fragment;
    /** The screen the fragment shows. */
    public PreferenceScreen mPreferenceScreen;

    PreferenceManager(PreferenceFragmentCompat fragment) {
        this.fragment = fragment;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Inflates the preferences XML into root, or into a new screen when root is null, and returns
     * that screen.
     */
    public PreferenceScreen inflateFromResource(int xmlRes, PreferenceScreen root) {
        // The framework fragment inflates into its current screen, which is root's.
        fragment.addPreferencesFromResource(xmlRes);
        // Unlike the library, this also adds the items to the fragment's screen.
        return root != null ? root : new PreferenceScreen(fragment.getPreferenceScreen());
    }
}
