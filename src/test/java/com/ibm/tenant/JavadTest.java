/*
 * Starts the daemon through its shell stub as a separate process and checks what it prints, the
 * file it writes under javad.home, its detaching and exit when idle, and its refusals of bad
 * settings. DaemonHarness.read both parses that file and points the harness's shared port and auth
 * at the daemon it describes.
 */
package com.ibm.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.oti.util.Msg;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The daemon as stubs/bin/javad starts it.
 */
public class JavadTest {
	/**
	 * The whole stdout of a clean start: three message lines, each ending in a newline.
	 */
	private static final String BANNER = Msg.getString("T0J0") + "\n" + Msg.getString("T0J1") + "\n" + Msg.getString("T0J2") + "\n";

	/**
	 * Runs the stub with the options, optionally sending stdout to a file, and asserts the stub
	 * itself ends within 30 seconds; a detached daemon may outlive it.
	 */
	private static Process javad(File out, String... options) throws Exception {
		String[] command = new String[options.length + 1];
		command[0] = "stubs/bin/javad";
		System.arraycopy(options, 0, command, 1, options.length);
		ProcessBuilder builder = new ProcessBuilder(command);
		if (null != out) {
			builder.redirectOutput(out);
		}
		Process process = builder.start();
		assertTrue(process.waitFor(30, TimeUnit.SECONDS));
		return process;
	}

	private static String text(java.io.InputStream in) throws Exception {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void startsWritesItsFileAndExitsWhenNoLauncherCame() throws Exception {
		File home = Files.createTempDirectory("javad").toFile();
		// Without a launcher, the non-detached daemon must end by itself, or the 30-second wait in
		// javad fails.
		Process process = javad(null, "-Djavad.nodaemonize=true", "-Djavad.home=" + home, "-Djavad.persistAfterEmptyTime=0",
				"-Djavad.initialWaitTime=1");
		assertEquals(BANNER, text(process.getInputStream()));
		Properties file = DaemonHarness.read(home);
		assertTrue(Files.readString(DaemonHarness.home.toPath().resolve(".javad." + new com.sun.security.auth.module.UnixSystem().getUid()
				+ "/" + new com.sun.security.auth.module.UnixSystem().getUid())).endsWith("javad init complete"));
		// The daemon's directory is owner-only.
		assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(home.toPath().resolve(".javad."
				+ new com.sun.security.auth.module.UnixSystem().getUid()))));
		// The auth token is digits only and ends with the pid followed by the port.
		assertEquals(file.getProperty("auth"), file.getProperty("auth").replaceAll("\\D", ""));
		assertTrue(file.getProperty("auth").endsWith(file.getProperty("pid") + file.getProperty("port")));
	}

	@Test
	public void detachesAndExitsWhenTheLastLauncherLeft() throws Exception {
		File home = Files.createTempDirectory("javad").toFile();
		File out = new File(home, "out");
		javad(out, "-Djavad.home=" + home, "-Djavad.persistAfterEmptyTime=0", "-Djavad.initialWaitTime=60");
		// The daemon is found through the pid in its file, since the stub process has already
		// ended.
		ProcessHandle daemon = ProcessHandle.of(Long.parseLong(DaemonHarness.read(home).getProperty("pid"))).get();
		assertEquals(BANNER, Files.readString(out.toPath()));
		assertTrue(daemon.isAlive());
		// This launch reaches this test's daemon because read just set the harness port and auth;
		// once it leaves, the daemon must exit within 20 seconds.
		assertEquals(0, DaemonHarness.launch("-help").exit);
		daemon.onExit().get(20, TimeUnit.SECONDS);
	}

	@Test
	public void refusesABadPortAUsedPortAndABadPath() throws Exception {
		File home = Files.createTempDirectory("javad").toFile();
		Process process = javad(null, "-Djavad.nodaemonize=true", "-Djavad.home=" + home, "-Djavad.port=x");
		assertTrue(text(process.getErrorStream()).startsWith(Msg.getString("T0J", "x") + "\n"));
		// The socket keeps its port bound, so the daemon is given a port already in use.
		try (ServerSocket used = new ServerSocket(0)) {
			String port = Integer.toString(used.getLocalPort());
			process = javad(null, "-Djavad.nodaemonize=true", "-Djavad.home=" + home, "-Djavad.port=" + port);
			assertEquals(Msg.getString("T0K", port) + "\n", text(process.getErrorStream()));
		}

		// The daemon runs in this JVM with a log directory holding a NUL character; System.err is
		// captured and restored in finally even if main throws.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		System.setProperty("javad.nodaemonize", "true");
		System.setProperty("javad.logdir", "bad\0path");
		try {
			DaemonNIO.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals(Msg.getString("T0L", "bad\0path", "javad.logdir") + "\n", captured.toString());
	}
}
