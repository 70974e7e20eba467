/*
 * Holds a bandwidth limit and reservation for one platform resource, each checked against its
 * maximum bandwidth, and on apply installs a new PlatformConstraint backed by this object in the
 * domain.
 */
package com.ibm.rcm.resource.config;

import com.ibm.oti.util.Msg;
import com.ibm.rcm.resource.PlatformResourceAttributes;

import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceDomain;

public class PlatformResourceConfigImpl implements PlatformResourceConfig {

  private long bwLimit;
  private long bwReservation;
  private PlatformConstraint pConstraint;

  private PlatformResourceAttributes pattr;

  /**
   * The limit starts at the resource's maximum bandwidth and the reservation at zero; a null
   * argument fails here with NullPointerException when the maximum is read.
   */
  public PlatformResourceConfigImpl(PlatformResourceAttributes pattr){
    this.pattr = pattr;
    bwLimit = pattr.getMaxBandwidth();
    bwReservation = 0;
  }

  public long getBandwidthLimit(){ return bwLimit; }
  public long getBandwidthReservation(){
    return bwReservation;
  }

  public void setBandwidthLimit(long bwLimit){
    if(bwLimit >=0 && bwLimit <=pattr.getMaxBandwidth()){
      this.bwLimit = bwLimit;
    }else{
      throw new IllegalArgumentException(Msg.getString("R47"));
    }
  }

  public void setBandwidthLimitByPercentage(double bwLimitPercent){
    // The fraction is scaled by the maximum and rounded, so 0.5 of a maximum of 1000 sets 500; a
    // result past the maximum is rejected by setBandwidthLimit.
    setBandwidthLimit(Math.round(bwLimitPercent*pattr.getMaxBandwidth()));
  }

  public void setBandwidthReservation(long bwReservation){
    if(bwReservation >= 0 && bwReservation <= pattr.getMaxBandwidth()){
      this.bwReservation = bwReservation;
    }else{
      throw new IllegalArgumentException(Msg.getString("R46"));
    }
  }

  public void setBandwidthReservationByPercentage(double bwReservationPercent){
    setBandwidthReservation(Math.round(bwReservationPercent*pattr.getMaxBandwidth()));
  }

  public void applyToDomain(ResourceDomain domain) {
    // The check runs before any constraint is touched, so a rejected configuration leaves the
    // domain's constraints unchanged.
    if(bwLimit < bwReservation){
      throw new IllegalArgumentException(Msg.getString("R4A", pattr.getName()));
    }

    if(null != pConstraint){
      domain.removeConstraint(pConstraint);
    }
    pConstraint = new PlatformConstraint(this);
    domain.addConstraint(pConstraint);
  }
  public ResourceAttributes getResource() { return pattr; }


}
