/*
 * Runs a background daemon that takes client connections on a loopback TCP port and publishes its
 * pid, port and a random auth token in a per-user file. main sets up logging and stops tenant
 * contexts from seeing the -D defines listed in IBM_JAVA_COMMAND_LINE. It can then daemonize and
 * send output to javad.logdir before binding the server and arming an accept handler that re-arms
 * itself after each connection. The volatile state decides whether an accepted connection becomes
 * a Session and how long the heartbeat thread loops. After writing the file, main either blocks
 * forever or waits in Session.waitForSessions, then closes the server and stops the heartbeat.
 */
package com.ibm.tenant;

import com.ibm.oti.util.Msg;
import com.ibm.oti.vm.VM;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;

class DaemonNIO {
  /**
   * main moves the daemon through these states in declaration order; the accept handler and the
   * heartbeat thread only read them.
   */
  static enum State {INITIAL, STARTING, RUNNING, STOPPING, STOPPED}

  /**
   * Set once the port is known: the absolute value of a random long, followed by the pid digits
   * and then the port digits.
   */
  static String auth = null;
  /**
   * Volatile because main writes it while accept-handler threads and the heartbeat thread read it.
   */
  static volatile State state = State.INITIAL;
  static Thread heartbeat;

  /**
   * Checks only that Paths.get accepts the string; the path need not exist.
   */
  private static boolean isPathnameValid(String pathname) {
    try {
      Paths.get(pathname);
      return true;
    } catch (InvalidPathException e) {
      return false;
    }
  }

