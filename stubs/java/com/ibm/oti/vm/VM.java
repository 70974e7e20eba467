/*
 * Stand-in for the host VM that isolates tenants; it is not that VM. It runs on the JDK here with
 * the JVMTI agent library of stubs/native (whose natives call the static methods below) and the
 * agent jar whose premain is below. It keeps the current tenant of each thread (inherited by the
 * threads it creates), the pending async events, the host Instrumentation, and installs the
 * per-tenant System: streams, properties and System.exit.
 */
package com.ibm.oti.vm;

import com.ibm.tenant.TenantContext;
import com.ibm.tenant.internal.TenantAccessFactory;
import com.sun.security.auth.module.UnixSystem;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public final class VM {
	private static final PrintStream vmErr = new PrintStream(new FileOutputStream(FileDescriptor.err), true);
	private static final InheritableThreadLocal<Object> tenant = new InheritableThreadLocal<Object>();
	private static final Map<Thread, Runnable> asyncEvents = Collections.synchronizedMap(new WeakHashMap<Thread, Runnable>());
	private static Instrumentation instrumentation;
	private static boolean systemInitialized = false;
	private static MethodHandle getOut, getErr, getIn, getProperties;

	private VM() {
	}

	public static void premain(String args, Instrumentation inst) {
		instrumentation = inst;
	}

	public static Instrumentation getInstrumentation() {
		return instrumentation;
	}

	public static long getProcessId() {
		return ProcessHandle.current().pid();
	}

	public static long getUid() {
		return new UnixSystem().getUid();
	}

	public static void dumpString(String s) {
		vmErr.print(s);
	}

	public static void tenantDebug(String... parts) {
		vmErr.println(String.join("", parts));
	}

	/* called by the natives of stubs/native/tenant.c */
	static Object getTenant() {
		return tenant.get();
	}

	static void setTenant(Object tc) {
		tenant.set(tc);
	}

	static void signalAsyncEvent(Thread t, Runnable r) {
		asyncEvents.put(t, r);
		if (Thread.currentThread() == t) {
			r.run();
		} else {
			stopThread(t);
		}
	}

	static Runnable getAsyncEvent(Thread t) {
		return asyncEvents.get(t);
	}

	static void clearAsyncEvent(Thread t) {
		asyncEvents.remove(t);
	}

	private static native void stopThread(Thread t);

	/**
	 * The configuration of the calling thread's tenant, or null outside tenants.
	 */
	private static Object configuration() {
		Object tc = tenant.get();
		if (null == tc || TenantContext.ROOT_TENANT == tc) {
			return null;
		}
		return ((TenantContext) tc).getConfiguration();
	}

	private static Object fromConfiguration(MethodHandle getter) {
		Object config = configuration();
		try {
			return (null == config) ? null : getter.invoke(config);
		} catch (Throwable e) {
			throw new IllegalStateException(e);
		}
	}

	private static final class TenantOutput extends OutputStream {
		private final MethodHandle getter;
		private final PrintStream original;

		TenantOutput(MethodHandle getter, PrintStream original) {
			this.getter = getter;
			this.original = original;
		}

		private PrintStream target() {
			PrintStream s = (PrintStream) fromConfiguration(getter);
			return (null == s) ? original : s;
		}

		public void write(int b) {
			target().write(b);
		}

		public void write(byte[] b, int off, int len) {
			target().write(b, off, len);
		}

		public void flush() {
			target().flush();
		}
	}

	private static final class TenantInput extends InputStream {
		private final InputStream original;

		TenantInput(InputStream original) {
			this.original = original;
		}

		private InputStream target() {
			InputStream s = (InputStream) fromConfiguration(getIn);
			return (null == s) ? original : s;
		}

		public int read() throws IOException {
			return target().read();
		}

		public int read(byte[] b, int off, int len) throws IOException {
			return target().read(b, off, len);
		}

		public int available() throws IOException {
			return target().available();
		}
	}

	private static final class TenantProperties extends Properties {
		private static final long serialVersionUID = 1L;

		TenantProperties(Properties original) {
			putAll(original);
		}

		public String getProperty(String key) {
			Properties p = (Properties) fromConfiguration(getProperties);
			return (null == p) ? super.getProperty(key) : p.getProperty(key);
		}

		public Object setProperty(String key, String value) {
			Properties p = (Properties) fromConfiguration(getProperties);
			return (null == p) ? super.setProperty(key, value) : p.setProperty(key, value);
		}

		public Object remove(Object key) {
			Properties p = (Properties) fromConfiguration(getProperties);
			return (null == p) ? super.remove(key) : p.remove(key);
		}
	}

	private static MethodHandle handle(Class<?> c, String name) throws ReflectiveOperationException {
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return MethodHandles.lookup().unreflect(m);
	}

	/**
	 * Installs the per-tenant System once: streams and properties pass to the current tenant's
	 * configuration, and System.exit in a tenant destroys that tenant instead of the VM.
	 */
	static synchronized void initializeSystem() throws ReflectiveOperationException {
		if (systemInitialized) {
			return;
		}
		Class<?> c = Class.forName("com.ibm.tenant.TenantConfiguration");
		getOut = handle(c, "getOut");
		getErr = handle(c, "getErr");
		getIn = handle(c, "getIn");
		getProperties = handle(c, "getProperties");
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkPermission(Permission perm, Object context) {
			}

			public void checkExit(int status) {
				Object tc = tenant.get();
				if (null != tc && TenantContext.ROOT_TENANT != tc) {
					TenantAccessFactory.getAccess().destroy((TenantContext) tc, status);
					throw new SecurityException("System.exit(" + status + ") ends the tenant, not the VM");
				}
			}
		});
		System.setOut(new PrintStream(new TenantOutput(getOut, System.out), true));
		System.setErr(new PrintStream(new TenantOutput(getErr, System.err), true));
		System.setIn(new TenantInput(System.in));
		System.setProperties(new TenantProperties(System.getProperties()));
		systemInitialized = true;
	}
}
