/*
 * Exercises the slot allocators and per-tenant storage through the static entry points the VM
 * would call. The first test traces slot numbers through TenantDataRepo's shared trackers and
 * through fresh SlotTracker and InitStatusSlotTracker objects. The second test drives
 * IndexArrayList's put and take. The third test writes values in two tenants and checks that they
 * stay separate, that storage grows to far rows, and that freed slots empty out.
 */
package com.ibm.tenant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ibm.oti.util.Msg;

import java.util.List;
import java.util.stream.IntStream;

import org.junit.Test;

/**
 * The per-tenant static data slots, called as the VM calls them.
 */
public class TenantDataTest {
	/**
	 * Passed for each slot kind that a given ensureAllocation call leaves untouched.
	 */
	private static final int[] NONE = new int[0];

	@Test
	public void slotsComeFromTheirTrackersRowByRowAndFreedOnesFirst() {
		assertEquals(List.of(32, 41, 53, 68), List.of(TenantDataRepo.rowSize(0), TenantDataRepo.rowSize(1), TenantDataRepo.rowSize(2),
				TenantDataRepo.rowSize(3)));
		// The trackers are static and shared, so the test reads free counts first and compares
		// against them rather than against fixed numbers.
		int free64 = TenantDataRepo.tracker64.getFreeSlots();
		int freeObj = TenantDataRepo.trackerObj.getFreeSlots();
		int[] slots32 = TenantDataRepo.allocate(5, 0);
		assertEquals(slots32[0] + 4, slots32[4]);
		// With 9 as the second argument, two slots come from trackerObj and tracker64 stays as it
		// was.
		TenantDataRepo.allocate(2, 9);
		assertEquals(free64, TenantDataRepo.tracker64.getFreeSlots());
		assertEquals(freeObj - 2, TenantDataRepo.trackerObj.getFreeSlots());
		assertEquals(0, TenantDataRepo.allocate(0, 0).length);

		SlotTracker tracker = new SlotTracker();
		// Slot 0 of row 0 is never handed out, so numbering starts at 1; after 2 is freed, the
		// next call gives the unused 4 first and then the freed 2.
		assertArrayEquals(new int[] { 1, 2, 3 }, tracker.allocate(3));
		tracker.free(new int[] { 2 });
		assertArrayEquals(new int[] { 4, 2 }, tracker.allocate(2));
		// Row 0 supplies 5 through 31 as slots[0..26], and the 28th slot opens row 1 at column 0,
		// so 32 + 41 slots exist and 40 of row 1 stay free.
		int[] slots = tracker.allocate(28);
		assertEquals(31, slots[26]);
		assertEquals(1 << TenantData.ROW_INDEX_BITS, slots[27]);
		assertEquals(32 + 41, tracker.getTotalSlots());
		assertEquals(40, tracker.getFreeSlots());

		int limit = TenantDataRepo.getSizelimit();
		assertEquals(limit, TenantDataRepo.rowSize(limit - 1));
		SlotTracker last = new SlotTracker();
		// Puts the tracker on the last row with its column already past the end, leaving nowhere
		// to grow.
		last.rowCur = limit - 1;
		last.colCur = limit;
		// Two rounds check that a failed allocation leaves the tracker full and failing the same
		// way.
		for (int i = 0; i < 2; i++) {
			try {
				last.allocate(1);
				fail();
			} catch (OutOfMemoryError e) {
				assertEquals(Msg.getString("T0E"), e.getMessage());
			}
		}
		assertEquals(0, last.getFreeSlots());

		InitStatusSlotTracker initStatus = new InitStatusSlotTracker();
		// Rows here hold 1000 slots: 1 to 999 fill row 0, and the last one starts row 1 at 1 <<
		// 16.
		int[] initSlots = initStatus.allocate(1000);
		assertEquals(999, initSlots[998]);
		assertEquals(1 << 16, initSlots[999]);
		assertEquals(2000, initStatus.getTotalSlots());
	}

	@Test
	public void indexArrayListGrowsAndTakesFromTheEnd() {
		IndexArrayList list = new IndexArrayList(0);
		list.put(new int[] { 1, 2, 3 });
		list.put(IntStream.rangeClosed(4, 20).toArray());
		assertEquals(20, list.size());
		// take returns the newest entries in their stored order; asking for more than remain
		// returns all of them, an empty list gives an empty array, and 0 is rejected.
		assertArrayEquals(new int[] { 19, 20 }, list.take(2));
		assertArrayEquals(IntStream.rangeClosed(1, 18).toArray(), list.take(100));
		assertEquals(0, list.take(1).length);
		try {
			list.take(0);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals(Msg.getString("T0F"), e.getMessage());
		}
	}

	private static TenantContext newTenant() {
		TenantConfiguration config = new TenantConfiguration();
		config.setClassLoader(ClassLoader.getSystemClassLoader());
		return new TenantContext(config);
	}

	@Test
	public void eachTenantHasItsOwnValuesWhichGrowAndAreFreedInAll() throws Exception {
		TenantContext a = newTenant();
		TenantContext b = newTenant();
		int[] obj = TenantDataRepo.allocate(1, 2);
		// Rows 32 and 200, column 3, make ensureAllocation extend the calling tenant's data before
		// each write.
		int[] far = { (32 << TenantData.ROW_INDEX_BITS) + 3 };
		int[] farther = { (200 << TenantData.ROW_INDEX_BITS) + 3 };
		a.primitiveRun(() -> {
			TenantDataRepo.ensureAllocation(NONE, NONE, obj, NONE, TenantDataTest.class);
			TenantContext.current().getData().writeObj(obj[0], "a");
			TenantDataRepo.ensureAllocation(NONE, NONE, far, NONE, TenantDataTest.class);
			TenantContext.current().getData().writeObj(far[0], "far");
			TenantDataRepo.ensureAllocation(NONE, NONE, farther, NONE, TenantDataTest.class);
			TenantContext.current().getData().writeObj(farther[0], "farther");
		});
		assertEquals("a", a.getData().readObj(obj[0]));
		assertEquals("far", a.getData().readObj(far[0]));
		assertEquals("farther", a.getData().readObj(farther[0]));
		// b only ensures the slot and never writes it, so it reads null while a still sees "a".
		b.primitiveRun(() -> TenantDataRepo.ensureAllocation(NONE, NONE, obj, NONE, TenantDataTest.class));
		assertNull(b.getData().readObj(obj[0]));
		assertEquals(2, TenantManagerMXBeanImpl.singleton.getVMSlotUsage().getObjectSlotsUsed());

		// Null stands for the kinds with nothing to free; afterwards a's value is gone and the
		// used count drops by one.
		TenantDataRepo.free(null, null, obj, null);
		assertNull(a.getData().safeReadObj(obj[0]));
		assertEquals(1, TenantManagerMXBeanImpl.singleton.getVMSlotUsage().getObjectSlotsUsed());

		int[] init = { 1 << TenantData.ROW_INDEX_BITS };
		a.primitiveRun(() -> TenantDataRepo.ensureAllocation(NONE, NONE, NONE, init, TenantDataTest.class));
		assertEquals(2, TenantDataRepo.initStatusInitRowNumber);
		// Column 999 is the last of row 1; it is also written in b and the root tenant, which did
		// not ensure that row here, and the test passes only if none of these writes throws.
		for (TenantContext tenant : List.of(a, b, TenantContext.ROOT_TENANT)) {
			tenant.getData().safeWriteInitStatus(init[0] + 999, 1);
		}
	}
}
