package com.ibm.tenant;

/**
 * Thrown when an operation on a tenant fails.
 */
public class TenantException extends Exception {
	private static final long serialVersionUID = 1L;

	public TenantException(String message) {
		super(message);
	}
}
