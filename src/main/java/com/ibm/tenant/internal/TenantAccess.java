package com.ibm.tenant.internal;

import com.ibm.tenant.TenantContext;

/**
 * Operations on a tenant that only the tenant layer and the VM may call.
 */
public interface TenantAccess {
	/**
	 * Destroys the tenant: its threads are killed and exitCode becomes its exit value.
	 */
	void destroy(TenantContext tenant, int exitCode);
}
