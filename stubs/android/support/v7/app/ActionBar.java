// Stand-in for the support library's ActionBar (obfuscated member names as called by
// MivorioAboutActivity): each call goes to the wrapped framework action bar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** show() */
    public void a() {
        actionBar.show();
    }

    /** setDisplayShowTitleEnabled(true) */
    public void b() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** setDisplayShowCustomEnabled */
    public void c(boolean enabled) {
        actionBar.setDisplayShowCustomEnabled(enabled);
    }

    /** setDisplayHomeAsUpEnabled */
    public void a(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }

    /** setHomeButtonEnabled */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setTitle */
    public void a(CharSequence title) {
        actionBar.setTitle(title);
    }
}
