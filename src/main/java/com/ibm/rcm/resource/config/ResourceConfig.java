package com.ibm.rcm.resource.config;

import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceDomain;

/**
 * A configuration for one resource. Its settings reach a ResourceDomain only when applyToDomain is
 * called.
 */
public interface ResourceConfig {
  /**
   * Applies this configuration to the specified domain. This modifies the Constraints and 
   * ResourceUsageListeners configured for the domain so that they reflect
   * this configuration object.
   * 
   * @param domain The domain to apply this configuration to.
   */
  public void applyToDomain(ResourceDomain domain);
  /**
   * Returns the ResourceAttributes this is a config for.
   * @return The ResourceAttributes this configuration is for.
   */
  public ResourceAttributes getResource();
}
