package com.ibm.tenant;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A message of the launch protocol: a 4-byte type, a 4-byte body length (big-endian) and the body.
 */
class Msg {
	static final int HEARTBEAT = 1;
	static final int LAUNCH = 2;
	static final int STDOUT = 3;
	static final int STDERR = 4;
	static final int ACCEPT = 5;
	static final int EXIT = 6;
	static final int STDIN = 7;

	final int type;
	final byte[] body;

	Msg(int type, byte[] body) {
		this.type = type;
		this.body = body;
	}

	static Msg createHeartbeatMessage() {
		return new Msg(HEARTBEAT, new byte[0]);
	}

	static Msg createStderrMessage(String text) {
		return new Msg(STDERR, text.getBytes(StandardCharsets.UTF_8));
	}

	static Msg createExitMessage(int exitCode) {
		return new Msg(EXIT, Integer.toString(exitCode).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads buffer full, waiting up to seconds in all (0: no limit). False at end of stream, on
	 * an error or when the time is up.
	 */
	private static boolean readFully(AsynchronousSocketChannel channel, ByteBuffer buffer, long deadline) {
		while (buffer.hasRemaining()) {
			Future<Integer> read = channel.read(buffer);
			try {
				int n;
				if (0 == deadline) {
					n = read.get();
				} else {
					n = read.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				}
				if (n < 0) {
					return false;
				}
			} catch (Exception e) {
				read.cancel(true);
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the next whole message, or null at end of stream, on an error, or when it has not
	 * come within seconds (0 waits without limit).
	 */
	static Msg readNext(AsynchronousSocketChannel channel, int seconds) {
		long deadline = (0 == seconds) ? 0 : System.currentTimeMillis() + seconds * 1000L;
		ByteBuffer header = ByteBuffer.allocate(8);
		if (!readFully(channel, header, deadline)) {
			return null;
		}
		header.flip();
		int type = header.getInt();
		int length = header.getInt();
		if (length < 0) {
			return null;
		}
		ByteBuffer body = ByteBuffer.allocate(length);
		if (!readFully(channel, body, deadline)) {
			return null;
		}
		return new Msg(type, body.array());
	}

	/**
	 * Returns false on an error.
	 */
	boolean writeToChannel(AsynchronousSocketChannel channel) {
		ByteBuffer buffer = ByteBuffer.allocate(8 + body.length);
		buffer.putInt(type).putInt(body.length).put(body).flip();
		try {
			while (buffer.hasRemaining()) {
				channel.write(buffer).get();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
