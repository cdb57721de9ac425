/*
 * Hosts the podcast settings screen: the activity inflates its layout, places
 * PodcastPreferencesFragment in the content container and sets up a toolbar whose up arrow closes
 * the screen. It also offers a static reader for the default play mode chosen there, and reports
 * its stop to ActivityMonitor.
 */
package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Reads DEFAULT_PLAY_MODE from the default preferences with STREAM as fallback; the stored
     * value must be a PlayerMode constant name, or valueOf throws.
     */
    public static PlayerMode getDefaultPlayMode(Context ctx) {
        PlayerMode mode = PlayerMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (sp != null) {
            mode = PlayerMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlayerMode.STREAM.name()));
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // Uses replace, so recreating the activity swaps in a fresh fragment instead of stacking a
        // second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content,
                new PodcastPreferencesFragment()).commit();

        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.show();
            ab.setDisplayShowHomeEnabled(false);
            ab.getThemedContext();
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            ab.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes this activity instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityMonitor.activityStopped(this);
    }
}
