/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package com.ibm.rcm.resource;

/**
 * The platform resource of file reads, in bytes a second.
 */
public class FileReadResourceAttributes extends PlatformResourceAttributes {
	public FileReadResourceAttributes() {
		super("FileRead", 2, 1L << 30);
	}
}
