/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package com.ibm.rcm.resource;

/**
 * The platform resource of CPU time, in thousandths of the machine.
 */
public class CpuTimeResourceAttributes extends PlatformResourceAttributes {
	public CpuTimeResourceAttributes() {
		super("CpuTime", 1, 1000);
	}
}
