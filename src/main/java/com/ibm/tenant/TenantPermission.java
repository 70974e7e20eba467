/*
 * Named permission; the no-argument constructor uses the name "control".
 */
package com.ibm.tenant;

import java.security.BasicPermission;

class TenantPermission extends BasicPermission {

	private static final long serialVersionUID = 7378204699096235834L;

	public TenantPermission() {
		super("control");
	}
	
	public TenantPermission(String name) {
		super(name);
	}

}
