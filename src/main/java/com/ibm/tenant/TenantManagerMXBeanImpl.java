/*
 * Answers tenant-management queries by looking tenants up through TenantContext and turning them
 * into snapshot objects. Per-tenant info and memory usage come from TenantContext.get, and an
 * unknown ID yields null. Slot usage is read from the four TenantDataRepo slot trackers, and the
 * one shared instance is held in singleton.
 */
package com.ibm.tenant;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

class TenantManagerMXBeanImpl implements TenantManagerMXBean { 

	static TenantManagerMXBeanImpl singleton = new TenantManagerMXBeanImpl();
	
	/**
	 * Counts tenants from getAllLive, while getAllTenantIDs and getAllTenantInfo list those from
	 * getAll.
	 */
	public int getTenantCount() {
		return TenantContext.getAllLive().length;
	}
	
	public int getMaxTenantCount() {
		return -1; // -1 == unlimited
	}

	public String[] getAllTenantIDs() {
		TenantContext[] tenants = TenantContext.getAll();
		String[] ids = new String[tenants.length];
		for (int i = 0; i < ids.length; i++) {
			TenantContext context = tenants[i];
			ids[i] = context.getID();
		}
		return ids;
	}
	
	public TenantInfo getTenantInfo(String tenantID) {
		TenantContext context = TenantContext.get(tenantID);
		TenantInfo info = null;
		if (null != context) {
			info = new TenantInfo(context);
		}
		return info;
	}

	/**
	 * The result has the same length and order as tenantIDs, and an unknown ID leaves null in its
	 * slot; for example, IDs {a, x, b} with x unknown give {info(a), null, info(b)}.
	 */
	public TenantInfo[] getTenantInfo(String[] tenantIDs) {
		TenantInfo[] infos = new TenantInfo[tenantIDs.length];
		int i = 0;
		for (String id : tenantIDs) {
			TenantContext context = TenantContext.get(id);
			if (null != context) {
				infos[i] = new TenantInfo(context);
			}
			i++;
		}
		return infos;
	}

	/**
	 * A new ObjectName is built on each call; null is returned only if the fixed name fails to
	 * parse.
	 */
	public ObjectName getObjectName() {
		try {
			ObjectName name = new ObjectName("com.ibm.tenant:type=TenantManager");
			return name;
		} catch (MalformedObjectNameException me) {
			return null;
		}
	}

	@Override
	public TenantInfo[] getAllTenantInfo() {
		TenantContext[] tenants = TenantContext.getAll();
		TenantInfo[] infos = new TenantInfo[tenants.length];
		for (int i = 0; i < infos.length; i++) {
			TenantContext context = tenants[i];
			TenantInfo info = new TenantInfo(context);
			infos[i] = info;
		}
		return infos;
	}

	/**
	 * One entry per ID, in input order. An unknown ID leaves null at its position.
	 */
	public ClassMemoryUsage[] getClassMemoryUsage(String[] tenantIDs) {
		ClassMemoryUsage[] stats = new ClassMemoryUsage[tenantIDs.length];
		for (int i = 0; i < tenantIDs.length; i++) {
			stats[i] = getClassMemoryUsage(tenantIDs[i]);
		}
		return stats;
	}
	
	public ClassMemoryUsage getClassMemoryUsage(String id) {
		TenantContext context = TenantContext.get(id);
		ClassMemoryUsage memusage = (null == context) ? null : context.getClassMemoryUsage();
		return memusage;
	}
	
	public String heapDump(String tenantID, HeapDumpType type, String filename) throws TenantException {
		TenantContext context = TenantContext.get(tenantID);
		return context.heapDump(type, filename);
	}

	/**
	 * Each tracker's total and free counts are read together under that tracker's lock so the pair
	 * matches, and used is derived as total minus free, e.g. 64 total and 10 free give 54 used.
	 * The four trackers are locked one after another, so the figures across trackers are not one
	 * atomic snapshot.
	 */
	public VMSlotUsage getVMSlotUsage() {
		int totalObjectSlots;
		int freeObjectSlots;
		
		synchronized (TenantDataRepo.trackerObj) {
			totalObjectSlots = TenantDataRepo.trackerObj.getTotalSlots();
			freeObjectSlots = TenantDataRepo.trackerObj.getFreeSlots();
		}
		
		int totalData32Slots;
		int freeData32Slots;
		
		synchronized (TenantDataRepo.tracker32) {
			totalData32Slots = TenantDataRepo.tracker32.getTotalSlots();
			freeData32Slots = TenantDataRepo.tracker32.getFreeSlots();
		}

		int totalData64Slots;
		int freeData64Slots;
		
		synchronized (TenantDataRepo.tracker64) {
			totalData64Slots = TenantDataRepo.tracker64.getTotalSlots();
			freeData64Slots = TenantDataRepo.tracker64.getFreeSlots();
		}

		int totalInitSlots;
		int freeInitSlots;
		synchronized (TenantDataRepo.trackerInitStatus) {
			totalInitSlots = TenantDataRepo.trackerInitStatus.getTotalSlots();
			freeInitSlots = TenantDataRepo.trackerInitStatus.getFreeSlots();
		}
		
		// The last argument is the fixed init-status row size from TenantDataRepo, reported as the
		// grow size.
		VMSlotUsage usage = new VMSlotUsage(
				totalObjectSlots-freeObjectSlots, freeObjectSlots,
				totalData32Slots-freeData32Slots, freeData32Slots,
				totalData64Slots-freeData64Slots, freeData64Slots,
				totalInitSlots-freeInitSlots, freeInitSlots,
				TenantDataRepo.INITSTATUS_FIX_ROW_SIZE);
		
		return usage;
	}
	
	public boolean freeze(String tenantID) {
		TenantContext context = TenantContext.get(tenantID);
		return context.freeze();
	}
	
	public boolean thaw(String tenantID) {
		TenantContext context = TenantContext.get(tenantID);
		return context.thaw();
	}

}
