package com.alromex.songandlrics.wahyudev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a client bound in the same process a reference to its service.
 */
public class LocalBinder<T> extends Binder {

    final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
