package com.ibm.tenant.internal;

/**
 * Holds the TenantAccess that TenantContext hands in.
 */
public class TenantAccessFactory {
	private static TenantAccess access;

	public static TenantAccess getAccess() {
		return access;
	}

	public static void setAccess(TenantAccess tenantAccess) {
		access = tenantAccess;
	}
}
