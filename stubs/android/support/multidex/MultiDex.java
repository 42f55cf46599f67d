// Stand-in for the support library's MultiDex.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    /** Nothing to do: API 21+ loads every dex file of the app natively. */
    public static void install(Context context) {
    }
}
