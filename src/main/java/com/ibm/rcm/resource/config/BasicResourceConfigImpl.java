package com.ibm.rcm.resource.config;

import com.ibm.oti.util.Msg;

import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceDomain;

public class BasicResourceConfigImpl implements BasicResourceConfig{
  private ResourceAttributes resource;
  private long limit;
  private long reservation;
  private ResourceConstraint constraint;
  /**
   * Allocates a new BasicResourceConfig for the specified ResourceAttributes.  Initially sets
   * resource limit to value of ResourceAttributes.getTotalQuantity.  Sets resource reservation
   * to zero initially
   * 
   * @param resource The ResourceAttributes for which to configure the resource.
   */
  public BasicResourceConfigImpl(ResourceAttributes resource){
    if(null == resource){
      throw new NullPointerException(Msg.getString("R45"));
    }
    limit = resource.getTotalQuantity();
    reservation = 0;
    this.resource = resource;
  }
  public long getLimit(){ return limit; }
  public long getReservation(){ return reservation; }
  public void setLimit(long limit){
    // The limit may be -1, which means no constraint when applied. Any other limit must be between
    // 0 and the total quantity, unless the resource is unbounded.
    if(limit >=-1 && (resource.isUnbounded() || limit <= resource.getTotalQuantity())) {
      this.limit = limit;
    }else{
      throw new IllegalArgumentException(Msg.getString("R44"));
    }
  }
  public void setReservation(long reservation){
    if (!resource.isReservable()) {
      throw new IllegalArgumentException(Msg.getString("R42"));
    }
    // Unlike the limit, -1 is not accepted here. The reservation must be zero or more, and no more
    // than the total quantity unless the resource is unbounded.
    if(reservation >= 0 && (resource.isUnbounded() || reservation <= resource.getTotalQuantity())){
      this.reservation = reservation;
    }else{
      throw new IllegalArgumentException(Msg.getString("R43"));
    }
  }
  public void applyToDomain(ResourceDomain domain) {
    if (null==domain) throw new NullPointerException(Msg.getString("R48"));
    if (!domain.getResourceAttributes().equals(resource))
      throw new IllegalArgumentException(Msg.getString("R4D",new Object[] {domain.getResourceAttributes(),resource}));
    // If limit is -1, remove the constraint to allow unlimited usage
    if (limit == -1) {
      // If there is a limit in place, clear it.  Otherwise, keep -1 limit.
      if (constraint != null) {
        domain.removeConstraint(constraint);
        constraint = null;
      }
      if(resource.isReservable()) {
        domain.setReservation(reservation);
      }
      return;
    }
    // Limit and reservation are set independently, so their order is only checked here. A -1 limit
    // never reaches this check.
    if(limit < reservation){
      throw new IllegalArgumentException(Msg.getString("R49",resource.getName()));
    }
    // One constraint is kept and its threshold updated in place, so reapplying does not stack
    // constraints.
    if(null == constraint){
      constraint = new ResourceConstraint(limit);
      domain.addConstraint(constraint);
    }else{
      constraint.setThreshold(limit);
    }
    if(resource.isReservable()) {
      domain.setReservation(reservation);
    }
  }
  public ResourceAttributes getResource() { return resource; }
}
