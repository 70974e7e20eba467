/*
 * Drives the daemon's launch jobs end to end: one in-process daemon shared by the class, launches
 * opened over its loopback socket, and tenants inspected directly in this JVM. Launches run the
 * nested App or classes compiled into a shared temporary directory, and a launch's tenant is found
 * by the ID it prints first. Covered are output routing, stdin, exit codes, refusals with their
 * messages, heartbeats, destruction, resource limits, java agents and the management bean.
 */
package com.ibm.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.oti.util.Msg;
import com.ibm.rcm.resource.config.PlatformConstraint;
import com.ibm.tenant.DaemonHarness.Launch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.rcm.ResourceDomain;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each job of a launcher, through a real daemon on a loopback port.
 */
public class LaunchTest {
	/**
	 * Temporary directory shared by all tests, holding compiled Tick, Agent and Waiter classes and
	 * the jars built from them.
	 */
	static File classes;

	/** The main class that the launches run. */
	public static class App {
		/**
		 * Prints its tenant ID and property k first, which tenantOf relies on, then one stderr
		 * line; args[0] picks the behaviour, and a word not listed, such as x, just returns with
		 * exit 0.
		 */
		public static void main(String[] args) throws Exception {
			System.out.println("tenant " + TenantContext.current().getID() + " k=" + System.getProperty("k"));
			System.err.println("err of " + args[0]);
			switch (args[0]) {
			case "read":
				System.out.println("read " + new BufferedReader(new InputStreamReader(System.in)).readLine());
				break;
			case "exit":
				System.exit(3);
				break;
			// The worker is a non-daemon thread that outlives main by about 300 ms, so the launch
			// must wait for it before exiting.
			case "worker":
				new Thread(() -> {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					System.out.println("worker done");
				}).start();
				System.out.println("main done");
				break;
			case "repeat":
				for (int i = 0; i < 300; i++) {
					System.out.println(args[1]);
				}
				break;
			// Never returns; only destroying or freezing its tenant stops the output.
			case "tick":
				for (int i = 0; ; i++) {
					System.out.println("tick " + i);
					Thread.sleep(100);
				}
			}
		}
	}

	/**
	 * Neither the class nor main is public, so the daemon must refuse it.
	 */
	static class NotPublic {
		static void main(String[] args) {
		}
	}

	@BeforeClass
	public static void startDaemon() throws Exception {
		// start does nothing once home is set, so the daemon may already be running. Tick prints
		// the same first line as App with k empty, so tenantOf works on it too.
		DaemonHarness.start();
		classes = Files.createTempDirectory("classes").toFile();
		DaemonHarness.compile(classes, "Tick", "public class Tick { public static void main(String[] a) throws Exception {"
				+ " System.out.println(\"tenant \" + com.ibm.tenant.TenantContext.current().getID() + \" k=\");"
				+ " for (int i = 0; ; i++) { System.out.println(\"tick \" + i); Thread.sleep(100); } } }");
	}

	private static String app() {
		return App.class.getName();
	}

	/**
	 * Reading until k= makes sure the first line, with its ID, has arrived; the trailing space in
	 * the pattern keeps the whole number, so tenant 12 k=v gives 12.
	 */
	private static TenantContext tenantOf(Launch launch) throws Exception {
		launch.readUntil("k=");
		Matcher m = Pattern.compile("tenant (\\d+) ").matcher(launch.stdout);
		assertTrue(launch.stdout.toString(), m.find());
		return TenantContext.get(m.group(1));
	}

