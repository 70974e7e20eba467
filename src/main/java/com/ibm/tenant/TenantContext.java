package com.ibm.tenant;

import com.ibm.oti.util.Msg;
import com.ibm.oti.vm.VM;
import com.ibm.rcm.resource.config.ResourceConfig;
import com.ibm.tenant.internal.TenantAccess;
import com.ibm.tenant.internal.TenantAccessFactory;
import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.ThreadMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongUnaryOperator;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.management.JMException;
import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceDomain;

/**
 * A tenant: code run in it sees its own System streams, properties and exit, its own copy of the
 * per-tenant static data, and its resource limits. The daemon itself is ROOT_TENANT.
 */
public class TenantContext extends InternalTenantContext {
	/**
	 * Guards the registry of tenants, and the growing of the init-status rows of every tenant.
	 */
	public static final Object globalTenantLock = new Object();

	/** Every tenant not yet collected; ROOT_TENANT stays. */
	private static final Map<TenantContext, Boolean> tenants = new WeakHashMap<TenantContext, Boolean>();
	private static final Set<String> excludedProperties = ConcurrentHashMap.newKeySet();
	private static final AtomicLong nextID = new AtomicLong(0);
	private static final ThreadMXBean threadBean = (ThreadMXBean) ManagementFactory.getThreadMXBean();

	/** The daemon itself. */
	public static final TenantContext ROOT_TENANT = new TenantContext(TenantConfiguration.getDefault(), Thread.currentThread().getThreadGroup());

	static {
		ROOT_TENANT.state = TenantState.RUNNING;
		tenants.put(ROOT_TENANT, Boolean.TRUE);
		TenantAccessFactory.setAccess(new TenantAccess() {
			public void destroy(TenantContext tenant, int exitCode) {
				tenant.destroy(exitCode);
			}
		});
		if (TenantGlobals.isTenantEnabled()) {
			setTenantInitialized();
			try {
				ManagementFactory.getPlatformMBeanServer().registerMBean(TenantManagerMXBeanImpl.singleton, TenantManagerMXBeanImpl.singleton.getObjectName());
			} catch (JMException e) {
				Log.debug("TenantContext: TenantManagerMXBean not registered: " + e);
			}
		}
	}

	private final String id;
	private final TenantConfiguration configuration;
	private final ThreadGroup mainGroup;
	private final TenantData data;
	/** One domain for each configured resource. */
	final List<ResourceDomain> domains = new ArrayList<ResourceDomain>();
	private final List<TenantContextListener> listeners = new CopyOnWriteArrayList<TenantContextListener>();
	/** Threads inside run(). */
	private final Set<Thread> runThreads = ConcurrentHashMap.newKeySet();
	private final AtomicInteger pendingAttaches = new AtomicInteger();
	private volatile int state = TenantState.STARTING;
	private final long startTime = System.currentTimeMillis();
	private volatile long stopTime = 0;
	private volatile int exitValue = 0;
	private boolean destroyCalled = false;
	private long endedThreadsCPUNanos = 0;
	private long endedThreadsAllocatedBytes = 0;
	private AsynchronousSocketChannel socketChannel;

	private TenantContext(TenantConfiguration configuration, ThreadGroup mainGroup) {
		this.id = Long.toString(nextID.getAndIncrement());
		this.configuration = configuration;
		this.mainGroup = mainGroup;
		this.data = TenantDataRepo.createTenantData();
		setHostTenant(this, data);
	}

