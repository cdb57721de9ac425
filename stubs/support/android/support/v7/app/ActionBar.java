// Stand-in for the support library's ActionBar: hands on to the framework android.app.ActionBar.
package android.support.v7.app;

import android.content.Context;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    /** Shows the bar. */
    public void a() {
        bar.show();
    }

    /** The context themed for views shown in the bar. */
    public Context b() {
        return bar.getThemedContext();
    }

    /** Shows or hides the home icon. */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** Shows or hides the up arrow. */
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows or hides the title. */
    public void b(boolean showTitle) {
        bar.setDisplayShowTitleEnabled(showTitle);
    }

    public void a(int titleRes) {
        bar.setTitle(titleRes);
    }
}
