/*
 * Checks both resource configuration kinds against their domains: the setters' range checks, the
 * exact refusal messages, and how applyToDomain installs, replaces or removes a single constraint.
 * Some bad values pass the setter and are refused only by applyToDomain, so those cases set the
 * value first and expect the refusal from the apply.
 */
package com.ibm.rcm.resource.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.fail;

import com.ibm.oti.util.Msg;
import com.ibm.rcm.resource.CpuTimeResourceAttributes;
import com.ibm.rcm.resource.PlatformResourceAttributes;
import com.ibm.rcm.resource.RunningThreadsResourceAttributes;

import javax.rcm.ResourceAttributes;
import javax.rcm.ResourceAttributesFactory;
import javax.rcm.ResourceDomain;

import org.junit.Test;

/**
 * The rules of the resource configurations.
 */
public class ResourceConfigTest {
	/**
	 * Passes only on an IllegalArgumentException or NullPointerException with exactly this
	 * message; if r returns, fail throws an AssertionError, which the catch does not take, so the
	 * test fails.
	 */
	private static void assertRefused(String message, Runnable r) {
		try {
			r.run();
			fail(message);
		} catch (IllegalArgumentException | NullPointerException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void basicConfigChecksRangesAndKeepsOneConstraint() {
		// With these arguments the configuration starts at limit 10, refuses any reservation and
		// takes limits only from -1 to 10, as 11 and -2 show.
		ResourceAttributes fixed = new ResourceAttributes("fixed", 10, false) {
		};
		BasicResourceConfigImpl config = new BasicResourceConfigImpl(fixed);
		assertEquals(10, config.getLimit());
		assertRefused(Msg.getString("R42"), () -> config.setReservation(1));
		assertRefused(Msg.getString("R44"), () -> config.setLimit(11));
		assertRefused(Msg.getString("R44"), () -> config.setLimit(-2));
		assertRefused(Msg.getString("R45"), () -> new BasicResourceConfigImpl(null));
		assertRefused(Msg.getString("R48"), () -> config.applyToDomain(null));

		// A second apply replaces rather than adds: one constraint with limit 6 remains, cutting a
		// request of 9 to 6 and passing 4 unchanged.
		ResourceDomain domain = new ResourceDomain(fixed);
		config.setLimit(8);
		config.applyToDomain(domain);
		config.setLimit(6);
		config.applyToDomain(domain);
		assertEquals(1, domain.getConstraints().size());
		assertEquals(6, domain.getConstraints().get(0).preConsume(domain, 5, 9));
		assertEquals(4, domain.getConstraints().get(0).preConsume(domain, 5, 4));
		// A limit of -1 removes the constraint.
		config.setLimit(-1);
		config.applyToDomain(domain);
		assertEquals(0, domain.getConstraints().size());
		ResourceDomain other = new ResourceDomain(new CpuTimeResourceAttributes());
		assertRefused(Msg.getString("R4D", new Object[] { other.getResourceAttributes(), fixed }), () -> config.applyToDomain(other));

		ResourceAttributes threads = ResourceAttributesFactory.getInstanceByName(RunningThreadsResourceAttributes.class.getName());
		BasicResourceConfigImpl threadConfig = new BasicResourceConfigImpl(threads);
		assertRefused(Msg.getString("R43"), () -> threadConfig.setReservation(-1));
		// Each apply copies the reservation to the domain, so it moves from 9 to 5 even with the
		// limit cleared.
		threadConfig.setReservation(9);
		threadConfig.setLimit(12);
		ResourceDomain threadDomain = new ResourceDomain(threads);
		threadConfig.applyToDomain(threadDomain);
		assertEquals(9, threadDomain.getReservation());
		threadConfig.setLimit(-1);
		threadConfig.setReservation(5);
		threadConfig.applyToDomain(threadDomain);
		assertEquals(5, threadDomain.getReservation());
		// A limit below the reservation passes the setter; only applyToDomain refuses it.
		threadConfig.setLimit(4);
		assertRefused(Msg.getString("R49", threads.getName()), () -> threadConfig.applyToDomain(threadDomain));
	}

	@Test
	public void platformConfigChecksRangesAndReplacesItsConstraint() {
		PlatformResourceAttributes cpu = (PlatformResourceAttributes) ResourceAttributesFactory.getInstanceByName(
				CpuTimeResourceAttributes.class.getName());
		PlatformResourceConfigImpl config = new PlatformResourceConfigImpl(cpu);
		assertRefused(Msg.getString("R47"), () -> config.setBandwidthLimit(cpu.getMaxBandwidth() + 1));
		assertRefused(Msg.getString("R46"), () -> config.setBandwidthReservation(-1));
		assertRefused(Msg.getString("R47"), () -> config.setBandwidthLimitByPercentage(1.5));
		// Percentages scale to bandwidth units: 0.333 gives a limit of 333 and 0.1 a reservation
		// of 100.
		config.setBandwidthLimitByPercentage(0.333);
		config.setBandwidthReservationByPercentage(0.1);
		assertEquals(333, config.getBandwidthLimit());

		ResourceDomain domain = new ResourceDomain(cpu);
		config.applyToDomain(domain);
		PlatformConstraint first = (PlatformConstraint) domain.getConstraints().get(0);
		// A second apply installs a new PlatformConstraint object, still leaving only one.
		config.applyToDomain(domain);
		assertEquals(1, domain.getConstraints().size());
		PlatformConstraint second = (PlatformConstraint) domain.getConstraints().get(0);
		assertNotSame(first, second);
		assertEquals(333, second.getBandwidthLimit(cpu.getHandle()));
		assertEquals(100, second.getBandwidthReservation(cpu.getHandle()));
		// A handle the constraint does not know reports -1.
		assertEquals(-1, second.getBandwidthLimit(cpu.getHandle() + 1));
		// preConsume returns the full 700 even though the limit is 333.
		assertEquals(700, second.preConsume(domain, 0, 700));
		config.setBandwidthReservation(400);
		assertRefused(Msg.getString("R4A", cpu.getName()), () -> config.applyToDomain(domain));
	}
}
