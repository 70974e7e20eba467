package com.ibm.tenant;

import com.ibm.oti.vm.VM;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Vector;

/**
 * Internal class - not to be used in public API.
 * <p>
 * Global Repository of static data shared by all tenants.
 * 
 */
class TenantDataRepo {
	/**
	 * Row sizes start at 32 columns and each later row is 1.3 times the previous one, truncated to
	 * an int and capped at sizeLimit: 32, 41, 53, 68, ...
	 */
	static final int BASE_ROW_SIZE = 32;
	static final int initRowNumber = 32;
	static final int INITSTATUS_FIX_ROW_SIZE = 1000;
	static int initStatusInitRowNumber = 1;

	private static int[] rowSizes;
	static final float growFactor = 1.3f;

	static SlotTracker trackerObj;
	static SlotTracker tracker32;
	static SlotTracker tracker64;
	static SlotTracker trackerInitStatus;

	private static ReferenceQueue<Class<?>> queue = null;
	private static Vector<PhantomClassReference> phantoms = null;

	/**
	 * Caps both the column count of any row and the length of the rowSizes table. 0xfffd is 65533.
	 */
	private final static int sizeLimit = 0xfffd; // maximum size of the row table

	private static final boolean MT_DEBUG_ENABLED = TenantGlobals.isDebugEnabled();

	static {
		// With tenancy disabled, all trackers are null and rowSizes is never allocated, so rowSize
		// and rowCount may only be called with tenancy enabled.
		if (!TenantGlobals.isTenantEnabled()) {
			trackerInitStatus = null;
			tracker64 = null;
			tracker32 = null;
			trackerObj = null;
		} else {
			rowSizes = new int[initRowNumber];
			rowSizes[0] = BASE_ROW_SIZE;
			for (int i = 1; i < initRowNumber; i++) {
				int colSize = rowSizes[i - 1];
				if(colSize >= getSizelimit()) {
					colSize = getSizelimit();
				} else {
					colSize = (int) (rowSizes[i - 1] * growFactor);
					colSize = (colSize > getSizelimit())? getSizelimit() : colSize;
				}
				rowSizes[i] = colSize;
			}
			trackerObj = new SlotTracker();
			tracker32 = new SlotTracker();
			tracker64 = new SlotTracker();
			trackerInitStatus = new InitStatusSlotTracker();
		}
	}

	// stop making phantom references until after the
	// heap is fully initialized
	protected static void setInitialized() {
		// Until this runs, queue and phantoms are null. ensureAllocation then records no phantom
		// references, and releaseUnloadedClassFields returns at once.
		queue = new ReferenceQueue<Class<?>>();
		phantoms = new Vector<PhantomClassReference>();
	}


	/**
	 * @param row
	 * @return the number of columns in the parameter row
	 */
   public static synchronized int rowSize(int row) {
		// Rows at or beyond the size limit report -1 instead of growing the table.
		if(row >= getSizelimit()) {
			return -1;
		}
		if (row >= rowSizes.length) {
			// double the size of rowSizes, or more when row needs it, bounded by the size limit

			int oldSize = rowSizes.length;
			int newSize = Math.max(oldSize * 2, row + 1);
			if(newSize > getSizelimit()) {
				newSize = getSizelimit();
			}
			int[] newRowSizes = new int[newSize];

			// first thing to do is copy old contents to expanded array
			System.arraycopy(rowSizes, 0, newRowSizes, 0, oldSize);
			rowSizes = newRowSizes;

			// now we have room for the new rows, calculate them
			// all and then return the requested value
			for(int i = oldSize ; i < rowSizes.length ; i++){
				// New rows use the same growth and cap as the static initializer, so every row has
				// the same size whichever of the two computed it.
				int colSize = rowSizes[i - 1];
				if(colSize >= getSizelimit()) {
					colSize = getSizelimit();
				} else {
					colSize = (int) (rowSizes[i - 1] * growFactor);
					colSize = (colSize > getSizelimit())? getSizelimit() : colSize;
				}
				rowSizes[i] = colSize;
			}
		}
		return rowSizes[row];
	}

	// count of rows in the dataSize arrays
	static synchronized int rowCount() {
		return rowSizes.length;
	}

	// flushes unloaded classes and resets the slot trackers
	static void reset() {
		// Unloaded classes are flushed first so their slots go back to the trackers before those
		// trackers are reset.
		releaseUnloadedClassFields(); // flush out the class unloading queue
		trackerObj.reset();
		tracker32.reset();
		tracker64.reset();
	}

	/**
	 * slotType 0 selects 32-bit slots, 1 selects 64-bit, 2 selects object and 3 selects
	 * init-status slots. Any other value falls back to object slots. A count below 1 returns an
	 * empty array and touches no tracker.
	 */
	static int[] allocate(int slotNum, int slotType) {
		if (slotNum < 1) {
			return new int[0];
		}
		if (0 == slotType) {
			return tracker32.allocate(slotNum);
		} else if (1 == slotType) {
			return tracker64.allocate(slotNum);
		} else if (2 == slotType) {
			return trackerObj.allocate(slotNum);
		} else if (3 == slotType){
			return trackerInitStatus.allocate(slotNum);
		} else {
			return trackerObj.allocate(slotNum);
		}
	}

