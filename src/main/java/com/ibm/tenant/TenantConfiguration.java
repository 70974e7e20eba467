package com.ibm.tenant;

import com.ibm.rcm.resource.config.ResourceConfig;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.Map;
import java.util.Properties;

import javax.rcm.ResourceAttributes;

/** 
 * Configuration options for created tenants.
 * 
 * <p>The <code>TenantConfiguration</code> can be used to configure settings not provided by
 * the default configuration.</p>
 * 
 * <p>This class contains accessors and mutators.</p>
 * 
 * <p>An instance of this class can be used to configure multiple tenants.</p>
 * 
 */
class TenantConfiguration {
	/**
	 * Created lazily on first getDefault(). That method is synchronized, so only one default
	 * instance is ever made.
	 */
	private static TenantConfiguration DEFAULT;
	
	private UncheckedReference<ClassLoader> classLoader;
	private Map<String, String> environment;
	private PrintStream err;
	private long heapMaximum;
	private long heapMinimum;
	private InputStream in;
	private PrintStream out;
	private Properties properties;
	private Map<ResourceAttributes, ResourceConfig> resourceConstraints;
	
	public static synchronized TenantConfiguration getDefault() {
		if (null == DEFAULT) {
			DEFAULT = new TenantConfiguration();
		}
		return DEFAULT;
	}
	
	/**
	 * Defaults: the minimum heap is 0 and the maximum is this JVM's maximum heap, in bytes.
	 */
	public TenantConfiguration() {
		heapMinimum = 0;
		heapMaximum = Runtime.getRuntime().maxMemory();
	}
	
	/**
	 * Returns null if no loader has ever been set.
	 */
	public ClassLoader getClassLoader() {
		if (classLoader == null) {
			return null;
		}
		return classLoader.get();
	}
	
	/**
	 * This getter and the ones below return null until their setter has been called.
	 */
	public Map<String, String> getEnvironment() {
		return environment;
	}
	
	public PrintStream getErr() {
		return err;
	}
	
	public long getHeapMaximum() {
		return heapMaximum;
	}
	
	public long getHeapMinimum() {
		return heapMinimum;
	}
	
	public InputStream getIn() {
		return in;
	}
	
	public PrintStream getOut() {
		return out;
	}
	
	public Properties getProperties() {
		return properties;
	}
	
	public Map<ResourceAttributes, ResourceConfig> getResourceConstraints() {
		return resourceConstraints;
	}
	
	/**
	 * Set the <code>ClassLoader</code> to be used in the created tenants.
	 * @param classLoader The <code>ClassLoader</code> to be used
	 */
	public void setClassLoader(ClassLoader classLoader) {
		// A null loader still produces a wrapper, so getClassLoader then returns whatever the
		// wrapper holds.
		this.classLoader = new UncheckedReference<ClassLoader>(classLoader);
	}
	
	/**
	 * Set the environment variables to be used in the created tenants.
	 * @param environment Map&lt;String,String&gt; of keys and their values
	 */
	public void setEnvironment(Map<String, String> environment) {
		// The caller's map is stored as is, so later changes to it are seen by every tenant that
		// uses this configuration.
		this.environment = environment;
	}
	
	/**
	 * Set the <code>PrintStream</code> to be used for System.err in the
	 * created tenants.
	 * @param err <code>PrintStream</code> to be used for the tenant's stderr
	 */
	public void setErr(PrintStream err) {
		this.err = err;
	}
	
	/**
	 * Set the maximum size in bytes of the heap in the created tenants.
	 * @param heapMaximum Maximum heap size for the tenants
	 */
	public void setHeapMaximum(long heapMaximum) {
		this.heapMaximum = heapMaximum;
	}
	
	/**
	 * Set the initial size in bytes of the heap in the created tenants.
	 * @param heapMinimum Minimum heap size for the tenants
	 */
	public void setHeapMinimum(long heapMinimum) {
		this.heapMinimum = heapMinimum;
	}
	
	/**
	 * Set the <code>InputStream</code> to be used for System.in in the
	 * created tenants.
	 * @param in <code>InputStream</code> to be used for the tenants's stdin
	 */
	public void setIn(InputStream in) {
		this.in = in;
	}
	
	/**
	 * Set the <code>PrintStream</code> to be used for System.out in the
	 * created tenants.
	 * @param out <code>PrintStream</code> to be used for the tenants's stdout
	 */
	public void setOut(PrintStream out) {
		this.out = out;
	}
	
	/**
	 * Set java system properties for the tenants that will be created.
	 * @param properties Properties for the tenants to use
	 */
	public void setProperties(Properties properties) {
		// The Properties object is stored as is, not copied.
		this.properties = properties;
	}
	
	/**
	 * Set the resource constraints applied to all tenants created.
	 * @param resourceConstraints Map&lt;ResourceAttributes, ResourceConfig&gt; of attributes
	 */
	public void setResourceConstraints(Map<ResourceAttributes, ResourceConfig> resourceConstraints) {
		this.resourceConstraints = resourceConstraints;
	}
	
}
