/*
 * Stand-in for the host VM's sun.misc.Version (gone from this JDK); it is patched into module
 * jdk.unsupported. It prints the running JDK's version lines from its system properties.
 */
package sun.misc;

import java.io.PrintStream;

public class Version {
	public static void print(PrintStream out) {
		out.println("java version \"" + System.getProperty("java.version") + "\" " + System.getProperty("java.version.date", ""));
		out.println(System.getProperty("java.runtime.name") + " (build " + System.getProperty("java.runtime.version") + ")");
		out.println(System.getProperty("java.vm.name") + " (build " + System.getProperty("java.vm.version") + ", "
				+ System.getProperty("java.vm.info") + ")");
	}
}
