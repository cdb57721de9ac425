// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment (an
// android.app.Fragment) whose onCreatePreferences hook creates the preferences, shown by the
// framework's list.
package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    private static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager mPreferenceManager;
    /** Whether a screen has been set. */
    protected boolean mHavePrefs;
    /** Whether the view exists, so a screen can be bound to it. */
    protected boolean mInitDone;
    protected final Handler mHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES && b() != null) {
                ((android.preference.PreferenceScreen) b().preference).bind(getListView());
            }
            return true;
        }
    });

    /** Creates the preferences; called from onCreate. */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(this);
        // rootKey is always null here, while the library passes the root key from the fragment's
        // arguments when set.
        onCreatePreferences(savedInstanceState, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The framework binds the screen set during onCreate.
        super.onActivityCreated(savedInstanceState);
        mInitDone = true;
    }

    @Override
    public void onDestroyView() {
        mHandler.removeMessages(MSG_BIND_PREFERENCES);
        mInitDone = false;
        super.onDestroyView();
    }

    /** Finds the preference with this key. */
    public Preference findPreference(String key) {
        return Preference.wrap(super.findPreference(key));
    }

    /**
     * The screen shown. It keeps the library's short name b(), as the framework base class already
     * has a getPreferenceScreen() of another type.
     */
    public PreferenceScreen b() {
        return mPreferenceManager.mPreferenceScreen;
    }
}
