/*
 * Tracks per-tenant amounts of six resources (running threads, CPU, disk read and write, network
 * read and write), with -1 meaning unset, and keeps one process-wide running total of reserved
 * amounts. Setters fill an instance. checkAndApplyReservation validates a tenant's limit, then
 * adds its reservation to the shared total only if no maximum is exceeded. relinquishReservation
 * subtracts that reservation again, and both calls lock the shared total. The maximums come from
 * platform bandwidths read once at class load, and generateResourceConfigAndFillToMap turns a
 * reservation and limit pair into RCM configs.
 */
package com.ibm.tenant;

import com.ibm.oti.util.Msg;
import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.FileReadResourceAttributes;
import com.ibm.rcm.resource.FileWriteResourceAttributes;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;
import com.ibm.rcm.resource.SocketReadResourceAttributes;
import com.ibm.rcm.resource.SocketWriteResourceAttributes;
import com.ibm.rcm.resource.config.BasicResourceConfig;
import com.ibm.rcm.resource.config.BasicResourceConfigImpl;
import com.ibm.rcm.resource.config.PlatformResourceConfig;
import com.ibm.rcm.resource.config.PlatformResourceConfigImpl;
import com.ibm.rcm.resource.config.ResourceConfig;

import java.util.Map;

import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceAttributesFactory;
import javax.rcm.ResourceException;
import javax.rcm.management.ResourceAttributesMBean;

class RCMResourceUsage {
	/**
	 * Sentinel for an unset amount; every field starts as NONE, and the arithmetic below treats it
	 * as absent rather than as -1.
	 */
	private static final long NONE = -1;
	private long thread = NONE;
	private long cpu = NONE;
	private long diskRead = NONE;
	private long diskWrite = NONE;
	private long netRead = NONE;
	private long netWrite = NONE;
	
	void setThread(long thread) {
		this.thread = thread;
	}
	void setCpu(long cpu) {
		this.cpu = cpu;
	}
	void setDiskRead(long diskRead) {
		this.diskRead = diskRead;
	}
	void setDiskWrite(long diskWrite) {
		this.diskWrite = diskWrite;
	}
	void setNetRead(long netRead) {
		this.netRead = netRead;
	}
	void setNetWrite(long netWrite) {
		this.netWrite = netWrite;
	}
	/**
	 * Looks the attributes up by class name through ResourceAttributesFactory and casts the result
	 * to the requested type without a check.
	 */
	private static <T extends ResourceAttributesMBean> T getResourceAttributes(Class<T> attributesCls) {
		T attributes = (T)ResourceAttributesFactory.getInstanceByName(attributesCls.getName());
		return attributes;
	}	
	/**
	 * Adds one config per resource whose limit is set, keyed by its attributes, so a resource with
	 * a reservation but no limit is left out. Thread counts go into a BasicResourceConfig and the
	 * other resources into bandwidth configs.
	 */
	public static void generateResourceConfigAndFillToMap(RCMResourceUsage resourceReservation, RCMResourceUsage resourceLimit,
			Map<ResourceAttributes, ResourceConfig> configuration) {
		if(NONE != resourceLimit.thread) {
			ResourceAttributes threadAttributes = getResourceAttributes(RunningThreadsResourceAttributes.class);
			BasicResourceConfig threadConfig = new BasicResourceConfigImpl(threadAttributes);
			threadConfig.setReservation(resourceReservation.thread);
			threadConfig.setLimit(resourceLimit.thread);
			configuration.put(threadAttributes, threadConfig);
		}
		if (NONE != resourceLimit.cpu) {
			CpuTimeResourceAttributes cpuAttributes = getResourceAttributes(CpuTimeResourceAttributes.class);
			PlatformResourceConfig cpuConfig = new PlatformResourceConfigImpl(cpuAttributes);
			// CPU amounts are percentages scaled by the platform maximum: with a maxBandwidth of
			// 800, a reservation of 25 gives 200 and a limit of 50 gives 400. An unset reservation
			// stays NONE instead of becoming a scaled -1.
			long maxCpu = cpuAttributes.getMaxBandwidth();
			setRcmConfig(configuration, cpuAttributes, cpuConfig,
					NONE == resourceReservation.cpu ? NONE : (long) (0.01 * resourceReservation.cpu * maxCpu),
					(long) (0.01 * resourceLimit.cpu * maxCpu));
		}
		// Disk and network amounts are passed through unscaled.
		if (NONE != resourceLimit.diskRead) {
			FileReadResourceAttributes fileReadAttributes = getResourceAttributes(FileReadResourceAttributes.class);
			PlatformResourceConfig fileReadConfig = new PlatformResourceConfigImpl(fileReadAttributes);
			setRcmConfig(configuration, fileReadAttributes, fileReadConfig,
					resourceReservation.diskRead, resourceLimit.diskRead);
		}
		if (NONE != resourceLimit.diskWrite) {
			FileWriteResourceAttributes fileWriteAttributes = getResourceAttributes(FileWriteResourceAttributes.class);
			PlatformResourceConfig fileWriteConfig = new PlatformResourceConfigImpl(fileWriteAttributes);
			setRcmConfig(configuration, fileWriteAttributes, fileWriteConfig,
					resourceReservation.diskWrite, resourceLimit.diskWrite);
		}
		if (NONE != resourceLimit.netRead) {
			SocketReadResourceAttributes socketReadAttributes = getResourceAttributes(SocketReadResourceAttributes.class);
			PlatformResourceConfig socketReadConfig = new PlatformResourceConfigImpl(socketReadAttributes);
			setRcmConfig(configuration, socketReadAttributes, socketReadConfig,
					resourceReservation.netRead, resourceLimit.netRead);
		}
		if (NONE != resourceLimit.netWrite) {
			SocketWriteResourceAttributes socketWriteAttributes = getResourceAttributes(SocketWriteResourceAttributes.class);
			PlatformResourceConfig socketWriteConfig = new PlatformResourceConfigImpl(socketWriteAttributes);
			setRcmConfig(configuration, socketWriteAttributes, socketWriteConfig,
					resourceReservation.netWrite, resourceLimit.netWrite);
		}
	}
	
