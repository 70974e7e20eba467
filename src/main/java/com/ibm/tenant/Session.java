package com.ibm.tenant;

import com.ibm.tenant.internal.TenantAccessFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.HashSet;
import java.util.Set;

/**
 * A tenancy session holds the socket connection between a launcher and the javad.
 * <p>
 * The Session starts a Runner thread that handles the messages of the connection.
 * <p>
 * Locking strategy:
 *  static waitForSessions locks on sessionLock 
 *  constructor is called from static createSession while it holds sessionLock
 *  instance method set() locks on sessionLock for TERMINATED and CREATED (during the constructor)
 *  instance method close() calls set
 *  instance method writeMsg is synchronized on the session.
 */
class Session {
	/** This is broken out so that you can tell who is trying to acquire sessionLock */
	static class SessionLock {
		// nothing
	}

	/**
	 * Guards sessions, hasCreatedSession and every change to pendingLaunches. waitForSessions
	 * waits on this monitor, and set() notifies it whenever the session set changes.
	 */
	private static Session.SessionLock sessionLock = new Session.SessionLock(); // guards creation of new sessions
	enum Status { CREATED, TERMINATED }
	
	/**
	 * Set to true only inside waitForSessions while holding sessionLock. Once it is true,
	 * createSession and incrementPendingLaunches refuse new work.
	 */
	private static volatile boolean bIsAboutToExit = false; // normally false unless it's time to exit
	static Set<Session> sessions = new HashSet<Session>(); // all live sessions, synchronized by sessionLock
	static boolean hasCreatedSession = false;
	/**
	 * Counts launches in progress. waitForSessions treats a non-zero count as "not empty", so the
	 * daemon does not exit in the middle of a launch.
	 */
	static volatile int pendingLaunches = 0;
	
	/**
	 * Sessions to be touched by sendHeartbeats 
	 */
	static Set<Session> sessionsToHeartbeat = new HashSet<Session>();

	/**
	 * A single shared message is written to every session. Each write happens while holding that
	 * session's monitor.
	 */
	static Msg heartbeat = Msg.createHeartbeatMessage();

	private TenantContext tenant = null;
	
	volatile boolean bIsOutThreadExit = false;
	
	AsynchronousSocketChannel channel;
	String launcherPID;
	Status status;
	String commandLine;
	String statusMsg;
	private final Runner runner;

	/**
	 * Called from createSession while it holds sessionLock; set(CREATED) reacquires that lock
	 * reentrantly. The session joins sessions before its Runner thread starts.
	 */
	public Session(AsynchronousSocketChannel channel, ParameterParser parser) {
		this.channel = channel;
		set(Status.CREATED);
		runner = new Runner(channel, this, parser);
		Thread thread = new Thread(runner);
		thread.start();
	}

	
	
