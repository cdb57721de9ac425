package cloud.lornevia.quransudaisalshuraim;

import android.app.Activity;

/**
 * Stand-in for the app builder's screen analytics. Analytics services are not rebuilt in this
 * app, so nothing is recorded or sent.
 */
final class ActivityMonitor {

    private ActivityMonitor() {
    }

    /**
     * Has no body, so calling it from a screen's onStop records and sends nothing.
     */
    static void activityStopped(Activity activity) {
    }
}
