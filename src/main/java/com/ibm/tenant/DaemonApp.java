package com.ibm.tenant;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.channels.AsynchronousSocketChannel;

class DaemonApp {
  private String mainClassName;
  private TenantContext context;
  
  Session session;
  private String[] javaagents;
  
  // Ensure the JVM waits on non-daemon OS threads that are attached
  // to the Tenant.
  /**
   * A tenant context listener used to determine when that tenant has exited.
   * We check to see when there are no more non-daemon threads running for
   * the tenant before handling the exit.
   *
   */
  private class DaemonTenantContextListener implements TenantContextListener {
    /**
     * Volatile because listener callbacks set these flags on tenant threads, while start() reads
     * them on another thread.
     */
    private volatile boolean bIsStopWaiting = false;
    private volatile boolean waitingForPendingAttach = false;

    // Exit if last non-daemon thread is detached
    @Override
    public void tenantContextDetached(TenantContextEvent event) {
      TenantContext tc = event.getTenantContext();
      if (null != tc) {
        // A detach while attaches are still pending must not end the wait, since a pending thread
        // may be non-daemon. tenantContextAttached repeats the check once the last pending attach
        // completes.
        if (0 == tc.getPendingAttaches()) {
          if(0 ==  tc.getNonDaemonThreadTotal()) {
            stopWaiting();
          }
        } else {
          // If there are pending attaches, wait for them to complete
          waitingForPendingAttach = true;
        }
      }
    }

    // Exit immediately if tenantContext is Destroyed.
    @Override
    public void tenantContextDestroyed(TenantContextEvent event) {
      stopWaiting();
    }

    @Override
    public void tenantContextAboutToAttach(TenantContextEvent event, Thread t)
    throws TenantException {
    }

    @Override
    public void tenantContextAttachAborted(TenantContextEvent event, Thread t) {
    }

    @Override
    public void tenantContextAttached(TenantContextEvent event) {
      TenantContext tenant = event.getTenantContext();
      if (null != tenant && waitingForPendingAttach) {
        // Stop waiting after last pending attach completed
        if (0 == tenant.getPendingAttaches()){
          waitingForPendingAttach = false;
          if(0 == tenant.getNonDaemonThreadTotal()) {
            stopWaiting();
          }
        }
      }
    }

    /**
     * Loops on the flag, so spurious wakeups and interrupts cannot end the wait. Interrupts are
     * swallowed.
     */
    public synchronized void waitForNonDaemonThreads() {
      while (!bIsStopWaiting) {
        try {
          wait();
        } catch (InterruptedException e) {
        }
      }
    }

    synchronized void stopWaiting() {
      bIsStopWaiting = true;
      // notify is enough because the only waiter is start() on this private listener.
      notify();
    }
  }

  public Session getSession() {
    return session;
  }

  /**
   * Construct a new DaemonApp object.  This is used to wrap the
   * behavior of an App running on a separate daemonized Tenant.
   *
   * @param mainClass          The String name of the class to invoke main() on.
   * @param context            The context which the App should be run in.
   * @param channel            The F/B channel being used to communicate.
   * @param session            The F/B session being used to communicate.
   * @param javaagents         Java agents to register, each as jarpath[=args].
   */
  public DaemonApp(String mainClass, TenantContext context,
                   AsynchronousSocketChannel channel, Session session, String javaagents[]) {
    mainClassName = mainClass;
    this.context = context;
    this.session = session;
    this.javaagents = javaagents;
  }

  static native void daemonize();

  private static native void throwNativeException(Throwable exception);
 
  
  
