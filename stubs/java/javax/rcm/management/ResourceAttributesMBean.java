/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package javax.rcm.management;

public interface ResourceAttributesMBean {
	String getName();

	long getTotalQuantity();

	boolean isReservable();

	boolean isUnbounded();
}
