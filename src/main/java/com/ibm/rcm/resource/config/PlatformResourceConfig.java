package com.ibm.rcm.resource.config;

/**
 * Configuration of the platform resource in a resource domain.  This is an abstraction of the
 * Constraints and ResourceUsageListeners that comprise the platform in an application.
 * 
 *
 *
 */
public interface PlatformResourceConfig extends ResourceConfig{

  /**
   * The implementation multiplies the fraction by the maximum bandwidth, so 0.5 means half, not
   * 0.5 percent.
   */
  public void setBandwidthLimitByPercentage(double bwLimitPercent);
  public void setBandwidthReservationByPercentage(double bwReservationPercent);
  public void setBandwidthLimit(long bwLimit);
  public void setBandwidthReservation(long bwReservation);
  public long getBandwidthLimit();
  public long getBandwidthReservation();

  

}
