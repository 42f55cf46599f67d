// Stand-in for LeakCanary's RefWatcher (obfuscated "a"): "a" is the watcher that watches
// nothing (RefWatcher.DISABLED).
package com.squareup.a;

public final class a {
    public static final a a = new a();

    private a() {
    }
}
