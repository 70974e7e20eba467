package com.ibm.tenant;

import java.util.EventObject;

/**
 * Event to be delivered when important events in a tenant's life happen.
 * 
 *
 */
public class TenantContextEvent extends EventObject {
	private static final long serialVersionUID = -3906631277252158059L;
	
	/**
	 * Constructor
	 * @param src the TenantContext object
	 */
	public TenantContextEvent(TenantContext src) {
		super(src);
	}
  
	/**
	 * Gets the TenantContext
	 * @return the source
	 */
	public TenantContext getTenantContext() {
		// The constructor only accepts a TenantContext, so source is always one here.
		return (TenantContext) source;
	}

}
