/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package com.ibm.rcm.resource;

import javax.rcm.ResourceAttributes;

/**
 * A platform resource: a handle and a maximum bandwidth.
 */
public class PlatformResourceAttributes extends ResourceAttributes {
	private final long handle;
	private final long maxBandwidth;

	protected PlatformResourceAttributes(String name, long handle, long maxBandwidth) {
		super(name, maxBandwidth, true);
		this.handle = handle;
		this.maxBandwidth = maxBandwidth;
	}

	public long getHandle() {
		return handle;
	}

	public long getMaxBandwidth() {
		return maxBandwidth;
	}
}
