/*
 * Holds a snapshot of one tenant's identity, state, start and stop times, heap figures, CPU time
 * and thread counts, with getters and a text rendering. The package constructor reads every value
 * from a TenantContext when it is called, so later changes to the tenant do not show here. The
 * public constructor takes each value directly, and its @ConstructorProperties names let the JMX
 * MXBean framework rebuild an instance from its open-data form by matching those names to the
 * getters.
 */
package com.ibm.tenant;

import java.beans.ConstructorProperties;

public final class TenantInfo {
	String id;
	String state;
	long startTime;
	long stopTime;
	long maxHeapSize;
	long committedHeapSize;
	long usedHeapSize;
	long cpuNanos;

	long threadCount;
	long daemonCount;
	
		
	/**
	 * The names listed here must stay in constructor parameter order; the MXBean framework maps
	 * each name to the getter of the same property.
	 */
	@ConstructorProperties(
		{"id", "state", "startTime", "stopTime", "maxHeapSize", 
		 "committedHeapSize", "usedHeapSize", "cpuNanos", 
		 "threadCount", "daemonCount"})
	public TenantInfo(
		String id, 
		String state, 
		long startTime, long stopTime,
		long maxHeapSize,  long committedHeapSize, long usedHeapSize,
		long cpuNanos, long threadCount, long daemonCount) {
		
		this.id = id;
		this.state = state;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.maxHeapSize = maxHeapSize;
		this.committedHeapSize = committedHeapSize;
		this.usedHeapSize = usedHeapSize;
		this.cpuNanos = cpuNanos;
		this.threadCount = threadCount;
		this.daemonCount = daemonCount;
	}
	
	TenantInfo(TenantContext context) {
		this.id = context.getID();
		// A state value that matches no single constant, including a combination of flags, becomes
		// "UNKNOWN" through TenantState.toString.
		this.state = TenantState.toString(context.getState());
		this.startTime = context.getStartTime();
		this.stopTime = context.getStopTime();
		this.cpuNanos = context.getCPUNanos();
		this.committedHeapSize = context.getCommittedHeap();
		this.usedHeapSize = context.getUsedHeap();
		this.maxHeapSize = context.getConfiguration().getHeapMaximum();
		// threadCount holds only non-daemon threads and daemon threads go to daemonCount, so the
		// two add up to the number of attached threads.
		this.threadCount = 0;
		this.daemonCount = 0;
		
		// count attached threads, split into daemon and non-daemon
		for (Thread thread : context.getAttachedThreads()) {
			if (thread.isDaemon()) {
				this.daemonCount ++;
			} else {
				this.threadCount ++;
			}
		}
	}
	
	public String getId() {
		return id;
	}
	
	public String getState() {
		return state;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public long getStopTime() {
		return stopTime;
	}
	
	public long getMaxHeapSize() {
		return maxHeapSize;
	}
	
	public long getCommittedHeapSize() {
		return committedHeapSize;
	}
	
	public long getUsedHeapSize() {
		return usedHeapSize;
	}
	
	public long getCpuNanos() {
		return cpuNanos;
	}
	
	public long getThreadCount() {
		return threadCount;
	}
	
	public long getDaemonCount() {
		return daemonCount;
	}
	
	public String toString() {
		return toJSON("");
	}
	
	/**
	 * Every value, numbers included, is wrapped in single quotes, each line starts with indent,
	 * and the last entry has no trailing comma; toString calls this with an empty indent.
	 */
	public String toJSON(String indent) {
		StringBuffer sb = new StringBuffer();
		sb.append(indent).append("{\n");
		sb.append(indent).append("  'id' : '").append(this.getId()).append("',\n");
		sb.append(indent).append("  'state' : '").append(this.getState()).append("',\n");
		
		sb.append(indent).append("  'cpuNanos' : '").append(this.getCpuNanos()).append("',\n");
		
		sb.append(indent).append("  'committedHeapSize' : '").append(this.getCommittedHeapSize()).append("',\n");
		sb.append(indent).append("  'maxHeapSize' : '").append(this.getMaxHeapSize()).append("',\n");
		sb.append(indent).append("  'usedHeapSize' : '").append(this.getUsedHeapSize()).append("',\n");

		sb.append(indent).append("  'startTime' : '").append(this.getStartTime()).append("',\n");
		sb.append(indent).append("  'stopTime' : '").append(this.getStopTime()).append("',\n");

		sb.append(indent).append("  'threadCount' : '").append(this.getThreadCount()).append("',\n");
		sb.append(indent).append("  'daemonCount' : '").append(this.getDaemonCount()).append("'\n");
		
		sb.append(indent);
		sb.append("}\n");
		
		return sb.toString();
	}
}
