// Stand-in for the support library's ViewCompat (obfuscated as r): hands on to the framework View.
package android.support.v4.view;

import android.view.View;

public final class r {
    /** Redraws the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