	/**
	 * Overwrites every field of target, so the shared total can be updated in place while the same
	 * object stays the lock.
	 */
	private void copyTo(RCMResourceUsage target) {		
		target.thread = this.thread;
		target.cpu = this.cpu;
		target.diskRead = this.diskRead;
		target.diskWrite = this.diskWrite;
		target.netRead = this.netRead;
		target.netWrite = this.netWrite;
	}
	/**
	 * Treats NONE as absent: plus(NONE, 5) is 5, plus(7, NONE) is 7, and two NONE values give
	 * NONE.
	 */
	private static long plus(long lvalue, long rvalue) {
		if(NONE == lvalue) {
			return rvalue;
		}
		else if(NONE == rvalue) {
			return lvalue;
		}
		return lvalue + rvalue;
	}
	/**
	 * Subtracting from an unset value throws unless the right side is unset too. Subtracting NONE
	 * leaves lvalue as it is, so minus(10, NONE) is 10 and minus(NONE, 3) throws.
	 */
	private static long minus(long lvalue, long rvalue) {
		if(NONE == lvalue) {
			if(NONE == rvalue) {
				return NONE;
			}
			String strErr = Msg.getString("R6C");
			throw new ResourceException(strErr);
		}
		
		if(NONE == rvalue) {
			return lvalue;
		}
		
		return lvalue - rvalue;
	}
	/**
	 * Returns a new object, so the shared total stays untouched until the sum has passed the
	 * checks.
	 */
	private static RCMResourceUsage plus(RCMResourceUsage lvalue, RCMResourceUsage rvalue) {
		RCMResourceUsage result = new RCMResourceUsage();
		result.thread = plus(lvalue.thread, rvalue.thread);
		result.cpu = plus(lvalue.cpu, rvalue.cpu);
		result.diskRead = plus(lvalue.diskRead, rvalue.diskRead);
		result.diskWrite = plus(lvalue.diskWrite, rvalue.diskWrite);
		result.netRead = plus(lvalue.netRead, rvalue.netRead);
		result.netWrite = plus(lvalue.netWrite, rvalue.netWrite);
		return result;
	}
	/**
	 * Fields are updated one at a time, so if a later field throws, the earlier fields have
	 * already been reduced.
	 */
	private void minusEqual(RCMResourceUsage rvalue) {
		this.thread = minus(this.thread, rvalue.thread);
		this.cpu = minus(this.cpu, rvalue.cpu);
		this.diskRead = minus(this.diskRead, rvalue.diskRead);
		this.diskWrite = minus(this.diskWrite, rvalue.diskWrite);
		this.netRead = minus(this.netRead, rvalue.netRead);
		this.netWrite = minus(this.netWrite, rvalue.netWrite);
	}
	/**
	 * Upper bounds for the total reservation: CPU is 100 percent, threads have no bound (NONE),
	 * and the bandwidths are read from the platform attributes at class load.
	 */
	private final static RCMResourceUsage resourceMaximums;
	/**
	 * Running sum of all applied reservations, all NONE at first; it is also the monitor held for
	 * every change to it.
	 */
	private final static RCMResourceUsage resourceTotalReserved;
	static {
		FileReadResourceAttributes fileReadAttributes = RCMResourceUsage.getResourceAttributes(FileReadResourceAttributes.class);
		FileWriteResourceAttributes fileWriteAttributes = RCMResourceUsage.getResourceAttributes(FileWriteResourceAttributes.class);
		SocketReadResourceAttributes socketReadAttributes = RCMResourceUsage.getResourceAttributes(SocketReadResourceAttributes.class);
		SocketWriteResourceAttributes socketWriteAttributes = RCMResourceUsage.getResourceAttributes(SocketWriteResourceAttributes.class);
		resourceMaximums = new RCMResourceUsage();
		resourceMaximums.thread = NONE;
		resourceMaximums.cpu = 100;
		resourceMaximums.diskRead = fileReadAttributes.getMaxBandwidth();
		resourceMaximums.diskWrite = fileWriteAttributes.getMaxBandwidth();
		resourceMaximums.netRead = socketReadAttributes.getMaxBandwidth();
		resourceMaximums.netWrite = socketWriteAttributes.getMaxBandwidth();
		resourceTotalReserved = new RCMResourceUsage();
	}
	/**
	 * Returns the R68 message when the CPU or disk read limit is zero, and null otherwise; no
	 * other field is checked.
	 */
	private static String checkIfTenantLimitValid(RCMResourceUsage resourceLimit) {
		String error = null;
		if(0 == resourceLimit.cpu) {
			error = Msg.getString("R68");
		}
		
		if(0 == resourceLimit.diskRead) {
			error = Msg.getString("R68");
		}
		return error;
	}
	/**
	 * Each failing check overwrites error, so when several are exceeded the network message wins
	 * over disk, and disk wins over CPU. Threads are not compared, and an unset field of -1 never
	 * exceeds a non-negative maximum.
	 */
	private static String checkIfTotalReservationExceedsMaximumBandwidth(RCMResourceUsage totalReservation) {
		String error = null;
		if(totalReservation.cpu > resourceMaximums.cpu) {
			error = Msg.getString("R69");
		}
		
		if (totalReservation.diskRead > resourceMaximums.diskRead
				|| totalReservation.diskWrite > resourceMaximums.diskWrite) {
			error = Msg.getString("R6A");
		}
		
		if(totalReservation.netRead > resourceMaximums.netRead
				|| totalReservation.netWrite > resourceMaximums.netWrite) {
			error = Msg.getString("R6B");
		}
		return error;
	}
	/**
	 * Returns null once the reservation has been added, else the message of the failed check. The
	 * sum and the check run under one lock, so two tenants cannot both pass against the same old
	 * total.
	 */
	public static String checkAndApplyReservation(RCMResourceUsage tenantReservation, RCMResourceUsage tenantLimit) {
		String error = checkIfTenantLimitValid(tenantLimit);
		if(null == error) {
			synchronized(resourceTotalReserved){
				RCMResourceUsage result = plus(resourceTotalReserved, tenantReservation);
				error = checkIfTotalReservationExceedsMaximumBandwidth(result);
				if(null == error) {
					// The total is committed only on success; on failure it keeps its previous
					// values.
					result.copyTo(resourceTotalReserved);
				}
			}			
		}
		return error;
	}
	/**
	 * Meant for a reservation applied earlier. If a field is set here while the total's field is
	 * still NONE, minus throws ResourceException.
	 */
	public static void relinquishReservation(RCMResourceUsage tenantReservation) {
		synchronized(resourceTotalReserved) {
			resourceTotalReserved.minusEqual(tenantReservation);
		}
	}
	/**
	 * Map.put replaces any config already stored under the same attributes.
	 */
	private static void setRcmConfig(
			Map<ResourceAttributes, ResourceConfig> resourceConfigMap,
			ResourceAttributes resourceAttributes,
			PlatformResourceConfig resourceConfig, long reservation,
			long limit) {
		resourceConfig.setBandwidthReservation(reservation);
		resourceConfig.setBandwidthLimit(limit);
		resourceConfigMap.put(resourceAttributes, resourceConfig);
	}	
}
