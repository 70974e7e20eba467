/*
 * Caps each proposed usage at a threshold that can be changed in place, so a domain already
 * holding this constraint picks up a new limit without re-adding it.
 */
package com.ibm.rcm.resource.config;

import javax.rcm.Constraint;
import javax.rcm.ResourceDomain;

class ResourceConstraint implements Constraint{
  private long threshold;
  public ResourceConstraint(long threshold){
    this.threshold = threshold;
  }
  public long preConsume(ResourceDomain domain, long currentUsage,
      long proposedUsage) {
    return Math.min(proposedUsage, threshold);
  }
  public long getThreshold(){
    return threshold;
  }
  public void setThreshold(long threshold){
    this.threshold = threshold;
  }
}
