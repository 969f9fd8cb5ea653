/*
 * Wraps a service in a Binder so that local clients can reach it.
 */
package com.mivorio.dev598876.app704443;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its service. The reference is weak so a client that keeps the binder does
 * not keep a destroyed service alive.
 */
public class AudioBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so a client has to check the result.
     */
    final WeakReference<T> serviceRef;

    AudioBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