	/**
	 * If the launch message from the launcher is valid then this will create a new Session 
	 * 	and spawn the Runner thread.  
	 * 
	 * The launch message contains all of the information needed to start a tenant.
	 * 
	 * If bIsAboutToExit then return null.
	 * If anything goes wrong then it's a failure.
	 * 
	 * Inside the sessionLock we make the final decision on whether or not the session should be active.
	 * If bIsAboutToExit becomes true after createSession is called
	 * but before it acquires the lock then the shutdown will proceed instead.
	 */
	static Session createSession(AsynchronousSocketChannel channel) {

		try {
			// This leaves Nagle's algorithm enabled. A failure here surfaces as an InternalError,
			// not as a null return.
			channel.setOption(StandardSocketOptions.TCP_NODELAY, false);
		} catch (IOException e){
			throw new InternalError(e.getMessage());
		}
		
		Msg m = Msg.readNext(channel, 2);

		if (null == m) {
			Log.debug("Session.createSession() failed while reading launch message.");
			return null;
		}
		
		// The first message must be the launch message (type 2). Anything else closes out the
		// attempt with no reply.
		if (Msg.LAUNCH != m.type) {
			Log.debug("Session.createSession() failed, expected launch message but read type=" + m.type);
			return null;
		}
		
		ParameterParser parser = null;
		String strParserErr = null;
		try {
			parser = new ParameterParser( new ByteArrayInputStream(m.body));
		} catch (java.io.IOException e) {
			Log.debug("Session.createSession() failed while creating ParameterParser");
			strParserErr = com.ibm.oti.util.Msg.getString("T0S", e.getMessage());
		} catch (IllegalArgumentException e) {
			strParserErr = e.getMessage();
		} catch (Throwable e) {
			strParserErr = com.ibm.oti.util.Msg.getString("T0T", e.getMessage(), e.getClass()); 
		}
		
		// A parse failure is reported to the launcher as stderr text followed by exit code 1, and
		// no session is created.
		if (null != strParserErr){
			Msg stderrMsg = Msg.createStderrMessage(strParserErr);
			stderrMsg.writeToChannel(channel);
			Msg exitMsg = Msg.createExitMessage(1);
			exitMsg.writeToChannel(channel);
			return null;
		}
		
		String authToken = parser.getAuth();
		// The launcher must present the daemon's token. On a mismatch it gets the same
		// stderr-then-exit-1 reply as a parse error.
		boolean accept = DaemonNIO.auth.equals(authToken); 
		
		if (!accept) {
			Log.debug("Session.createSession() failed due to authenication error");
			Msg stderrMsg = Msg.createStderrMessage("Authentication error, access denied by daemon.");
			stderrMsg.writeToChannel(channel);
			Msg exitMsg = Msg.createExitMessage(1);
			exitMsg.writeToChannel(channel);
			return null;
		}
		
		try {
			// ACCEPT (type 5) is sent before the shutdown check below. An accepted launcher can
			// still get no session if shutdown wins the race for sessionLock.
			Msg response = new Msg(Msg.ACCEPT, "ACCEPT".getBytes("UTF-8"));
			boolean responseOK = response.writeToChannel(channel);
			if (!responseOK) {
				Log.debug("Session.createSession() failed to write reply.");
				return null;
			}
		} catch (UnsupportedEncodingException e) {
			Log.debug("Session.createSession() failed due to exception=" +e);
			e.printStackTrace();
			return null;
		}
		
		// This is the final decision point. Either the session is created and registered, or the
		// shutdown already under way proceeds.
		synchronized (sessionLock){
			if (!Session.bIsAboutToExit){
				Session session = new Session(channel, parser);
				Log.debug("Session.createSession() returning session=" +session);

				return session;
			} else {
				return null;
			}
		}
	}

