package com.ibm.tenant;

/**
 * The kinds of heap dump the VM can write.
 */
public enum HeapDumpType {
	/** every object on the heap */
	ALL_OBJECTS,
	/** only the objects still reachable */
	LIVE_OBJECTS
}