	/**
	 * Creates a running tenant from configuration. Its properties are the daemon's, less the
	 * excluded ones, with the configuration's over them.
	 *
	 * @throws IllegalArgumentException when a resource configuration cannot be applied
	 */
	TenantContext(TenantConfiguration configuration) {
		this(configuration, new ThreadGroup(systemThreadGroup(), "Tenant"));
		Map<ResourceAttributes, ResourceConfig> constraints = configuration.getResourceConstraints();
		if (null != constraints) {
			for (Map.Entry<ResourceAttributes, ResourceConfig> entry : constraints.entrySet()) {
				ResourceDomain domain = new ResourceDomain(entry.getKey());
				entry.getValue().applyToDomain(domain);
				domains.add(domain);
			}
		}
		Properties properties = new Properties();
		Properties system = System.getProperties();
		for (String name : system.stringPropertyNames()) {
			if (!excludedProperties.contains(name)) {
				properties.setProperty(name, system.getProperty(name));
			}
		}
		if (null != configuration.getProperties()) {
			properties.putAll(configuration.getProperties());
		}
		configuration.setProperties(properties);
		synchronized (globalTenantLock) {
			tenants.put(this, Boolean.TRUE);
		}
		triggerSystemInitialization(this);
		state = TenantState.RUNNING;
	}

	private static ThreadGroup systemThreadGroup() {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (null != group.getParent()) {
			group = group.getParent();
		}
		return group;
	}

	/**
	 * The tenant of the calling thread, ROOT_TENANT on a thread of no tenant.
	 */
	public static TenantContext current() {
		TenantContext tenant = getCurrentImpl();
		return (null == tenant) ? ROOT_TENANT : tenant;
	}

	public static TenantContext get(String id) {
		for (TenantContext tenant : getAll()) {
			if (tenant.id.equals(id)) {
				return tenant;
			}
		}
		return null;
	}

	public static TenantContext[] getAll() {
		synchronized (globalTenantLock) {
			return tenants.keySet().toArray(new TenantContext[0]);
		}
	}

	/**
	 * The tenants not destroyed.
	 */
	public static TenantContext[] getAllLive() {
		List<TenantContext> live = new ArrayList<TenantContext>();
		for (TenantContext tenant : getAll()) {
			if (TenantState.DESTROYED != tenant.state) {
				live.add(tenant);
			}
		}
		return live.toArray(new TenantContext[0]);
	}

	/**
	 * The daemon's system property name is not given to tenants.
	 */
	public static void excludeProperty(String name) {
		excludedProperties.add(name);
	}

	/**
	 * A ClassLoader belongs to the tenant whose loader is it or one of its parents, else to
	 * ROOT_TENANT; any other object to the current tenant.
	 */
	public static TenantContext getTenantForObject(Object o) {
		if (!(o instanceof ClassLoader)) {
			return current();
		}
		for (TenantContext tenant : getAll()) {
			ClassLoader tenantLoader = tenant.configuration.getClassLoader();
			for (ClassLoader loader = (ClassLoader) o; null != loader; loader = loader.getParent()) {
				if (loader == tenantLoader) {
					return tenant;
				}
			}
		}
		return ROOT_TENANT;
	}

	/**
	 * Runs r in this tenant, with the attach events to the listeners.
	 *
	 * @throws TenantException when a listener aborts the attach
	 */
	public void run(Runnable r) throws TenantException {
		TenantContextEvent event = new TenantContextEvent(this);
		Thread thread = Thread.currentThread();
		pendingAttaches.incrementAndGet();
		try {
			for (TenantContextListener listener : listeners) {
				listener.tenantContextAboutToAttach(event, thread);
			}
		} catch (TenantException e) {
			pendingAttaches.decrementAndGet();
			fire(listener -> listener.tenantContextAttachAborted(event, thread));
			throw e;
		}
		TenantContext previous = getCurrentImpl();
		setCurrent(this, configuration.getClassLoader());
		runThreads.add(thread);
		pendingAttaches.decrementAndGet();
		fire(listener -> listener.tenantContextAttached(event));
		try {
			r.run();
		} finally {
			runThreads.remove(thread);
			setCurrent(null == previous ? ROOT_TENANT : previous);
			fire(listener -> listener.tenantContextDetached(event));
		}
	}

	private void fire(Consumer<TenantContextListener> event) {
		for (TenantContextListener listener : listeners) {
			event.accept(listener);
		}
	}

	/**
	 * Runs r in this tenant with no events.
	 */
	public void primitiveRun(Runnable r) throws TenantException {
		TenantContext previous = getCurrentImpl();
		setCurrent(this);
		try {
			r.run();
		} finally {
			setCurrent(null == previous ? ROOT_TENANT : previous);
		}
	}

