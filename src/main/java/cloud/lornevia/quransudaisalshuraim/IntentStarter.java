package cloud.lornevia.quransudaisalshuraim;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, so that the start can wait for something else (an ad) first.
 */
class IntentStarter implements Runnable {
    private final Activity activity;

    private final Intent intent;

    IntentStarter(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Uses the activity passed in, which stays referenced for as long as this runnable is
        // held.
        activity.startActivity(intent);
    }
}
