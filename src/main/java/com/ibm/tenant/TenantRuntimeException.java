package com.ibm.tenant;

/**
 * An unchecked failure inside the tenant layer.
 */
public class TenantRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TenantRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