	/* The VM reports the start and the end of each thread of the tenant. */
	void threadStarted() {
		if (ROOT_TENANT != this) {
			TenantContextEvent event = new TenantContextEvent(this);
			fire(listener -> listener.tenantContextAttached(event));
		}
	}

	void threadEnded() {
		if (ROOT_TENANT != this) {
			synchronized (this) {
				endedThreadsCPUNanos += Math.max(0, threadBean.getCurrentThreadCpuTime());
				endedThreadsAllocatedBytes += Math.max(0, threadBean.getCurrentThreadAllocatedBytes());
			}
			TenantContextEvent event = new TenantContextEvent(this);
			fire(listener -> listener.tenantContextDetached(event));
		}
	}

	/**
	 * The live threads of the main ThreadGroup and those inside run().
	 */
	public Thread[] getAttachedThreads() {
		Set<Thread> threads = new LinkedHashSet<Thread>(runThreads);
		Thread[] group = new Thread[mainGroup.activeCount() + 16];
		int count = mainGroup.enumerate(group);
		for (int i = 0; i < count; i++) {
			threads.add(group[i]);
		}
		return threads.toArray(new Thread[0]);
	}

	public int getNonDaemonThreadTotal() {
		int total = 0;
		for (Thread thread : getAttachedThreads()) {
			if (!thread.isDaemon()) {
				total++;
			}
		}
		return total;
	}

	public int getPendingAttaches() {
		return pendingAttaches.get();
	}

	public void addListener(TenantContextListener listener) {
		listeners.add(listener);
	}

	public ThreadGroup getMainGroup() {
		return mainGroup;
	}

	public String getID() {
		return id;
	}

	public TenantConfiguration getConfiguration() {
		return configuration;
	}

