/*
 * Stand-in for the host VM's launcher of the daemon (java-mt); it is not that launcher. It reads
 * pid, port and auth from the daemon's file, sends the launch message, copies its stdin as stdin
 * messages once the launch is accepted, prints the tenant's output and exits with the tenant's exit code.
 */
package launcher;

import com.sun.security.auth.module.UnixSystem;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Launcher {
	private static void send(OutputStream out, int type, byte[] body, int length) throws IOException {
		synchronized (out) {
			DataOutputStream data = new DataOutputStream(out);
			data.writeInt(type);
			data.writeInt(length);
			data.write(body, 0, length);
			data.flush();
		}
	}

	public static void main(String[] args) throws IOException {
		long uid = new UnixSystem().getUid();
		String home = System.getProperty("javad.home", System.getProperty("java.io.tmpdir"));
		Properties daemon = new Properties();
		Socket socket;
		try (InputStream in = new FileInputStream(new File(new File(home, ".javad." + uid), Long.toString(uid)))) {
			daemon.load(in);
			socket = new Socket("127.0.0.1", Integer.parseInt(daemon.getProperty("port")));
		} catch (IOException | RuntimeException e) {
			System.err.println("java-mt: no javad daemon is running (" + e.getMessage() + ")");
			System.exit(1);
			return;
		}
		ByteArrayOutputStream launch = new ByteArrayOutputStream();
		DataOutputStream body = new DataOutputStream(launch);
		body.writeUTF(daemon.getProperty("auth"));
		body.writeUTF(Long.toString(ProcessHandle.current().pid()));
		body.writeUTF(System.getProperty("user.dir"));
		body.writeInt(args.length);
		for (String arg : args) {
			body.writeUTF(arg);
		}
		final OutputStream out = socket.getOutputStream();
		send(out, 2, launch.toByteArray(), launch.size());

		Thread stdin = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				int n;
				while ((n = System.in.read(buffer)) > 0) {
					send(out, 7, buffer, n);
				}
				send(out, 7, buffer, 0);
			} catch (IOException e) {
				// the daemon has gone
			}
		});
		stdin.setDaemon(true);

		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte lastErr = '\n';
		try {
			while (true) {
				int type = in.readInt();
				byte[] message = new byte[in.readInt()];
				in.readFully(message);
				if (5 == type) {
					// the input is copied once the daemon has accepted the launch
					stdin.start();
				} else if (3 == type) {
					System.out.write(message);
					System.out.flush();
				} else if (4 == type) {
					System.err.write(message);
					System.err.flush();
					lastErr = (0 == message.length) ? lastErr : message[message.length - 1];
				} else if (6 == type) {
					if ('\n' != lastErr) {
						System.err.println();
					}
					System.exit(Integer.parseInt(new String(message, StandardCharsets.UTF_8)));
				}
			}
		} catch (IOException e) {
			System.err.println("java-mt: the connection to javad ended with no exit code");
			System.exit(1);
		}
	}
}
