package net.obnetec.music.rap.Instrumental;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder of the app's local services (AudioService, AudioCacheService): a bound client gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
