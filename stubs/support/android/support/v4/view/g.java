// Stand-in for the support library's MenuItemCompat (obfuscated as g), as the refresh item uses it:
// the app's refresh_progress spinner is set as the item's framework action view, in place of its
// icon, and removed again.
package android.support.v4.view;

import android.view.MenuItem;

import cloud.lornevia.quransudaisalshuraim.R;

public final class g {
    /** Shows the spinner in place of the item. */
    public static void b(MenuItem item) {
        if (item.getActionView() == null) {
            item.setActionView(R.layout.refresh_progress);
        }
    }

    /** Removes the spinner, so the item shows its icon again. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
