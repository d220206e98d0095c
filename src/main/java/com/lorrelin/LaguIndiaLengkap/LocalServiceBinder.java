package com.lorrelin.LaguIndiaLengkap;

import android.os.Binder;

/**
 * The binder of a service that runs in the client's own process: it hands the service itself.
 */
public class LocalServiceBinder<T> extends Binder
{
    private final T service;

    public LocalServiceBinder(T service)
    {
        this.service = service;
    }

    /**
     * The very instance given, so calls reach the running service directly.
     */
    public T getService()
    {
        return service;
    }
}
