package com.telbevik.naaperusuryaindiasongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; the service is reached through
 * {@link #serviceReference}, which does not keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	
	public final WeakReference<T> serviceReference;
	
	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
