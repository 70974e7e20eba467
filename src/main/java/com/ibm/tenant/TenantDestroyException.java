package com.ibm.tenant;

/**
 * Thrown in a tenant's thread to end it when the tenant is destroyed.
 */
public class TenantDestroyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TenantDestroyException(String message) {
		super(message);
	}
}
