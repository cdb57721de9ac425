// Stand-in for the support library's PreferenceScreen: wraps a framework
// android.preference.PreferenceScreen.
package android.support.v7.preference;

public final class PreferenceScreen extends Preference {
    PreferenceScreen(android.preference.PreferenceScreen screen) {
        super(screen);
    }

    /** Finds the preference with this key in the screen. */
    public Preference findPreference(CharSequence key) {
        return wrap(((android.preference.PreferenceScreen) preference).findPreference(key));
    }

    /**
     * Detaches the screen when another replaces it. The framework fragment keeps no other hold on a
     * replaced screen, so nothing remains to undo.
     */
    public void onDetached() {
    }
}
