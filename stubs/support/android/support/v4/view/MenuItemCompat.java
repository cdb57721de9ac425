// Stand-in for the support library's MenuItemCompat: hands on to the framework MenuItem, whose
// action view is shown in place of the item's icon.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public final class MenuItemCompat {
    /** Shows the layout as the item's action view. */
    public static MenuItem setActionView(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    /** Shows the view in place of the item; null shows the icon again. */
    public static MenuItem setActionView(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
