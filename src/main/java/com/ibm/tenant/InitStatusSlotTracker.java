/*
 * Hands out slot indexes in the init-status table, reusing freed slots first and then taking fresh
 * columns row by row, with each new row raising totalSlots.
 */
package com.ibm.tenant;

import com.ibm.oti.util.Msg;

import java.util.Arrays;

class InitStatusSlotTracker extends SlotTracker {

	public InitStatusSlotTracker() {
		super();
		totalSlots = TenantDataRepo.INITSTATUS_FIX_ROW_SIZE;
	}

	@Override
	public int[] allocate(int slotNum) {
		synchronized (this) {
			int[] initial = freeSlots.take(slotNum);
			int initialLength = initial.length;
			int gap = slotNum - initialLength;
			if (gap == 0) {
				return initial;
			}

			int[] ret = new int[slotNum];

			for (int i = 0; i < gap; i++) {
				if (colCur == TenantDataRepo.INITSTATUS_FIX_ROW_SIZE) {
					rowCur++;
					// Before throwing on overflow, both the fresh slots taken so far and the
					// reused ones are returned to the free list, so no slot is lost.
					if (rowCur > TenantDataRepo.getSizelimit()) {
						// the slots this call took go back to the free list
						freeSlots.put(Arrays.copyOf(ret, i));
						freeSlots.put(initial);
						throw new OutOfMemoryError(Msg.getString("T0E"));
					}
					totalSlots += TenantDataRepo.INITSTATUS_FIX_ROW_SIZE;
					colCur = 0;
				}
				// slot index: row in the high bits, column in the low 16 bits
				ret[i] = (rowCur << TenantData.ROW_INDEX_BITS) + colCur;
				colCur++;
			}
			if (initialLength > 0) {
				System.arraycopy(initial, 0, ret, gap, initialLength);
			}
			return ret;
		}
	}

	@Override
	public synchronized int getFreeSlots() {
		// Counts the free list plus the unused columns of the current row only.
		return freeSlots.size() + (TenantDataRepo.INITSTATUS_FIX_ROW_SIZE - colCur);
	}
}
