// Stand-in for the support library's Preference: wraps a framework android.preference.Preference.
package android.support.v7.preference;

public class Preference {
    final android.preference.Preference preference;

    Preference(android.preference.Preference preference) {
        this.preference = preference;
    }

    /** Wraps a framework preference as the matching stand-in type; null stays null. */
    static Preference wrap(android.preference.Preference preference) {
        if (preference instanceof android.preference.ListPreference) {
            return new ListPreference((android.preference.ListPreference) preference);
        }
        // A new wrapper per lookup; the library returns one object.
        return preference == null ? null : new Preference(preference);
    }

    /** Sets the summary. */
    public void setSummary(CharSequence summary) {
        preference.setSummary(summary);
    }
}
