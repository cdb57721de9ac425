package cloud.lornevia.quransudaisalshuraim;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Looks up the labels of the app's screens listed in R.array.activity_000_classes.
 */
final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * Returns the manifest label of the screen at the index, its class name if the manifest does
     * not declare it, or "" for an index outside the array (-1 stands for an unlisted screen).
     */
    static String getName(Context context, int index) {
        // The array is read on every call, and the index is checked against it before any entry is
        // used.
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager packageManager = context.getPackageManager();
        // Entries are class names relative to the package, so the package name and a dot are put
        // in front.
        ComponentName component = new ComponentName(context.getPackageName(),
                context.getPackageName() + "." + classNames[index]);
        try {
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return classNames[index];
        }
    }
}