  /**
   * This is the main method of a daemonized app.
   * Invoke main on the specified class in a non-daemon thread and
   * wait for all non-daemon threads to die.
   *
   * @param args
   * @return int exit code
   * @throws Throwable
   */
  public int start(final String[] args) throws Throwable {
    
    // check if java agents are enabled
    final String javaagentEnabledString = System.getProperty("com.ibm.cloud.javaagent");
    // Agents are allowed only when the property equals "yes", ignoring case and surrounding
    // spaces. A missing property counts as disabled.
    boolean javaagentEnabled;
    if (null != javaagentEnabledString) {
      javaagentEnabled = (javaagentEnabledString.trim().equalsIgnoreCase("yes"));
    } else {
      javaagentEnabled = false;
    }
    
    final DaemonTenantContextListener listener = new DaemonTenantContextListener();

    // The possible ClassNotFoundException during start() must be processed
    // in the parent thread.
    final Throwable[] exceptionOnRun = new Throwable[1];

    final ReturnValue<Thread> appThread = new ReturnValue<Thread>();
    context.run(new Runnable() {
      public void run() {
        Thread mainThread = new Thread(context.getMainGroup(),
        new Runnable() {
          public void run() {
            try {
              boolean javaAgentsRegistered = true;
              // If agents were given but are disabled, a message is printed and main is not run at
              // all.
              if (false == javaagentEnabled && javaagents.length > 0) {
                System.out.println(com.ibm.oti.util.Msg.getString("T0Z"));
                javaAgentsRegistered = false;
              } else {
                try {
                  for (int i = 0 ; i < javaagents.length && javaAgentsRegistered ; ++i) {
                    String jarpath = javaagents[i];
					String agentArgs = "";
                    // Each entry is split at the first '='. For example, "a.jar=x=1" gives jar
                    // "a.jar" and args "x=1". An entry without '=' gets empty args.
                    int separatorLoc = javaagents[i].indexOf("=");
                    if (separatorLoc >= 0) {
                      agentArgs = jarpath.substring(separatorLoc+1);
                      jarpath = jarpath.substring(0, separatorLoc);
	                }
                    javaAgentsRegistered = context.registerJavaAgent(jarpath, agentArgs);
                  }
                } catch (Exception agentException) {
                  agentException.printStackTrace();
                  javaAgentsRegistered = false;
                }
              }
              if (javaAgentsRegistered) {
                Class mainClass = context.getConfiguration().getClassLoader().loadClass(mainClassName);
                Method mainMethod = mainClass.getDeclaredMethod("main", new Class[]{String[].class});    
                // main is made accessible only if the class is neither private nor protected and
                // main is public. Otherwise isAccessible() stays false and the error path below
                // runs.
                if (mainMethod != null && !Modifier.isPrivate(mainClass.getModifiers()) && !Modifier.isProtected(mainClass.getModifiers()) && Modifier.isPublic(mainMethod.getModifiers())) {
                	mainMethod.setAccessible(true);
                }
                if (null != mainMethod && mainMethod.isAccessible()) {
                  mainMethod.invoke(mainClass, new Object[] {args});
                } else {
                  Msg stderrMessage = Msg.createStderrMessage(com.ibm.oti.util.Msg.getString("T0N",mainClass.getName()) + "\n");
                  session.writeMsg(stderrMessage);
                  stderrMessage = Msg.createStderrMessage(com.ibm.oti.util.Msg.getString("T0O", "   ") + "\n");
                  session.writeMsg(stderrMessage);
                  // The session ends with exit code 1 after both messages are written.
                  session.exit(1);
                }
              }
            } catch (ClassNotFoundException notFoundException) {
              // Recorded rather than thrown, so start() can rethrow it on its own thread after
              // join.
              exceptionOnRun[0] = notFoundException;
            } catch (InvocationTargetException invokeException) {
              // Exceptions thrown by main are passed to native code, except
              // TenantDestroyException, which is ignored.
              if (!(invokeException.getCause() instanceof TenantDestroyException)) {
                throwNativeException(invokeException.getCause());
              }
            } catch (IllegalAccessException accessException) {
              exceptionOnRun[0] = accessException;
            } catch (NoSuchMethodException methodException) {
              exceptionOnRun[0] = methodException;
            }
          }
        });
        //See the javadocs for Thread.setContextClassLoader
        mainThread.setContextClassLoader(context.getConfiguration().getClassLoader());
        mainThread.setName("Main thread of " + context.getID());
        // Set explicitly, because a new thread otherwise inherits daemon status from its creator.
        mainThread.setDaemon(false);
        appThread.setResult(mainThread);
      }
    });

    // The listener is added before the thread starts, so no detach or destroy event can be missed.
    context.addListener(listener);
    appThread.getResult().start();
    Log.debug("Tenant start: id=" + context.getID() + ", mainthread=" + appThread.getResult().getName() + ", mainclass=" + mainClassName + ".\n");

    // The join is retried when interrupted. An exception recorded by the main thread is rethrown
    // only after that thread has finished.
    while(true) {
      try {
        appThread.getResult().join();
        if (null != exceptionOnRun[0]) {
          throw exceptionOnRun[0];
        }
      } catch (InterruptedException e) {
        continue;
      }
      break;
    }
    
    // At this point, if we have any remaining non-daemon Tenant threads,
    // we wait for them to complete before continuing.
    listener.waitForNonDaemonThreads();
    // Flush I/O streams
    TenantConfiguration config = context.getConfiguration();
    if (config.getOut() != null)
      config.getOut().flush();
    if (config.getErr() != null)
      config.getErr().flush();
    
    Log.debug("DaemonApp.start(): tenant end, session=" + session);
    // The result is the tenant's exit value, read only after every non-daemon thread has ended and
    // the streams are flushed.
    return context.getExitValue();
  }

}