	/**
	 * Polls up to 200 times at 25 ms, about five seconds, then asserts once more so a timeout
	 * fails the test.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 200 && !condition.call(); i++) {
			Thread.sleep(25);
		}
		assertTrue(condition.call());
	}

	@Test
	public void runsMainInTenantWithItsStreamsPropertiesAndStdin() throws Exception {
		// Built directly rather than through launch, so endInput stays off and stdin stays open
		// until the test sends one line for the App to read.
		Launch launch = new Launch(DaemonHarness.auth, "-Dk=v", app(), "read", "a");
		launch.send(com.ibm.tenant.Msg.STDIN, "line one\n".getBytes(StandardCharsets.UTF_8));
		launch.finish();
		assertEquals(0, launch.exit);
		assertTrue(launch.stdout.toString(), launch.stdout.indexOf("k=v") > 0);
		assertFalse(launch.stdout.toString().startsWith("tenant 0 "));
		assertTrue(launch.stdout.toString(), launch.stdout.indexOf("read line one\n") > 0);
		assertEquals("err of read\n", launch.stderr.toString());
	}

	@Test
	public void systemExitGivesTheExitCodeAndTheDaemonStaysUp() throws Exception {
		// System.exit inside a tenant ends only that launch with 3; the next launch still runs.
		assertEquals(3, DaemonHarness.launch(app(), "exit").exit);
		assertEquals(0, DaemonHarness.launch(app(), "again").exit);
	}

	@Test
	public void mainThatStartsWorkerEndsOnlyAfterIt() throws Exception {
		Launch launch = DaemonHarness.launch(app(), "worker");
		assertEquals(0, launch.exit);
		assertTrue(launch.stdout.toString(), launch.stdout.toString().endsWith("main done\nworker done\n"));
	}

	@Test
	public void twoLaunchesAtOnceKeepTheirOutputApart() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		Future<Launch> a = pool.submit(() -> DaemonHarness.launch(app(), "repeat", "AAAA"));
		Future<Launch> b = pool.submit(() -> DaemonHarness.launch(app(), "repeat", "BBBB"));
		String outA = a.get().stdout.toString();
		String outB = b.get().stdout.toString();
		pool.shutdown();
		// With limit -1 split keeps a trailing empty piece, so pieces minus one counts lines:
		// AAAA\nAAAA\n gives three pieces, two lines.
		assertEquals(300, outA.split("AAAA\n", -1).length - 1);
		assertEquals(300, outB.split("BBBB\n", -1).length - 1);
		// The other lines hold no capital A or B, so any such letter would be the other launch's
		// output.
		assertFalse(outA.contains("B") || outB.contains("A"));
	}

	@Test
	public void refusalsGetAMessageAndExitCode1() throws Exception {
		Launch launch = new Launch("wrong", app(), "x").finish();
		assertEquals(1, launch.exit);
		assertEquals("Authentication error, access denied by daemon.", launch.stderr.toString());
		// Each row is the expected stderr prefix followed by the launch arguments.
		String[][] cases = {
				{ Msg.getString("T0Q", "-bogus"), "-bogus", app() },
				{ Msg.getString("T0R"), "-cp", "." },
				{ Msg.getString("T0U", "-Xmx12q"), "-Xmx12q", app() },
				{ Msg.getString("T0P", "NoSuchClass"), "NoSuchClass" },
				{ Msg.getString("T0N", NotPublic.class.getName()) + "\n" + Msg.getString("T0O", "   "), NotPublic.class.getName() } };
		for (String[] c : cases) {
			launch = DaemonHarness.launch(java.util.Arrays.copyOfRange(c, 1, c.length));
			assertEquals(c[0], 1, launch.exit);
			assertTrue(launch.stderr.toString(), launch.stderr.toString().startsWith(c[0]));
		}
		// a launch body cut short
		java.net.Socket socket = new java.net.Socket("127.0.0.1", DaemonHarness.port);
		java.io.DataOutputStream out = new java.io.DataOutputStream(socket.getOutputStream());
		out.writeInt(2);
		out.writeInt(2);
		out.write(new byte[] { 0, 9 });
		java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
		assertEquals(com.ibm.tenant.Msg.STDERR, in.readInt());
		byte[] text = new byte[in.readInt()];
		in.readFully(text);
		assertTrue(new String(text), new String(text).startsWith(Msg.getString("T0S", "").trim()));
		socket.close();
	}

	@Test
	public void helpAndVersion() throws Exception {
		Launch help = DaemonHarness.launch("-help");
		String[] lines = help.stdout.toString().split("\n");
		// Exactly 16 lines starting with Usage:, and no trimmed line may be just T1 and one hex
		// digit, the shape of a message key rather than text.
		assertEquals(16, lines.length);
		assertTrue(lines[0].startsWith("Usage:"));
		for (String line : lines) {
			assertFalse(line, line.trim().matches("T1[0-9A-F]"));
		}
		assertEquals(help.stdout.toString(), DaemonHarness.launch("-?").stdout.toString());
		Launch version = DaemonHarness.launch("-version");
		assertEquals(0, version.exit);
		assertTrue(version.stdout.toString(), version.stdout.toString().startsWith("java version \"" + System.getProperty("java.version") + "\""));
	}

	@Test
	public void heartbeatsReachASessionWhoseTenantIsNotYetCreated() throws Exception {
		Launch launch;
		// The lock is held from launch to heartbeat so the wait can find a session whose tenant is
		// still null; ACCEPT is read by hand since endInput is off, and releasing the lock lets
		// the launch finish with 0.
		synchronized (TenantContext.globalTenantLock) {
			launch = new Launch(DaemonHarness.auth, app(), "x");
			assertEquals(com.ibm.tenant.Msg.ACCEPT, launch.in.readInt());
			launch.in.readFully(new byte[launch.in.readInt()]);
			waitFor(() -> new java.util.ArrayList<Session>(Session.sessions).stream().anyMatch(s -> null == s.getTenant()));
			Session.sendHeartbeats();
			assertEquals(com.ibm.tenant.Msg.HEARTBEAT, launch.in.readInt());
			assertEquals(0, launch.in.readInt());
		}
		launch.finish();
		assertEquals(0, launch.exit);
	}

	@Test
	public void killingTheLauncherDestroysItsTenantAndStopsItsThreads() throws Exception {
		Launch launch = new Launch(DaemonHarness.auth, app(), "tick");
		TenantContext tenant = tenantOf(launch);
		launch.readUntil("tick 1\n");
		// Dropping the launcher's connection must destroy the tenant, empty its thread group and
		// set exit value 255.
		launch.socket.close();
		waitFor(() -> TenantState.DESTROYED == tenant.getState() && 0 == tenant.getMainGroup().activeCount());
		assertEquals(255, tenant.getExitValue());
		assertTrue(tenant.getStopTime() >= tenant.getStartTime());
	}

	@Test
	public void resourceLimitsAreReservedCheckedAndApplied() throws Exception {
		Launch first = new Launch(DaemonHarness.auth, "-Xlimit:cpu=30-60", app(), "tick");
		TenantContext tenant = tenantOf(first);
		assertEquals(1, tenant.domains.size());
		ResourceDomain domain = tenant.domains.get(0);
		PlatformConstraint constraint = (PlatformConstraint) domain.getConstraints().get(0);
		long handle = constraint.getResource().getHandle();
		// cpu=30-60 becomes a limit of 600 and a reservation of 300.
		assertEquals(600, constraint.getBandwidthLimit(handle));
		assertEquals(300, constraint.getBandwidthReservation(handle));

		// While the first tenant holds its reservation, 80-90 is refused; after the first closes,
		// the same launch is retried until it succeeds.
		Launch second = DaemonHarness.launch("-Xlimit:cpu=80-90", app(), "x");
		assertEquals(1, second.exit);
		assertEquals(Msg.getString("R69") + "\n", second.stderr.toString());
		first.socket.close();
		waitFor(() -> 0 == DaemonHarness.launch("-Xlimit:cpu=80-90", app(), "x").exit);

		String[][] cases = { { Msg.getString("R68"), "-Xlimit:cpu=0" }, { Msg.getString("R4A", "CpuTime"), "-Xlimit:cpu=60-30" },
				{ Msg.getString("R49", "RunningThreads"), "-Xlimit:thread=9-4" }, { Msg.getString("R6A"), "-Xlimit:diskRead=2g-3g" },
				{ Msg.getString("R6B"), "-Xlimit:netWrite=2g-2g" } };
		for (String[] c : cases) {
			Launch refused = DaemonHarness.launch(c[1], app(), "x");
			assertEquals(c[1], 1, refused.exit);
			assertEquals(c[0] + "\n", refused.stderr.toString());
		}
		// Several resources, each with a single value, are accepted together.
		assertEquals(0, DaemonHarness.launch("-Xlimit:cpu=20-100", "-Xlimit:thread=4", "-Xlimit:netRead=1m", app(), "x").exit);
	}

	/**
	 * Builds a jar in the classes directory with the named compiled classes; Manifest-Version must
	 * be set before the manifest is written, and a null premainClass leaves out Premain-Class.
	 */
	private static File jar(String name, String premainClass, String... classNames) throws Exception {
		File jar = new File(classes, name);
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		if (null != premainClass) {
			manifest.getMainAttributes().putValue("Premain-Class", premainClass);
		}
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			for (String className : classNames) {
				out.putNextEntry(new JarEntry(className + ".class"));
				out.write(Files.readAllBytes(new File(classes, className + ".class").toPath()));
			}
		}
		return jar;
	}

	@Test
	public void javaAgentRunsInItsTenantAndTransformsOnlyItsClasses() throws Exception {
		DaemonHarness.compile(classes, "Agent", "import java.lang.instrument.*;"
				+ " public class Agent { public static void premain(String args, Instrumentation inst) {"
				+ " System.out.println(\"premain \" + args); inst.addTransformer(new ClassFileTransformer() {"
				+ " public byte[] transform(ClassLoader l, String n, Class<?> c, java.security.ProtectionDomain d, byte[] b) {"
				+ " System.out.println(\"transform \" + n); return null; } }); } }");
		// Waiter first uses Extra only after a line of stdin, so Extra loads after the agent's
		// tenant exists.
		DaemonHarness.compile(classes, "Waiter", "public class Waiter { public static void main(String[] a) throws Exception {"
				+ " System.out.println(\"waiting\"); System.in.read(); System.out.println(\"done \" + new Extra()); } } class Extra { }");
		// The agent's anonymous transformer compiles to Agent$1, so the jar needs it too.
		File agent = jar("agent.jar", "Agent", "Agent", "Agent$1");

		Launch other = new Launch(DaemonHarness.auth, "-cp", classes.getPath(), "Waiter");
		other.readUntil("waiting");
		Launch launch = new Launch(DaemonHarness.auth, "-javaagent:" + agent + "=opts", "-cp", classes.getPath(), "Tick");
		launch.readUntil("tick 0");
		// premain runs with its options before Tick is loaded and transformed, and no java class
		// reaches the transformer.
		assertTrue(launch.stdout.toString(), launch.stdout.toString().startsWith("premain opts\ntransform Tick\ntenant "));
		assertFalse(launch.stdout.toString(), launch.stdout.toString().contains("transform java"));
		launch.socket.close();
		other.send(com.ibm.tenant.Msg.STDIN, "\n".getBytes());
		other.finish();
		assertTrue(other.stdout.toString(), other.stdout.indexOf("done Extra") > 0);
		// Extra, loaded in the other tenant after the agent started, must not reach the agent's
		// transformer.
		assertFalse(other.stdout.toString(), other.stdout.toString().contains("transform"));

		Launch noPremain = DaemonHarness.launch("-javaagent:" + jar("plain.jar", null, "Agent"), "-cp", classes.getPath(), "Waiter");
		assertTrue(noPremain.stderr.toString(), noPremain.stderr.toString().startsWith(Msg.getString("T0V", new File(classes, "plain.jar"))));
		assertFalse(noPremain.stdout.toString().contains("waiting"));
		// After the first agent fails, neither the second agent's premain nor main prints
		// anything.
		Launch failedFirst = DaemonHarness.launch("-javaagent:" + new File(classes, "plain.jar"), "-javaagent:" + agent, "-cp", classes.getPath(),
				"Waiter");
		assertEquals("", failedFirst.stdout.toString());
		Launch missing = DaemonHarness.launch("-javaagent:" + new File(classes, "missing.jar"), "-cp", classes.getPath(), "Waiter");
		assertTrue(missing.stderr.toString(), missing.stderr.toString().contains("missing.jar"));
		assertEquals("", missing.stdout.toString());

		// Turns agents off for the shared in-process daemon, which must print only T0Z; finally
		// restores the yes that DaemonHarness.start set.
		System.setProperty("com.ibm.cloud.javaagent", "no");
		try {
			Launch disabled = DaemonHarness.launch("-javaagent:" + agent, "-cp", classes.getPath(), "Waiter");
			assertEquals(Msg.getString("T0Z") + "\n", disabled.stdout.toString());
		} finally {
			System.setProperty("com.ibm.cloud.javaagent", "yes");
		}
	}

	@Test
	public void managementBeanReportsHeapDumpsFreezesAndThawsATenant() throws Exception {
		TenantManagerMXBean bean = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(),
				new ObjectName("com.ibm.tenant:type=TenantManager"), TenantManagerMXBean.class);
		Launch launch = new Launch(DaemonHarness.auth, "-Xmx64m", "-cp", classes.getPath(), "Tick");
		String id = tenantOf(launch).getID();
		launch.readUntil("tick 2\n");
		assertTrue(bean.getTenantCount() >= 2);
		assertTrue(java.util.Arrays.asList(bean.getAllTenantIDs()).contains(id));
		TenantInfo info = bean.getTenantInfo(id);
		assertEquals("RUNNING", info.getState());
		// 64 << 20 is 67108864 bytes, the -Xmx64m given.
		assertEquals(64 << 20, info.getMaxHeapSize());
		assertEquals(1, info.getThreadCount());
		assertTrue(info.getCpuNanos() > 0);
		assertNull(bean.getTenantInfo("no such tenant"));
		ClassMemoryUsage usage = bean.getClassMemoryUsage(id);
		assertEquals(1, usage.getClassLoaderCount());
		assertEquals(1, usage.getClassCount());
		// Results follow the order of the IDs, with null for an unknown one.
		ClassMemoryUsage[] usages = bean.getClassMemoryUsage(new String[] { id, "no such tenant" });
		assertEquals(1, usages[0].getClassCount());
		assertNull(usages[1]);
		assertTrue(bean.getVMSlotUsage().getObjectSlotsUsed() >= 1);
		String dump = new File(classes, "tenant.hprof").getPath();
		assertEquals(dump, bean.heapDump(id, HeapDumpType.LIVE_OBJECTS, dump));
		assertTrue(new File(dump).length() > 0);

		assertTrue(bean.freeze(id));
		assertEquals("FROZEN", bean.getTenantInfo(id).getState());
		// While frozen, readUntil with a text never printed can end only by the 400 ms timeout;
		// fewer than 10 new characters, about one tick line, may still arrive.
		launch.socket.setSoTimeout(400);
		int before = launch.stdout.length();
		try {
			launch.readUntil("never");
		} catch (java.net.SocketTimeoutException e) {
			// no more output
		}
		assertTrue(launch.stdout.length() - before < 10);
		// Ticks count from 0, so with tick 0 to tick 4 seen ticks is 5 and the wait is for tick 5,
		// which only a thawed tenant prints; timeout 0 lets that read wait without limit.
		int ticks = launch.stdout.toString().split("tick ").length - 1;
		assertTrue(bean.thaw(id));
		assertEquals("RUNNING", bean.getTenantInfo(id).getState());
		launch.socket.setSoTimeout(0);
		launch.readUntil("tick " + ticks + "\n");
		launch.socket.close();
	}
}
