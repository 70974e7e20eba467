/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package javax.rcm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A domain of one resource: its attributes, its constraints and its reservation.
 */
public class ResourceDomain {
	private final ResourceAttributes attributes;
	private final List<Constraint> constraints = new CopyOnWriteArrayList<Constraint>();
	private long reservation = 0;

	public ResourceDomain(ResourceAttributes attributes) {
		this.attributes = attributes;
	}

	public ResourceAttributes getResourceAttributes() {
		return attributes;
	}

	public void addConstraint(Constraint constraint) {
		constraints.add(constraint);
	}

	public void removeConstraint(Constraint constraint) {
		constraints.remove(constraint);
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public void setReservation(long reservation) {
		this.reservation = reservation;
	}

	public long getReservation() {
		return reservation;
	}
}
