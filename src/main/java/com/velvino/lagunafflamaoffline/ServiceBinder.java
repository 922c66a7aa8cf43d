/*
 * Holds the service given at construction; a client in the same process casts its IBinder to this
 * type and calls getService.
 */
package com.velvino.lagunafflamaoffline;

import android.os.Binder;

/**
 * The binder a local service hands its bound clients: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
