package com.ibm.tenant;

/**
 * Global switches of tenancy, read from system properties.
 */
class TenantGlobals {

	/**
	 * True when the system property com.ibm.tenant.enabled is "true".
	 */
	static boolean isTenantEnabled() {
		return Boolean.getBoolean("com.ibm.tenant.enabled");
	}

	/**
	 * True when the system property com.ibm.tenant.debug is "true".
	 */
	static boolean isDebugEnabled() {
		return Boolean.getBoolean("com.ibm.tenant.debug");
	}
}
