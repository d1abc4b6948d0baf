package com.mireto.myapp;

import android.os.Binder;

/**
 * The binder that a bound service returns, handing the service itself to its client.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    /**
     * The binder holds the service for as long as the binder is referenced.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
