package com.galrilio.muzicaortodoxa;

import android.app.Service;
import android.os.Binder;

/**
 * Binder the app's services return from onBind; a client in the same process gets the service
 * itself from it.
 */
public class ServiceBinder extends Binder {

	private final Service service;

	public ServiceBinder(Service service) {
		this.service = service;
	}

	/**
	 * The reference is returned as is; callers cast it to the service they bound.
	 */
	public Service getService() {
		return service;
	}
}
