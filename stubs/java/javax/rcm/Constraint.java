/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package javax.rcm;

public interface Constraint {
	/**
	 * Returns how much of the proposed usage the domain may consume.
	 */
	long preConsume(ResourceDomain domain, long currentUsage, long proposedUsage);
}
