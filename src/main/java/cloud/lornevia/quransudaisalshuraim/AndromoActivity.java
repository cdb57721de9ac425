package cloud.lornevia.quransudaisalshuraim;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the screen's layout and toolbar, shows the up arrow on a
 * detail screen whose parent screen exists, and navigates up to that parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to a parent screen.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names, other than its own, is a screen
         * declared in the manifest. The navigation style names the app builder's layout of
         * screens; this app has only "material", where up navigation is the toolbar's arrow.
         */
        public boolean isParentAccessible(AndromoActivity activity, String navigationStyle) {
            // The up intent itself comes from getParentIntent, which also skips the activity's own
            // class name.
            return activity.getParentIntent() != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(getApplicationContext());
        // Must come before the toolbar lookup, because the toolbar is found in the layout set
        // here.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the theme's own action bar.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getActionBar();
        // isParentReachable is the subclass's answer; pressing up still needs getParentIntent to
        // find a declared parent.
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The subclass's onCreate has finished here (the episode screen inflates its controls there),
     * so the views that the swatch colours exist.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int swatch = ThemeUtils.resolveColor(this, 0, android.R.attr.colorPrimary);
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // resolveResourceId gives 0 when the theme has no toolbar_theme, and the text colour is
        // then left at -1.
        int textColor = toolbarTheme != 0 ? ThemeUtils.resolveColor(this, toolbarTheme) : -1;
        onToolbarSwatchReady(swatch, textColor);
    }

    /**
     * The up arrow returns to the parent screen, reusing it if it is already in the task.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parentIntent = getParentIntent();
            if (parentIntent != null) {
                // CLEAR_TOP on the intent brings an existing parent instance to the top instead of
                // stacking a new one.
                startActivity(parentIntent);
                // This screen is finished so that back does not return to it.
                finish();
                return true;
            }
        }
        // Other items, and the home item when no parent is declared, get the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it has inflated its own items. The menu is shown
     * when showMenu is true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The menu shows only when both the base result and showMenu are true; the subclass's
        // items are already in the menu.
        return super.onCreateOptionsMenu(menu) && showMenu;
    }

    /**
     * Called when ads may be loaded after the screen has started. The ad stand-in loads none, so
     * subclasses only refill their (empty) banner here.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Returns an intent for the first screen named in getParentClassNamesArray() that is not this
     * one and is declared in the manifest, or null if there is none.
     */
    private Intent getParentIntent() {
        PackageManager packageManager = getPackageManager();
        for (String name : getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(getPackageName(), getPackageName() + "." + name);
            // A screen listed as its own parent is skipped, so up never restarts the current
            // screen.
            if (parent.getClassName().equals(getClass().getName())) {
                continue;
            }
            try {
                // Only the NameNotFoundException matters here: names the manifest does not declare
                // are skipped.
                packageManager.getActivityInfo(parent, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            return new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return null;
    }

    /**
     * Called once the layout and toolbar are set, with the toolbar's colour and its text colour
     * (-1 when the theme sets none).
     */
    protected abstract void onToolbarSwatchReady(int swatch, int textColor);

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    // Analytics are not rebuilt in this app; the screens still name themselves for them.

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Whether the screen colours its window itself. Neither screen does, so the window keeps the
     * theme's colours.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the package, of the screens that this one navigates up to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}