	/** Waits until sessions list is empty.
	 * If notified that the Daemon is about to exit then it returns. */
	static void waitForSessions(int initialWaitSeconds, int persistAfterEmptyMinutes) {
		synchronized (Session.sessionLock){
			// The deadline is computed once. For example, 30 s gives now + 30000 ms. With
			// initialWaitSeconds == 0, waitTime stays 0, and wait(0) blocks until notified.
			long connectionTimeout = System.currentTimeMillis() + (initialWaitSeconds*1000);
			while (sessions.isEmpty()) {
				try {
					long waitTime = 0;
					
					if (0 != initialWaitSeconds) {
						// at least 1 ms, since wait(0) would wait without limit
						waitTime = Math.max(1, connectionTimeout - System.currentTimeMillis()) ;
					}
						Log.debug("javad_shutdown: waiting for " + waitTime +" ms");
						sessionLock.wait(waitTime);					
				} catch (InterruptedException e) {
					Log.debug("javad_shutdown: InterruptedException0");
				}
				
				// The loop also ends when set(CREATED) adds a session and notifies.
				if (0 != initialWaitSeconds) {
					long now = System.currentTimeMillis();
					if (now >= connectionTimeout) {
						Log.debug("javad_shutdown: no connections received after "+initialWaitSeconds+"s, shutting down");
						bIsAboutToExit = true;
						return;
					} else {
						Log.debug("javad_shutdown: time now="+now+" timeout at "+connectionTimeout+" waiting again.");
					}
				}
			}

			/**
			 * Wait until the sessions leave or the persist time elapses.
			 */
			long emptyTime = -1 ;
			// An emptyTime of -1 means the daemon is not currently counted as empty.
			long wakeupTime = -1 ;
			while ( ! bIsAboutToExit) {
				int liveSessions = sessions.size();
				Log.debug("javad_shutdown: liveSessions=" + liveSessions);
				// Being empty requires both no live sessions and no pending launches.
				if (0 == liveSessions && 0 == pendingLaunches) {
					
					// A persist time of 0 means exit as soon as the daemon is empty.
					if (0 == persistAfterEmptyMinutes) {
						bIsAboutToExit = true;
						return;
					}
					
					if (-1 == emptyTime) {
						emptyTime = System.currentTimeMillis() ;
						// For example, 5 minutes gives emptyTime + 300000 ms. A new session resets
						// emptyTime, so the countdown restarts the next time the daemon is empty.
						wakeupTime = emptyTime + (persistAfterEmptyMinutes*60*1000) ;
						Log.debug("javad_shutdown: Last tenant left at " + emptyTime);						
					}
					
					try {
						long waitTime = wakeupTime - System.currentTimeMillis() ;
						Log.debug("javad_shutdown: waiting for " + waitTime + " ms until "
								+ wakeupTime + " for more tenants to arrive.");
						// A non-positive wait skips waiting and falls through to the deadline
						// check.
						if (waitTime > 0) {
							sessionLock.wait(waitTime);
						}
						
						// if another session was created then clear emptyTime and reset
						if ( ! sessions.isEmpty() || 0 != pendingLaunches) {
							Log.debug("javad_shutdown: new tenants arrived, daemon is no longer empty");
							emptyTime = -1 ;
							continue ;
						}
						
						long currentTime = System.currentTimeMillis() ;
						Log.debug("javad_shutdown: woke up at " + currentTime + " and tenants list was empty.");

						// woke up before the persist time elapsed, keep waiting
						if (currentTime < wakeupTime) {
							continue ;
						}
						
						bIsAboutToExit = true;
						Log.debug("javad_shutdown: about to exit as time now=" + currentTime + " >= wakeup time of "
								+ wakeupTime );
						return;
					} catch (InterruptedException e) {
							Log.debug("javad_shutdown: InterruptedException1");
							continue; // paranoia
					}

				} else { // live sessions not zero
					int sessionNumber = 0;
					for (Session s : Session.sessions) {
						Log.debug("javad_shutdown: \tsession["+(sessionNumber++)+"] = "+ s );
					}
				}

				try {
					// While sessions are live, this waits with no timeout until set() notifies.
					sessionLock.wait() ; 
					} catch (InterruptedException e) {
						Log.debug("javad_shutdown: InterruptedException2");
						continue; // paranoia
					}
				} // end while: not about to exit
		}  // end synchronized: sessionLock
	} // end waitForSessions()


	/**
	 * status is written outside the lock. Only membership in sessions and the notify are guarded.
	 * TERMINATED wakes waitForSessions so it can start the persist countdown.
	 */
	void set(Session.Status status) {
		this.status = status;
		if (Status.TERMINATED == status) {
			synchronized (Session.sessionLock){
				sessions.remove(this);
				// wake up the thread waiting in waitForSessions
				sessionLock.notifyAll();
			}
		} else if (Status.CREATED == status){
			synchronized (Session.sessionLock){
				Session.hasCreatedSession = true;
				sessions.add(this);
				sessionLock.notifyAll();
			}
		}
	}

	public void exit(int exitCode) {
		Log.debug("Session.exit(" + exitCode + ") session=" + this);
		Msg exitMsg = Msg.createExitMessage(exitCode);
		close(exitMsg);
	}

