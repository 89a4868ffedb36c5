package com.evderel.mp3fullbass.nolemot;

import android.os.Binder;

/**
 * Hands a bound client the service itself; binding works only inside this process.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
