// Stand-in for the support library's MenuItemCompat (obfuscated "m"): action views set on the
// framework MenuItem.
package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

public class m {

    /** setActionView(item, layout resource) */
    public static MenuItem b(MenuItem item, int layoutRes) {
        return item.setActionView(layoutRes);
    }

    /** setActionView(item, view); null clears it. */
    public static MenuItem a(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