  public static void main(String[] args) {
    System.out.println(Msg.getString("T0J0"));
    System.out.println(Msg.getString("T0J1"));
    System.out.println(Msg.getString("T0J2"));

    Log.setOut(System.out);
    Log.setErr(System.err);
    state = State.STARTING;

    Log.debug("JavaDaemon starting, args.length=" + args.length);

    for (int i = 0; i < args.length; i++) {
      Log.debug("JavaDaemon args[" + i + "]=" + args[i]);
    }

    Map<String, String> env = System.getenv();

    for (String key : env.keySet()) {
      Log.debug("JavaDaemon env[" + key + "]=" + env.get(key));
    }

    // hide defines in a MT context
    String commandLineEnv = System.getenv("IBM_JAVA_COMMAND_LINE");

    // Each space-separated token starting with -D names a property to exclude. For example,
    // "-Dfoo=bar" yields "foo" and "-Dfoo" yields "foo". Tokens containing quoted spaces are split
    // like any others.
    if (null != commandLineEnv) {
      String[] vmArguments = commandLineEnv.split(" ");

      for (String vmArgument : vmArguments) {

        if (vmArgument.startsWith("-D")) {
          int equalSign = vmArgument.indexOf("=");
          String propName = null;

          // indexOf returns -1 when there is no '=', so the whole text after "-D" becomes the
          // name.
          if (equalSign > 0) {
            propName = vmArgument.substring(2, equalSign);
          } else {
            propName = vmArgument.substring(2);
          }

          Log.debug("JavaDaemon pruning define [" + propName + "]");
          TenantContext.excludeProperty(propName);
        }
      }
    }

    try {
      String pid = Long.toString(VM.getProcessId());
      String logdir = System.getProperty("javad.logdir");

      // Unless javad.nodaemonize is true, the standard streams are closed before daemonizing. Log
      // still points at the closed streams unless javad.logdir replaces them below.
      if (!Boolean.getBoolean("javad.nodaemonize")) {
        Log.debug("JavaDaemon daemonizing, this will close stdin, stdout, stderr (use -Djavad.nodaemonize=true to suppress).");
        System.in.close();
        System.out.close();
        System.err.close();
        DaemonApp.daemonize();
      }

      // createDirectory makes only the last path level, so a missing parent raises an IOException.
      // Output then goes to out.<pid> and err.<pid> in that directory.
      if (logdir != null) {
        if (!isPathnameValid(logdir)) {
          throw new InvalidPathException(logdir, Msg.getString("T0L", logdir, "javad.logdir"));
        }

        Path logdirPath = Paths.get(logdir);
        if (!Files.exists(logdirPath)) {
          Files.createDirectory(logdirPath);
        }

        System.setOut(new PrintStream(new File(Paths.get(logdir, "out." + pid).toString())));
        System.setErr(new PrintStream(new File(Paths.get(logdir, "err." + pid).toString())));
        Log.setOut(System.out);
        Log.setErr(System.err);
      }

      // Port 0 lets the OS pick a free port; the real port is read back from the bound socket.
      int portNum = 0;
      String javadPort = System.getProperty("javad.port");

      if (null != javadPort) {
        try {
          portNum = Integer.parseInt(javadPort);
        } catch (NumberFormatException e) {
          System.err.println(Msg.getString("T0J", System.getProperty("javad.port")));
          // NumberFormatException is not caught by the handlers below, so a bad javad.port ends
          // main with that exception.
          throw e;
        }
      }

      final AsynchronousServerSocketChannel server = AsynchronousServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", portNum));

      // Each completed accept first reserves a pending-launch slot. When Session refuses the slot,
      // the connection is closed and accept is not re-armed, so the server takes no further
      // clients. Otherwise the handler rejects the connection unless state is RUNNING, tries to
      // create a Session and re-arms accept. The result is one outstanding accept at a time.
      CompletionHandler<AsynchronousSocketChannel, Session> handler = new CompletionHandler<AsynchronousSocketChannel, Session>() {
        @Override
        public void completed(final AsynchronousSocketChannel result, Session session) {
          boolean decrementPendingLaunches = false;

          try {
            if (!Session.incrementPendingLaunches()) {
              Log.debug("JavaDaemon (false == Session.incrementPendingLaunches()), javad shutting down, closing connection: " + result);

              try {
                result.close();
              } catch (IOException e) {
                Log.debug(e.toString());
                e.printStackTrace();
              }

              return;
            }

            // Records that the slot was taken, so the finally block releases exactly that one,
            // even if createSession throws.
            decrementPendingLaunches = true;

            if (state != State.RUNNING) {
              Log.debug("JavaDaemon (DaemonNIO.state != DaemonNIO.State.RUNNING), state= " + state + ", closing connection: " + result);

              try {
                result.close();
              } catch (IOException e) {
                Log.debug(e.toString());
                e.printStackTrace();
              }
            }

            // A null session, whether from a non-running state or from createSession, leads to the
            // connection being closed.
            Session s = (state != State.RUNNING) ? null : Session.createSession(result);

            if (null == s) {
              Log.debug("JavaDaemon createSession() returned null, closing connection: " + result);

              try {
                result.close();
              } catch (IOException e) {
                Log.debug(e.toString());
                e.printStackTrace();
              }
            }

            server.accept(null, this);
          } finally {
            if (decrementPendingLaunches) {
              Session.decrementPendingLaunches();
            }
          }
        }

        @Override
        public void failed(Throwable exc, Session session) {
          // A failed accept is re-armed for the next client until the server is closed.
          if (server.isOpen()) {
            server.accept(null, this);
          }
        }
      };

      // The first accept is armed while state is still STARTING, so connections that arrive before
      // RUNNING is set are closed by the handler.
      server.accept(null, handler);
      final String port = ((InetSocketAddress) server.getLocalAddress()).getPort() + "";

      // Example: a random value of 123, pid 4567 and port 8080 give the token "12345678080".
      auth = Math.abs(new SecureRandom().nextLong()) + pid + port;

      Properties properties = new Properties();
      properties.setProperty("pid", pid);
      properties.setProperty("port", port);
      properties.setProperty("auth", auth);
      File file;

      String home = System.getProperty("javad.home");

      if ((null != home) && !isPathnameValid(home)) {
        throw new InvalidPathException(home, Msg.getString("T0L", home, "javad.home"));
      }

      // javad.home takes precedence over java.io.tmpdir as the parent of the per-user directory.
      String tmpDir = (null != home) ? home : System.getProperty("java.io.tmpdir");


      if (!isPathnameValid(tmpDir)) {
        throw new InvalidPathException(tmpDir, Msg.getString("T0L", tmpDir, "java.io.tmpdir"));
      }

      // The directory is named .javad.<uid>, and the file written into it is named after the same
      // uid.
      Path javadPath = Paths.get(tmpDir, ".javad." + VM.getUid());

      if (!Files.exists(javadPath)) {
        Files.createDirectory(javadPath);
      }
      // Only its owner may enter the directory, so no other user reads the auth token. This fails
      // when another user owns the directory.
      Files.setPosixFilePermissions(javadPath, PosixFilePermissions.fromString("rwx------"));

      String path = Paths.get(javadPath.toString(), Long.toString(VM.getUid())).toString();
      file = new File(path);

      // RUNNING is set before the file is written, so a client that reads the file finds the
      // handler accepting sessions.
      state = State.RUNNING;
      PrintWriter printer = null;

      String osName = System.getProperty("os.name");

      // z/OS writes the file in the EBCDIC code page IBM1047; every other OS writes UTF-8.
      if (osName.contains("z/OS")) {
        printer = new PrintWriter(file, "IBM1047");
      } else {
        printer = new PrintWriter(file, "UTF-8");
      }

      // store writes a date comment line and the key=value pairs. The fixed marker text then
      // follows the last pair, after which the file is closed.
      properties.store(printer, null);
      printer.append("javad init complete");
      printer.flush();
      printer.close();

      Log.debug("JavaDaemon pid=" + pid + ", port=" + port + ", file=" + file.getAbsolutePath());

      heartbeat = new Thread(new Runnable() {
        @Override
        public void run() {
          Thread currentThread = Thread.currentThread();
          currentThread.setName("javad heartbeat");
          Log.debug("javad heartbeat thread started.");

          // Sends heartbeats every 10 seconds while RUNNING. An interrupt only cuts the sleep
          // short, after which the loop re-checks state.
          while (State.RUNNING == state) {
            Log.debug("javad heartbeat.");
            Session.sendHeartbeats();

            try {
              Thread.sleep(10000);
            } catch (InterruptedException exp) {
            }
          }

          Log.debug("javad heartbeat thread stopped.");
        }
      });

      // A daemon thread, so it does not keep the JVM alive by itself.
      heartbeat.setDaemon(true);
      heartbeat.start();

      // -1 means persist forever. A value that fails to parse prints a message and keeps the
      // previous value rather than aborting.
      int persistAfterEmptyTime = -1;
      String strPersistAfterEmptyTime = System.getProperty("javad.persistAfterEmptyTime");

      if (null != strPersistAfterEmptyTime) {
        try {
          persistAfterEmptyTime = Integer.parseInt(strPersistAfterEmptyTime);
          Log.debug("JavaDaemon persistAfterEmptyTime=" + persistAfterEmptyTime);
        } catch (NumberFormatException e) {
          System.err.println(Msg.getString("T0M", System.getProperty("javad.persistAfterEmptyTime")));
        }
      }

      // The default of 120 seconds is passed to Session.waitForSessions along with
      // persistAfterEmptyTime.
      int initialWaitSeconds = 120;
      String strInitialWaitTime = System.getProperty("javad.initialWaitTime");

      if (null != strInitialWaitTime) {
        try {
          initialWaitSeconds = Integer.parseInt(strInitialWaitTime);
          Log.debug("JavaDaemon initialWaitTime=" + initialWaitSeconds + "s");
        } catch (NumberFormatException e) {
          System.err.println(Msg.getString("T0M", System.getProperty("javad.initialWaitTime")));
        }
      }


      // Blocks on a private lock that nothing notifies and ignores interrupts, so in this mode the
      // shutdown steps below are never reached.
      if (-1 == persistAfterEmptyTime) {
        //persistAfterEmptyTime == -1, so infinite persistence interval:
        Object obj = new Object();
        synchronized (obj) {
          while (true) {
            try {
              obj.wait();
            } catch (InterruptedException exp) {
            }
          }
        }
      }

      Session.waitForSessions(initialWaitSeconds, persistAfterEmptyTime);

      Log.debug("JavaDaemon setting (state = State.STOPPING)");
      // STOPPING is set before closing the server. Closing fails the pending accept, and failed()
      // sees the server closed and does not re-arm.
      state = State.STOPPING;
      server.close();

      state = State.STOPPED;
      // The interrupt wakes the heartbeat from its sleep so it sees STOPPED and exits, and join
      // waits for that.
      heartbeat.interrupt();
      heartbeat.join();

      Log.debug("JavaDaemon exited at " + System.currentTimeMillis() + " after " + persistAfterEmptyTime + " ms");
    } catch (BindException e) {
      System.err.println(Msg.getString("T0K", System.getProperty("javad.port")));
    } catch (InvalidPathException e) {
      System.err.println(e.getReason());
    } catch (IOException e) {
      e.printStackTrace();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }
}
