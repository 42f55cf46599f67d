package com.mivorio.dev622020.app663222;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to bound clients; they take the service from serviceRef. The reference is weak so
 * a binder held by a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // The reference clears once the service is collected, so clients must check
        // serviceRef.get() for null.
        serviceRef = new WeakReference<>(service);
    }
}
