/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package com.ibm.rcm.resource;

/**
 * The platform resource of file writes, in bytes a second.
 */
public class FileWriteResourceAttributes extends PlatformResourceAttributes {
	public FileWriteResourceAttributes() {
		super("FileWrite", 3, 1L << 30);
	}
}