	/**
	 * The message is written only while the channel is open. If channel.close() throws,
	 * set(TERMINATED) is not reached.
	 */
	public void close(Msg msg) {
		Log.debug("Session.close() session=" + this);
		try {
			if (this.channel.isOpen()) {
				Log.debug("Session.close() writing EXIT message for session=" + this);
				this.writeMsg(msg);
				// a half-close first, so the message is not lost to a reset when the launcher is
				// still sending
				this.channel.shutdownOutput();
			}
			this.channel.close();
			set(Status.TERMINATED);
			Log.debug("Session.close() complete for session=" + this);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Synchronized so that messages from different threads do not interleave on the channel.
	 * sendHeartbeats takes the same monitor for its writes.
	 */
	public synchronized boolean writeMsg(Msg msg) {
		boolean success = msg.writeToChannel(this.channel);
		if (! success) {
			Log.debug("Session.writeMsg() failed, session=" + this);
		}
		return success;
	}

	TenantContext getTenant() {
		return this.tenant;
	}

	void setTenant(TenantContext tc) {
		tenant = tc;
		if ( null != tenant) {
			tenant.setSocketChannel(this.channel);
		}
		Log.debug("Session.setTenant() ->" + this);
	}

	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(super.toString());
		sb.append("( status=");
		sb.append(status);
		sb.append(" tenant=");
		sb.append(null == this.tenant ? "<none>" : this.tenant.toString());
		sb.append(" channel=");
		sb.append(null == this.channel ? "<none>" : this.channel.toString());
		sb.append(" launcherPID=");
		sb.append(null == this.launcherPID ? "<none>" : this.launcherPID);
		sb.append(" commandLine=");
		sb.append(null == this.commandLine ? "<none>" : this.commandLine);
		sb.append(")");
		return sb.toString();
	}


	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}


	public void setLauncherPID(String launcherPID) {
		this.launcherPID = launcherPID;
	}



	/**
	 * If the session dies unexpectedly then the tenant, if any, is destroyed
	 * and the runner exits with code 255.
	 */
	void terminateSessionIfConnectionBroken() {
		Log.debug("Session.terminateSessionIfConnectionBroken(), session=" + this);
		TenantContext tc = this.getTenant();
		if (null != tc) {
			Log.debug("Destroying TenantContext.id="+tc.getID());
			// The tenant is destroyed with code 255 before the runner exits with that same code.
			TenantAccessFactory.getAccess().destroy(tc, 255);
		} 

		runner.exit(255);
	}
	

	/**
	 * Each call pairs with an earlier incrementPendingLaunches that returned true.
	 */
	protected static void decrementPendingLaunches() {
		synchronized (Session.sessionLock) {
			pendingLaunches--;
			sessionLock.notifyAll();
		}
	}


	/**
	 * Returns false once shutdown has been decided, so no launch is counted after that point.
	 */
	protected static boolean incrementPendingLaunches() {
		boolean allowed = false;
		synchronized (Session.sessionLock) {
			if (bIsAboutToExit) {
				allowed = false;
			} else {
				allowed = true;
				pendingLaunches++;
			}
		}
		return allowed;
	}



	/**
	 * Send heartbeats to all registered tenants.  This is also used to test
	 * the connection so that terminateSessionIfConnectionBroken can be called
	 * if the client system hung up on the daemon.
	 */
	public static void sendHeartbeats() {
		// Sessions are copied under sessionLock, and the writes then run without it. This means
		// close() and set() are not blocked by a slow channel. The shared set is emptied before
		// and after use.
		sessionsToHeartbeat.clear();
		Log.debug("Session.sendHeartbeats()");

		synchronized(Session.sessionLock) {
			sessionsToHeartbeat.addAll(sessions);
		}
		
		Log.debug("Session.sendHeartbeats() got sessions");

		for (Session s: sessionsToHeartbeat) {
			// Sessions whose tenant has already started destruction are skipped.
			if (null == s.getTenant() || !s.getTenant().destroyAlreadyCalled()) {
				Log.debug("Session.sendHeartbeats() checking session="+s);
				boolean sent = false;
				synchronized (s) {
					Log.debug("Session.sendHeartbeats() locked session="+s);
					sent = heartbeat.writeToChannel(s.channel);
				}
				// A failed write is treated as a broken connection.
				if (! sent) {
					s.terminateSessionIfConnectionBroken();
				}
			} // else: tenant has called destroy
		}		
		sessionsToHeartbeat.clear();
	}

}
