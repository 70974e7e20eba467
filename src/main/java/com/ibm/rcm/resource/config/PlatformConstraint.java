/*
 * Presents a platform config's bandwidth limit and reservation to a domain as a Constraint,
 * reading both from the config at each call so later setter changes show through; preConsume never
 * trims proposed usage.
 */
package com.ibm.rcm.resource.config;

import com.ibm.rcm.resource.PlatformResourceAttributes;

import javax.rcm.Constraint;
import javax.rcm.ResourceDomain;

public class PlatformConstraint implements Constraint{
  private PlatformResourceConfig config;
  public PlatformConstraint(PlatformResourceConfig config){
    if(null == config){
      throw new NullPointerException();
    }
    this.config = config;
  }
  public long getBandwidthLimit(long resHandle) {
    // A handle that does not match the config's resource yields -1 instead of a value, as does the
    // reservation query below.
    if(getResource().getHandle() != resHandle) return -1;
    return config.getBandwidthLimit();
  }
  public long getBandwidthReservation(long resHandle) {
    if(getResource().getHandle() != resHandle) return -1;
    return config.getBandwidthReservation();
  }
  public long preConsume(ResourceDomain domain, long currentUsage, long proposedUsage) {
    return proposedUsage;
  }
  public PlatformResourceAttributes getResource() {
    return (PlatformResourceAttributes)config.getResource();
  }
}
