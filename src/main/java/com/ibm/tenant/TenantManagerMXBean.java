/*
 * Declares the management operations on tenants addressed by ID: counts and IDs, TenantInfo and
 * ClassMemoryUsage for one or several tenants, heap dumps, VM slot usage, and freezing and
 * thawing. As an MXBean interface, its parameter and return types are mapped to JMX open types for
 * remote clients.
 */
package com.ibm.tenant;

import javax.management.ObjectName;

/**
 * The management interface of the tenants, registered in the platform MBean server under
 * com.ibm.tenant:type=TenantManager.
 */
public interface TenantManagerMXBean {
	public int getTenantCount();

	public int getMaxTenantCount();

	public String[] getAllTenantIDs();

	public TenantInfo getTenantInfo(String tenantID);

	public TenantInfo[] getTenantInfo(String[] tenantIDs);

	public ObjectName getObjectName();

	public TenantInfo[] getAllTenantInfo();

	public ClassMemoryUsage[] getClassMemoryUsage(String[] tenantIDs);

	public ClassMemoryUsage getClassMemoryUsage(String id);

	public String heapDump(String tenantID, HeapDumpType type, String filename) throws TenantException;

	public VMSlotUsage getVMSlotUsage();

	public boolean freeze(String tenantID);

	public boolean thaw(String tenantID);
}
