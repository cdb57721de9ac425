// Stand-in for the support library's PreferenceFragmentCompat: a framework PreferenceFragment (an
// android.app.Fragment) whose a() hook creates the preferences, shown by the framework's list.
package android.support.v7.preference;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class PreferenceFragmentCompat extends android.preference.PreferenceFragment {
    private static final int MSG_BIND_PREFERENCES = 1;

    protected PreferenceManager a;
    /** Whether a screen has been set. */
    protected boolean b;
    /** Whether the view exists, so a screen can be bound to it. */
    protected boolean c;
    protected final Handler e = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_BIND_PREFERENCES && b() != null) {
                ((android.preference.PreferenceScreen) b().preference).bind(getListView());
            }
            return true;
        }
    });

    /** Creates the preferences; called from onCreate. */
    public abstract void a();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a = new PreferenceManager(this);
        a();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The framework binds the screen set during onCreate.
        super.onActivityCreated(savedInstanceState);
        c = true;
    }

    @Override
    public void onDestroyView() {
        e.removeMessages(MSG_BIND_PREFERENCES);
        c = false;
        super.onDestroyView();
    }

    /** Finds the preference with this key. */
    public Preference a(String key) {
        return Preference.wrap(findPreference(key));
    }

    /** The screen shown. */
    public PreferenceScreen b() {
        return a.c;
    }
}
