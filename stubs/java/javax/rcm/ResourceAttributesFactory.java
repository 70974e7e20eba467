/*
 * Stand-in for the host VM's resource consumption management API; it is not that API. It keeps
 * what the tenant layer configures and enforces nothing.
 */
package javax.rcm;

import java.util.HashMap;
import java.util.Map;

public class ResourceAttributesFactory {
	private static final Map<String, ResourceAttributes> instances = new HashMap<String, ResourceAttributes>();

	/**
	 * One shared instance per class name.
	 */
	public static synchronized ResourceAttributes getInstanceByName(String className) {
		ResourceAttributes attributes = instances.get(className);
		if (null == attributes) {
			try {
				attributes = (ResourceAttributes) Class.forName(className).getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new ResourceException(e.toString());
			}
			instances.put(className, attributes);
		}
		return attributes;
	}
}
