/*
 * Generic over the service type, so a client casts the returned IBinder to ServiceBinder<T> once
 * and getService then needs no further cast.
 */
package com.soltazo.alkahf;

import android.os.Binder;

/**
 * Binder returned by onBind; hands the service itself to a client bound in the same process.
 */
public class ServiceBinder<T>
extends Binder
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
