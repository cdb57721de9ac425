package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads resources and colours from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Returns the resource id that the theme attribute points at, or 0 if the theme does not set
     * it to a resource.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // resourceId is 0 when the attribute resolves to a plain value, such as a literal colour,
        // rather than a resource.
        return value.resourceId;
    }

    /**
     * Returns the primary text colour (android:textColorPrimary) that the style sets, or -1 if
     * it sets none.
     */
    static int resolveColor(Context context, int styleRes) {
        return resolveColor(context, styleRes, android.R.attr.textColorPrimary);
    }

    /**
     * Returns the colour attribute as the style sets it, or -1 if it is not set. A style of 0
     * reads the attribute from the theme itself.
     */
    static int resolveColor(Context context, int styleRes, int attr) {
        TypedArray values = context.getTheme().obtainStyledAttributes(styleRes, new int[]{attr});
        // -1 is also opaque white (0xffffffff), so a style that sets white cannot be told apart
        // from one that sets nothing.
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }

    /**
     * Gives the colour the 87% opacity that Material uses for primary text on a coloured bar.
     */
    static int adjustColor(int color) {
        // 0xdf is 223 of 255, about 87%. For example, 0xff336699 becomes 0xdf336699, and any
        // existing alpha is replaced.
        return (color & 0x00ffffff) | 0xdf000000;
    }
}
