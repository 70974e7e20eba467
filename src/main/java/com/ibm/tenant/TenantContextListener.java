package com.ibm.tenant;

import java.util.EventListener;

/**
 * Receives the events of a tenant's life.
 */
public interface TenantContextListener extends EventListener {
	/**
	 * A thread is about to attach to the tenant; a TenantException aborts the attach.
	 */
	void tenantContextAboutToAttach(TenantContextEvent event, Thread t) throws TenantException;

	void tenantContextAttachAborted(TenantContextEvent event, Thread t);

	void tenantContextAttached(TenantContextEvent event);

	void tenantContextDetached(TenantContextEvent event);

	void tenantContextDestroyed(TenantContextEvent event);
}
