package com.renrilin.guitarcoveralbummusic;

import android.os.Binder;

/**
 * Hands a bound client the service it bound to.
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
