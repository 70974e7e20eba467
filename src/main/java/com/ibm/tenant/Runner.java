package com.ibm.tenant;

import com.ibm.rcm.resource.config.ResourceConfig;
import com.ibm.tenant.internal.TenantAccessFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URLClassLoader;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.HashMap;
import java.util.Map;

import javax.rcm.ResourceAttributes;

/**
 * The thread of one session: it builds the tenant's configuration from the launch message, runs
 * the main class in a new tenant, and ends the session with the tenant's exit code. The stdin
 * messages of the launcher feed the tenant's System.in.
 */
class Runner implements Runnable {
	private final AsynchronousSocketChannel channel;
	private final Session session;
	private final ParameterParser parser;
	private boolean exited = false;

	Runner(AsynchronousSocketChannel channel, Session session, ParameterParser parser) {
		this.channel = channel;
		this.session = session;
		this.parser = parser;
	}

	/**
	 * Sends what is written to it as messages of the given type.
	 */
	private class MessageOutputStream extends OutputStream {
		private final int type;

		MessageOutputStream(int type) {
			this.type = type;
		}

		public void write(int b) {
			write(new byte[] { (byte) b }, 0, 1);
		}

		public void write(byte[] b, int off, int len) {
			byte[] body = new byte[len];
			System.arraycopy(b, off, body, 0, len);
			session.writeMsg(new Msg(type, body));
		}
	}

	/**
	 * Copies the stdin messages of the launcher to the tenant's input until the input ends. End of
	 * stream from the launcher is a broken connection.
	 */
	private void readInput(PipedOutputStream input) {
		boolean inputOpen = true;
		while (true) {
			Msg m = Msg.readNext(channel, 0);
			if (null == m) {
				session.terminateSessionIfConnectionBroken();
				return;
			}
			if (Msg.STDIN == m.type && inputOpen) {
				try {
					if (0 == m.body.length) {
						inputOpen = false;
						input.close();
					} else {
						input.write(m.body);
						input.flush();
					}
				} catch (IOException e) {
					// nobody reads the tenant's input any more
					inputOpen = false;
				}
			}
		}
	}

	public void run() {
		session.setLauncherPID(parser.launcherPID);
		session.setCommandLine(parser.commandLine);

		final PipedOutputStream input = new PipedOutputStream();
		TenantConfiguration config = new TenantConfiguration();
		try {
			config.setIn(new PipedInputStream(input, 8192));
		} catch (IOException e) {
			throw new InternalError(e.getMessage());
		}
		Thread reader = new Thread(new Runnable() {
			public void run() {
				readInput(input);
			}
		}, "javad input of " + parser.launcherPID);
		reader.setDaemon(true);
		reader.start();

		config.setClassLoader(new URLClassLoader(parser.classPath, ClassLoader.getSystemClassLoader()));
		config.setOut(new PrintStream(new MessageOutputStream(Msg.STDOUT), true));
		config.setErr(new PrintStream(new MessageOutputStream(Msg.STDERR), true));
		config.setProperties(parser.properties);
		config.setHeapMinimum(parser.heapMinimum);
		config.setHeapMaximum(parser.heapMaximum);

		String error = RCMResourceUsage.checkAndApplyReservation(parser.reservation, parser.limit);
		if (null != error) {
			session.writeMsg(Msg.createStderrMessage(error + "\n"));
			exit(1);
			return;
		}
		int exitCode = 1;
		TenantContext tenant = null;
		try {
			Map<ResourceAttributes, ResourceConfig> constraints = new HashMap<ResourceAttributes, ResourceConfig>();
			RCMResourceUsage.generateResourceConfigAndFillToMap(parser.reservation, parser.limit, constraints);
			config.setResourceConstraints(constraints);
			tenant = new TenantContext(config);
			session.setTenant(tenant);
			DaemonApp app = new DaemonApp(parser.mainClass, tenant, channel, session, parser.javaagents.toArray(new String[0]));
			exitCode = app.start(parser.args);
		} catch (ClassNotFoundException e) {
			session.writeMsg(Msg.createStderrMessage(com.ibm.oti.util.Msg.getString("T0P", parser.mainClass) + "\n"));
		} catch (NoSuchMethodException e) {
			session.writeMsg(Msg.createStderrMessage(com.ibm.oti.util.Msg.getString("T0W", parser.mainClass) + "\n"));
		} catch (Throwable e) {
			session.writeMsg(Msg.createStderrMessage((null == e.getMessage() ? e.toString() : e.getMessage()) + "\n"));
		} finally {
			if (null != tenant) {
				TenantAccessFactory.getAccess().destroy(tenant, exitCode);
			}
			RCMResourceUsage.relinquishReservation(parser.reservation);
		}
		exit(exitCode);
	}

	/**
	 * Ends the session with exitCode, once.
	 */
	synchronized void exit(int exitCode) {
		if (!exited) {
			exited = true;
			session.exit(exitCode);
		}
	}
}
