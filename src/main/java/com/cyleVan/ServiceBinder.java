package com.cyleVan;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service from serviceRef. The
 * reference is weak, so a client still holding the binder does not keep a destroyed service.
 */
public class ServiceBinder<T extends Service> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(final T service)
    {
        serviceRef = new WeakReference<T>(service);
    }
}