	public static void free(final int[] indices32, final int[] indices64, final int[] indicesObj, final int[] indicesInitStatus) {
		// zero out all associated tenant data slots as we free them
		TenantContext[] allTenants = AccessController.doPrivileged(new PrivilegedAction<TenantContext[]>() {
			@Override
			public TenantContext[] run() {
				return TenantContext.getAll();
			}
		});
		
		for (TenantContext tenant : allTenants) {
			TenantData data = tenant.getData();
			if (null != data) {
				// only zero out what we are going to free
				if (null != indices32) {
					for (int index : indices32) {
						if (MT_DEBUG_ENABLED) {
							VM.tenantDebug("TenantDataRepo.free.data32Slot=" + index);
						}
						data.safeWrite32(index, 0);
					}
				}
				if (null != indices64) {
					for (int index : indices64) {
						if (MT_DEBUG_ENABLED) {
							VM.tenantDebug("TenantDataRepo.free.data64Slot=" + index);
						}
						data.safeWrite64(index, 0L);
					}
				}

				if (null != indicesObj) {
					for (int index : indicesObj) {
						if (MT_DEBUG_ENABLED) {
							VM.tenantDebug("TenantDataRepo.free.oSlot=" + index);
						}
						data.safeWriteObj(index, null);
					}
				}
				
				if (null != indicesInitStatus) {
					for (int index : indicesInitStatus) {
						if (MT_DEBUG_ENABLED) {
							VM.tenantDebug("TenantDataRepo.free.initStatusSlot=" + index);
						}
						data.safeWriteInitStatus(index, 0L);
					}
				}
			}
		}

		if (null != indices32 && indices32.length > 0) {
			tracker32.free(indices32);
		}
		if (null != indices64 && indices64.length > 0) {
			tracker64.free(indices64);
		}
		if (null != indicesObj && indicesObj.length > 0) {
			trackerObj.free(indicesObj);
		}
		if (null != indicesInitStatus && indicesInitStatus.length > 0) {
			trackerInitStatus.free(indicesInitStatus);
		}
	}

	public static TenantData createTenantData(){
		return new TenantData();
	}

	/**
	 * Drains every phantom that has been enqueued, freeing the slots of its unloaded class in all
	 * tenants.
	 */
	static void releaseUnloadedClassFields() {
		while (true) {
			if (queue == null) {
				return; // not ready
			}

			PhantomClassReference ref =
					(PhantomClassReference) queue.poll();
			if (ref == null) {
				return; // empty
			}

			// release unloaded static fields 
			free(ref.indices32, ref.indices64, ref.indicesObj, ref.indicesInit);

			if (null != phantoms) {
				phantoms.remove(ref);
			}
		}
	}

	public static void ensureAllocation(int[] data32Indices, int[] data64Indices, int[] dataObjIndices, int[] initStatusIndices, Class<?> clazz) {
		// Only the current tenant's data is grown and defaulted here. The phantom registered below
		// lets all tenants' copies be released once the class is unloaded.
		TenantContext tenant = TenantContext.current();
		TenantData data = tenant.getData();
		data.ensureAllocation(data32Indices, data64Indices, dataObjIndices, initStatusIndices);
		data.initializeDefaults(data32Indices, data64Indices, dataObjIndices, initStatusIndices);

		// phantoms can be null if we are being called
		// before the heap is fully initialized
		if (null != phantoms) {
			try {
				class AddPhantom implements Runnable {
					public void run() {
						// The phantom is created under the root tenant. If that run throws a
						// TenantException, no phantom is recorded for this class.
						PhantomClassReference ref = new PhantomClassReference(clazz, queue, data32Indices, data64Indices, dataObjIndices, initStatusIndices);
						phantoms.add(ref);
					}
				}
				TenantContext.ROOT_TENANT.primitiveRun(new AddPhantom()); // run as the root tenant
			} catch (TenantException te) {
				// ignored
			}
		}
		releaseUnloadedClassFields(); // cleanup previous phantom references
	}

	public static int getSizelimit() {
		return sizeLimit;
	}

	/**
	 * A phantom reference's get always returns null, so the slot indices needed for freeing must
	 * be kept on the reference itself.
	 */
	private static class PhantomClassReference extends PhantomReference<Class<?>> {
		int[] indices32;
		int[] indices64;
		int[] indicesObj;
		int[] indicesInit;
		String className;
		public PhantomClassReference(Class<?> clazz, ReferenceQueue<Class<?>> queue,
				int[] indices32, int[] indices64, int[] indicesObj, int[]indicesInit) {
			super(clazz, queue);

			// the class name is only for debugging
			className = clazz.toString();
			this.indices32 = indices32;
			this.indices64 = indices64;
			this.indicesObj = indicesObj;
			this.indicesInit = indicesInit;
		}
	}
}
