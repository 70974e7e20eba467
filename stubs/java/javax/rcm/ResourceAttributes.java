/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package javax.rcm;

import javax.rcm.management.ResourceAttributesMBean;

/**
 * A resource: its name, its total quantity (-1 when unbounded) and whether it can be reserved.
 */
public class ResourceAttributes implements ResourceAttributesMBean {
	private final String name;
	private final long totalQuantity;
	private final boolean reservable;

	protected ResourceAttributes(String name, long totalQuantity, boolean reservable) {
		this.name = name;
		this.totalQuantity = totalQuantity;
		this.reservable = reservable;
	}

	public String getName() {
		return name;
	}

	public long getTotalQuantity() {
		return totalQuantity;
	}

	public boolean isReservable() {
		return reservable;
	}

	public boolean isUnbounded() {
		return -1 == totalQuantity;
	}

	public String toString() {
		return name;
	}
}
