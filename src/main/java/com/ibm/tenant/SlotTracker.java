package com.ibm.tenant;

/**
 * Keeps track of which slots allocated and which freed.  Contiguity is not guaranteed.
 * 
 * Public API is synchronized.
 *
 */
class SlotTracker {
	protected int rowCur = 0;
	protected int colCur = 0;
	protected int totalSlots = TenantDataRepo.rowSize(rowCur);
	protected final IndexArrayList freeSlots;

	
	public SlotTracker() {
		freeSlots = new IndexArrayList(0);
		// This takes slot 0 up front. Later calls never return index 0 unless it is freed.
		this.allocate(1);
	}
	
	/**
	 * Allocates slots, reusing freed ones first.
	 * 
	 * @param slotNum number of slots wanted
	 * @return the allocated slot indices
	 * @throws OutOfMemoryError if no more rows are available
	 */
	public int[] allocate(int slotNum) {
		int[] initial;
		int length;
		int to_fill;
		synchronized (this) {
			initial = freeSlots.take(slotNum);
			length = initial.length;
			to_fill = slotNum - length;
			if (to_fill == 0) return initial;
			
			int slots[] = new int[slotNum];
			for (int i=0; i<to_fill; i++) {
				if (colCur == TenantDataRepo.rowSize(rowCur)) {
					rowCur += 1;
					int slotsAdded = TenantDataRepo.rowSize(rowCur);
					// rowSize returns -1 when no further row exists.
					if (-1 == slotsAdded) {
						// The last row stays current, and the slots this call took go back to the free
						// list.
						rowCur -= 1;
						freeSlots.put(java.util.Arrays.copyOf(slots, i));
						freeSlots.put(initial);
						throw new OutOfMemoryError(com.ibm.oti.util.Msg.getString("T0E"));
					}
					totalSlots += slotsAdded;
					colCur = 0;
				}
		
				// The row goes in the high 16 bits and the column in the low 16. For example, row
				// 2, column 5 gives 131077, matching TenantData's index layout.
				slots[i] = (rowCur << TenantData.ROW_INDEX_BITS) + colCur;
				colCur += 1;
			}
			if (length > 0)
				System.arraycopy(initial, 0, slots, to_fill, length);
			return slots;
		}
	}
	
	public synchronized void free(int[] indices) {
		freeSlots.put(indices);
	}

	synchronized void reset() {
		freeSlots.clear();
		rowCur = 0;
		colCur = 0;
		totalSlots = TenantDataRepo.rowSize(0);
	}

	public synchronized int getTotalSlots() {
		return totalSlots;
	}
	
	public synchronized int getFreeSlots() {
		return freeSlots.size() + (TenantDataRepo.rowSize(rowCur) - colCur);
	}
}
