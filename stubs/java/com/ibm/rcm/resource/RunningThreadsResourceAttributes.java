/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package com.ibm.rcm.resource;

import javax.rcm.ResourceAttributes;

/**
 * The number of running threads: reservable and unbounded.
 */
public class RunningThreadsResourceAttributes extends ResourceAttributes {
	public RunningThreadsResourceAttributes() {
		super("RunningThreads", -1, true);
	}
}
