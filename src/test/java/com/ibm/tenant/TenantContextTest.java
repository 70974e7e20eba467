/*
 * Builds tenants directly, sends their System.out to a buffer and records each listener event in
 * order, then checks attach and detach around run, an attach vetoed by a listener, thread
 * membership and counts, redirected System.out and System.exit, and a repeated destroy. JUnit
 * makes a fresh instance per test, so out and events start empty each time.
 */
package com.ibm.tenant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.tenant.internal.TenantAccessFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;

/**
 * The rules of TenantContext, used as Runner and DaemonApp use it.
 */
public class TenantContextTest {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Synchronized because the tenant's own threads add events too.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * With abortAttach every aboutToAttach throws, vetoing the attach.
	 */
	private TenantContext newTenant(boolean abortAttach) {
		TenantConfiguration config = new TenantConfiguration();
		config.setClassLoader(ClassLoader.getSystemClassLoader());
		config.setOut(new PrintStream(out, true));
		config.setErr(new PrintStream(new ByteArrayOutputStream(), true));
		TenantContext tenant = new TenantContext(config);
		tenant.addListener(new TenantContextListener() {
			public void tenantContextAboutToAttach(TenantContextEvent event, Thread t) throws TenantException {
				events.add("aboutToAttach");
				if (abortAttach) {
					throw new TenantException("no");
				}
			}

			public void tenantContextAttachAborted(TenantContextEvent event, Thread t) {
				events.add("attachAborted");
			}

			public void tenantContextAttached(TenantContextEvent event) {
				events.add("attached");
			}

			public void tenantContextDetached(TenantContextEvent event) {
				events.add("detached");
			}

			public void tenantContextDestroyed(TenantContextEvent event) {
				events.add("destroyed");
			}
		});
		return tenant;
	}

	/**
	 * Creates the thread inside run, in the tenant's main group, and carries it out through the
	 * ReturnValue; run may return while the thread still runs.
	 */
	private static Thread startIn(TenantContext tenant, Runnable r) throws TenantException {
		ReturnValue<Thread> thread = new ReturnValue<Thread>();
		tenant.run(() -> {
			thread.setResult(new Thread(tenant.getMainGroup(), r));
			thread.getResult().start();
		});
		return thread.getResult();
	}

	@Test
	public void runSwitchesTheCurrentTenantWithAttachEvents() throws Exception {
		TenantContext tenant = newTenant(false);
		ReturnValue<TenantContext> inside = new ReturnValue<TenantContext>();
		tenant.run(() -> inside.setResult(TenantContext.current()));
		assertSame(tenant, inside.getResult());
		// After run the caller is back in the root tenant, and the tenant stays running.
		assertSame(TenantContext.ROOT_TENANT, TenantContext.current());
		assertEquals(List.of("aboutToAttach", "attached", "detached"), events);
		assertEquals(0, tenant.getPendingAttaches());
		assertEquals(TenantState.RUNNING, tenant.getState());
	}

	@Test
	public void aboutToAttachCanAbortTheAttach() throws Exception {
		TenantContext tenant = newTenant(true);
		try {
			// The listener's TenantException comes out of run, the body never runs, and only
			// aboutToAttach and attachAborted are recorded.
			tenant.run(() -> fail("ran"));
			fail("not aborted");
		} catch (TenantException e) {
			assertEquals(List.of("aboutToAttach", "attachAborted"), events);
			assertEquals(0, tenant.getPendingAttaches());
		}
	}

	@Test
	public void threadsStartedInATenantBelongToItAndCount() throws Exception {
		TenantContext tenant = newTenant(false);
		CountDownLatch release = new CountDownLatch(1);
		ReturnValue<TenantContext> seen = new ReturnValue<TenantContext>();
		Thread worker = startIn(tenant, () -> {
			seen.setResult(TenantContext.current());
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		// Checked while the worker blocks on the latch, so it still counts.
		assertEquals(1, tenant.getNonDaemonThreadTotal());
		assertEquals(1, tenant.getAttachedThreads().length);
		release.countDown();
		worker.join();
		assertSame(tenant, seen.getResult());
		assertEquals(0, tenant.getNonDaemonThreadTotal());
		assertEquals("detached", events.get(events.size() - 1));
		// Two detaches: the run call's and, last, the worker's when it ends.
		assertEquals(2, Collections.frequency(events, "detached"));
		assertTrue(tenant.getCPUNanos() > 0);

		ReturnValue<Thread> root = new ReturnValue<Thread>();
		// The decorator's thread is made inside the tenant and started outside it, yet runs in the
		// root tenant.
		tenant.run(() -> root.setResult(new RootTenantThreadFactoryDecorator(Executors.defaultThreadFactory())
				.newThread(() -> seen.setResult(TenantContext.current()))));
		root.getResult().start();
		root.getResult().join();
		assertSame(TenantContext.ROOT_TENANT, seen.getResult());
	}

	@Test
	public void systemOutAndExitOfATenantThreadGoToTheTenant() throws Exception {
		TenantContext tenant = newTenant(false);
		CountDownLatch started = new CountDownLatch(1);
		Thread main = startIn(tenant, () -> {
			try {
				started.await();
			} catch (InterruptedException e) {
			}
			System.out.println("to the tenant");
			// Ends only this tenant, with value 3; the thread stops here, so the second line never
			// reaches out and the root tenant is not destroyed.
			System.exit(3);
			System.out.println("not reached");
		});
		started.countDown();
		main.join();
		assertEquals("to the tenant\n", out.toString());
		assertEquals(TenantState.DESTROYED, tenant.getState());
		assertEquals(3, tenant.getExitValue());
		assertFalse(TenantContext.ROOT_TENANT.destroyAlreadyCalled());
	}

	@Test
	public void destroyKillsTheThreadsOnce() throws Exception {
		TenantContext tenant = newTenant(false);
		Thread sleeper = startIn(tenant, () -> {
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
		});
		TenantAccessFactory.getAccess().destroy(tenant, 7);
		// The second destroy changes nothing: the exit value stays 7 and destroyed is recorded
		// once.
		TenantAccessFactory.getAccess().destroy(tenant, 8);
		sleeper.join(5000);
		assertFalse(sleeper.isAlive());
		assertTrue(tenant.destroyAlreadyCalled());
		assertEquals(TenantState.DESTROYED, tenant.getState());
		assertEquals(7, tenant.getExitValue());
		assertTrue(tenant.getStopTime() >= tenant.getStartTime());
		assertEquals(1, Collections.frequency(events, "destroyed"));
		// A destroyed tenant leaves getAllLive but stays in getAll.
		assertFalse(List.of(TenantContext.getAllLive()).contains(tenant));
		assertTrue(List.of(TenantContext.getAll()).contains(tenant));
	}
}
