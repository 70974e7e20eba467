/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package com.ibm.rcm.resource;

/**
 * The platform resource of socket writes, in bytes a second.
 */
public class SocketWriteResourceAttributes extends PlatformResourceAttributes {
	public SocketWriteResourceAttributes() {
		super("SocketWrite", 5, 1L << 30);
	}
}
