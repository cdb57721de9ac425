package cloud.lornevia.quransudaisalshuraim;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Plain stand-in for the ad service, which is not rebuilt in this app: no ad is requested or
 * shown, interstitials go straight on to what follows them, and ad layouts stay empty.
 */
final class AdManager {

    private AdManager() {
    }

    /**
     * Would show an interstitial ad before running the starter; here it just runs it.
     */
    static void showInterstitial(Activity activity, IntentStarter intentStarter) {
        // Runs at once on the caller's thread, before this method returns, so the next screen
        // starts without delay.
        intentStarter.run();
    }

    /**
     * Would load a banner into the layout; here the layout is left empty.
     */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would reload interstitials when a screen restarts; here there are none.
     */
    static void onRestart() {
    }
}
