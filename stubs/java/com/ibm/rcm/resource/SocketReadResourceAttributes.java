/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package com.ibm.rcm.resource;

/**
 * The platform resource of socket reads, in bytes a second.
 */
public class SocketReadResourceAttributes extends PlatformResourceAttributes {
	public SocketReadResourceAttributes() {
		super("SocketRead", 4, 1L << 30);
	}
}
