/*
 * Generic so that a service passes itself and a client reads it back as type S through
 * serviceRef.get(), with no cast.
 */
package com.mivorio.dev614087.app1006563;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so a client holding the binder
 * does not keep a destroyed service alive; serviceRef.get() can yield null.
 */
public class ServiceBinder<S> extends Binder {
	public final WeakReference<S> serviceRef;

	public ServiceBinder(final S service) {
		serviceRef = new WeakReference<>(service);
	}
}
