package com.ibm.tenant;

import com.sun.security.auth.module.UnixSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Runs a real daemon (DaemonNIO.main) in this JVM on a loopback port and talks the launch
 * protocol to it as the launcher does.
 */
class DaemonHarness {
	static File home;
	static int port;
	static String auth;

	static synchronized void start() throws Exception {
		if (null != home) {
			return;
		}
		home = Files.createTempDirectory("javad").toFile();
		System.setProperty("javad.nodaemonize", "true");
		System.setProperty("javad.home", home.getPath());
		System.setProperty("com.ibm.cloud.javaagent", "yes");
		Thread daemon = new Thread(() -> DaemonNIO.main(new String[0]));
		daemon.setDaemon(true);
		daemon.start();
		read(home);
	}

	/**
	 * Waits for the daemon's file under javadHome and takes its port and auth.
	 */
	static Properties read(File javadHome) throws Exception {
		long uid = new UnixSystem().getUid();
		File file = new File(javadHome, ".javad." + uid + "/" + uid);
		Properties properties = new Properties();
		for (int i = 0; i < 200 && !(file.exists() && Files.readString(file.toPath()).contains("javad init complete")); i++) {
			Thread.sleep(50);
		}
		try (Reader in = new FileReader(file)) {
			properties.load(in);
		}
		home = javadHome;
		port = Integer.parseInt(properties.getProperty("port"));
		auth = properties.getProperty("auth");
		return properties;
	}

	/**
	 * Compiles the public class name with source into dir.
	 */
	static void compile(File dir, String name, String source) throws IOException {
		File file = new File(dir, name + ".java");
		Files.writeString(file.toPath(), source);
		if (0 != javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), file.getPath())) {
			throw new IOException("cannot compile " + name);
		}
	}

	/**
	 * One launch: what the tenant wrote, and its exit code once it came.
	 */
	static class Launch {
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		final StringBuilder stdout = new StringBuilder();
		final StringBuilder stderr = new StringBuilder();
		int exit = -1;
		/** ends the input once the launch is accepted */
		boolean endInput = false;

		Launch(String authToken, String... args) throws IOException {
			socket = new Socket("127.0.0.1", port);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream data = new DataOutputStream(body);
			data.writeUTF(authToken);
			data.writeUTF("4242");
			data.writeUTF(home.getPath());
			data.writeInt(args.length);
			for (String arg : args) {
				data.writeUTF(arg);
			}
			send(2, body.toByteArray());
		}

		void send(int type, byte[] body) throws IOException {
			out.writeInt(type);
			out.writeInt(body.length);
			out.write(body);
			out.flush();
		}

		/**
		 * Reads messages until stdout holds text (null: until the exit); false when the exit came
		 * first.
		 */
		boolean readUntil(String text) throws IOException {
			while (exit < 0 && (null == text || stdout.indexOf(text) < 0)) {
				int type = in.readInt();
				byte[] body = new byte[in.readInt()];
				in.readFully(body);
				String s = new String(body, StandardCharsets.UTF_8);
				if (Msg.STDOUT == type) {
					stdout.append(s);
				} else if (Msg.STDERR == type) {
					stderr.append(s);
				} else if (Msg.ACCEPT == type && endInput) {
					try {
						send(Msg.STDIN, new byte[0]);
					} catch (IOException e) {
						// the tenant has already ended
					}
				} else if (Msg.EXIT == type) {
					exit = Integer.parseInt(s);
				}
			}
			return exit < 0;
		}

		Launch finish() throws IOException {
			readUntil(null);
			socket.close();
			return this;
		}
	}

	static Launch launch(String... args) throws IOException {
		Launch launch = new Launch(auth, args);
		launch.endInput = true;
		return launch.finish();
	}
}