	public int getState() {
		return state;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public int getExitValue() {
		return exitValue;
	}

	TenantData getData() {
		return data;
	}

	void setSocketChannel(AsynchronousSocketChannel channel) {
		socketChannel = channel;
	}

	public synchronized boolean destroyAlreadyCalled() {
		return destroyCalled;
	}

	/**
	 * Once: kills every attached thread, the calling thread last, and tells the listeners.
	 */
	private void destroy(int exitCode) {
		synchronized (this) {
			if (destroyCalled) {
				return;
			}
			destroyCalled = true;
			state = TenantState.STOPPING;
			exitValue = exitCode;
		}
		Thread self = Thread.currentThread();
		boolean killSelf = false;
		for (Thread thread : getAttachedThreads()) {
			if (self == thread) {
				killSelf = true;
			} else {
				ThreadKiller.kill(thread);
			}
		}
		stopTime = System.currentTimeMillis();
		state = TenantState.DESTROYED;
		TenantContextEvent event = new TenantContextEvent(this);
		fire(listener -> listener.tenantContextDestroyed(event));
		if (killSelf) {
			ThreadKiller.kill(self);
		}
	}

	/**
	 * Loads the Premain-Class of jar through a loader over the jar whose parent is the tenant's
	 * loader, and runs its premain with an Instrumentation whose transformers see only this
	 * tenant's classes.
	 *
	 * @return true when premain ran
	 */
	public boolean registerJavaAgent(String jar, String agentArgs) throws IOException, ReflectiveOperationException {
		String premainClass = null;
		try (JarFile jarFile = new JarFile(jar)) {
			Manifest manifest = jarFile.getManifest();
			if (null != manifest) {
				premainClass = manifest.getMainAttributes().getValue("Premain-Class");
			}
		}
		if (null == premainClass) {
			System.err.println(Msg.getString("T0V", jar));
			return false;
		}
		ClassLoader loader = new URLClassLoader(new URL[] { new File(jar).toURI().toURL() }, configuration.getClassLoader());
		Class<?> agentClass = loader.loadClass(premainClass);
		final Instrumentation host = VM.getInstrumentation();
		final Map<ClassFileTransformer, MutitenantClassFileTransformer> wrappers = new HashMap<ClassFileTransformer, MutitenantClassFileTransformer>();
		Instrumentation instrumentation = (Instrumentation) Proxy.newProxyInstance(Instrumentation.class.getClassLoader(),
				new Class<?>[] { Instrumentation.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				synchronized (wrappers) {
					if (method.getName().equals("addTransformer")) {
						MutitenantClassFileTransformer wrapper = wrappers.get(args[0]);
						if (null == wrapper) {
							wrapper = new MutitenantClassFileTransformer((ClassFileTransformer) args[0]);
							wrappers.put((ClassFileTransformer) args[0], wrapper);
							args[0] = wrapper;
							method.invoke(host, args);
						}
						wrapper.incAddCount();
						return null;
					} else if (method.getName().equals("removeTransformer")) {
						MutitenantClassFileTransformer wrapper = wrappers.get(args[0]);
						if (null == wrapper) {
							return false;
						}
						if (0 == wrapper.decCount()) {
							wrappers.remove(args[0]);
							return host.removeTransformer(wrapper);
						}
						return true;
					}
				}
				try {
					return method.invoke(host, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		});
		try {
			agentClass.getMethod("premain", String.class, Instrumentation.class).invoke(null, agentArgs, instrumentation);
		} catch (NoSuchMethodException e) {
			agentClass.getMethod("premain", String.class).invoke(null, agentArgs);
		}
		return true;
	}

	/**
	 * CPU time of the tenant's threads, ended ones included.
	 */
	public long getCPUNanos() {
		long ended;
		synchronized (this) {
			ended = endedThreadsCPUNanos;
		}
		return sumOverThreads(ended, threadBean::getThreadCpuTime);
	}

	/**
	 * ended plus the figure of each attached thread (-1: none).
	 */
	private long sumOverThreads(long ended, LongUnaryOperator figureOfThread) {
		long total = ended;
		for (Thread thread : getAttachedThreads()) {
			total += Math.max(0, figureOfThread.applyAsLong(thread.getId()));
		}
		return total;
	}

	/**
	 * Bytes allocated by the tenant's threads, ended ones included.
	 */
	public long getUsedHeap() {
		long ended;
		synchronized (this) {
			ended = endedThreadsAllocatedBytes;
		}
		return sumOverThreads(ended, threadBean::getThreadAllocatedBytes);
	}

	public long getCommittedHeap() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getCommitted();
	}

	/**
	 * The class loaders and classes of this tenant among the loaded classes.
	 */
	public ClassMemoryUsage getClassMemoryUsage() {
		Set<ClassLoader> loaders = new HashSet<ClassLoader>();
		long classes = 0;
		for (Class<?> c : VM.getInstrumentation().getAllLoadedClasses()) {
			ClassLoader loader = c.getClassLoader();
			if (null != loader && this == getTenantForObject(loader)) {
				loaders.add(loader);
				classes++;
			}
		}
		return new ClassMemoryUsage(loaders.size(), classes, 0, 0, 0, 0, 0, 0, 0, 0, 0);
	}

	/**
	 * Writes a heap dump of the given type to file and returns the file.
	 */
	public String heapDump(HeapDumpType type, String file) throws TenantException {
		try {
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file, HeapDumpType.LIVE_OBJECTS == type);
		} catch (IOException | RuntimeException e) {
			throw new TenantException(e.toString());
		}
		return file;
	}

	/**
	 * A running tenant becomes FROZEN and its threads are suspended.
	 */
	@SuppressWarnings("removal")
	public synchronized boolean freeze() {
		if (TenantState.RUNNING != state) {
			return false;
		}
		state = TenantState.FROZEN;
		for (Thread thread : getAttachedThreads()) {
			thread.suspend();
		}
		return true;
	}

	/**
	 * A frozen tenant runs again.
	 */
	@SuppressWarnings("removal")
	public synchronized boolean thaw() {
		if (TenantState.FROZEN != state) {
			return false;
		}
		state = TenantState.RUNNING;
		for (Thread thread : getAttachedThreads()) {
			thread.resume();
		}
		return true;
	}

	public String toString() {
		return "TenantContext(id=" + id + ", state=" + TenantState.toString(state) + ")";
	}
}
