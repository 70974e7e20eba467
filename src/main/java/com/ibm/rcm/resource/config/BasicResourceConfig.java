package com.ibm.rcm.resource.config;

/**
 * Configuration of a resource in a resource domain. For a non-reservable resource, a BasicResourceConfig encapsulates
 * a resource limit. For a reservable resource, a BasicResourceConfig encapsulates both a reservation and a limit.
 *
 */
public interface BasicResourceConfig extends ResourceConfig{
  /**
   * Returns the maximum number of units that can be granted to all MPs created in the domain this configuration is applied to.
   * 
   * @return the resource limit.
   */
  public long getLimit();
  /**
   * Returns the minimum amount of resource that must be accessible to all MPs created in the domain this configuration
   * is applied to.
   * 
   * @return the resource reservation.
   */
  public long getReservation();
  /**
   * Sets the maximum number of units that can be granted to all MPs created in the domain this configuration is applied to.
   * 
   * @param units The limit.
   */
  public void setLimit(long units);
  /**
   * Sets the minimum reservation on the resource.  Only allowed for a reservable resource.
   * 
   * @param units The reservation.
   */
  public void setReservation(long units);
}
