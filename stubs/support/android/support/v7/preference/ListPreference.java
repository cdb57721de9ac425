// Stand-in for the support library's ListPreference: wraps a framework
// android.preference.ListPreference, which shows the choices and stores the chosen value.
package android.support.v7.preference;

public class ListPreference extends Preference {
    ListPreference(android.preference.ListPreference preference) {
        super(preference);
    }

    /** The entry shown for the current value, or null when there is none. */
    public CharSequence getEntry() {
        return ((android.preference.ListPreference) preference).getEntry();
    }
}
