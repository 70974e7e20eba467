package com.ibm.tenant;

import com.ibm.oti.vm.VM;

/**
 * This class implements data arrays, which are composed of 
 * multiple rows. Each row has a variable number of items.
 * 
 * The methods accessing the data entries should call safeReadXXX and safeWriteXXX.
 * The method ensuring allocation will enlarge the size of internal arrays if needed. 
 * 
 */

class TenantData {
	
	/**
	 * An index holds the row in its high 16 bits and the column in its low 16. For example,
	 * 0x00030004 is row 3, column 4. Columns are limited to 0..65535.
	 */
	static final int ROW_INDEX_BITS = 16;
	private static final int COL_INDEX_MASK = 0xFFFF;
	/**
	 * In debug mode, new object rows are filled with a Poison instance, so a slot that was never
	 * written differs from one set to null.
	 */
	private final static class Poison{}
	
	/**
	 * Each array has its own lock, so growing one array type does not block the others.
	 */
	private Object[][] dataObj;
	private Object objLock = new Object();
	private int[][] data32;
	private Object o32Lock = new Object();
	private long[][] data64;
	private Object o64Lock = new Object();
	
	/**
	 * Every init-status row has 1000 entries. The row count comes from
	 * TenantDataRepo.initStatusInitRowNumber.
	 */
	private long[][] dataInitStatus;
	private Object initStatusLock = new Object();
	
	private TenantContext hostTenant;

	private static final boolean MT_DEBUG_ENABLED = TenantGlobals.isDebugEnabled();

	private native void syncDataRowGrow(TenantContext context, Object newRow, 
			int dataType);

	
	private native void syncDataRowGrowOnAllTenants(TenantContext[] tenants, Object[] arrays);
	
	/**
	 * Builds for each tenant an outer array one row longer, with only the last row allocated, and
	 * hands them all to the native call together. Bumping the counter makes later TenantData
	 * instances start with the larger row count.
	 */
	private void syncGrowingOnAllTenants() {
		synchronized(TenantContext.globalTenantLock) {
			// must synchronize globalTenantLock so that the value of 
			//    TenantDataRepo.initStatusInitRowNumber would not grow 
			//    after syncGrowingOnAllTenants() retrieves the value.
			TenantContext[] tenants = TenantContext.getAll();
			Object[] dataForTenants = new Object[tenants.length];
			int rows = dataInitStatus.length+1;
			for (int c = 0; c < tenants.length; c++) {
				long[][] newArrays = new long[rows][];
				newArrays[rows-1] = new long[TenantDataRepo.INITSTATUS_FIX_ROW_SIZE];
				dataForTenants[c] = newArrays;
			}
			syncDataRowGrowOnAllTenants(tenants, dataForTenants);
			TenantDataRepo.initStatusInitRowNumber++;
		}
	}
	
	void setHostTenant(TenantContext tc) {
		hostTenant = tc;
	}
	
	/**
	 * Create data arrays with an initial size of 32 rows.
	 */
	public TenantData() {
		// Rows 0..31 are addressable at first. Higher rows need ensureAllocation to grow the outer
		// arrays.
		dataObj = new Object[TenantDataRepo.initRowNumber][];
		data32 = new int[TenantDataRepo.initRowNumber][];
		data64 = new long[TenantDataRepo.initRowNumber][];
		dataInitStatus = new long[TenantDataRepo.initStatusInitRowNumber][TenantDataRepo.INITSTATUS_FIX_ROW_SIZE];
	}
	
	private int getRowIndex(int idx) {
		return idx >>> ROW_INDEX_BITS;
	}
	
	private int getColIndex(int idx) {
		return idx & COL_INDEX_MASK;
	}
	

	/**
	 * Ensure needed allocations for a method invocation. 
	 * 
	 * Synchronizes on a lock per array type so that only one thread at a time
	 * grows or allocates rows of that array.
	 * 
	 * @param data32Indices indices of data32 to be allocated
	 * @param data64Indices indices of data64 to be allocated
	 * @param dataObjIndices indices of dataObj to be allocated
	 * @param initStatusIndices indices of dataInitStatus to be allocated
	 */
	public void ensureAllocation(int[] data32Indices, int data64Indices[], 
			int[] dataObjIndices, int[] initStatusIndices) {

		if (null != data32Indices && data32Indices.length > 0) {
			synchronized (o32Lock) {
				for (int i = data32Indices.length - 1; i >= 0; i--) {
					int idx = data32Indices[i];
						
					// check whether it need to grow the index data alloc array
					int rowIdx = getRowIndex(idx);
					// Grows by one doubling, for example 32 to 64 rows, or to rowIdx + 1 rows when that is
					// more. The new array goes to syncDataRowGrow with type 0 (int). Types 1 and 2 below
					// are long and Object.
					if (rowIdx >= data32.length) {
						int[][] newData32 = new int[Math.max(data32.length*2, rowIdx+1)][];
						
						// if data32 needs to grow 
						// sync the change on arrays
						synchronized(hostTenant) {
							syncDataRowGrow(hostTenant, newData32, 0);
						}
					}
					
					// Rows are created lazily, sized by TenantDataRepo.rowSize(rowIdx), the same
					// sizes SlotTracker uses.
					if (data32[rowIdx] == null) {
						// if the data row is empty, create a new row for it
						data32[rowIdx] = new int[TenantDataRepo.rowSize(rowIdx)];
					}
					
					if (MT_DEBUG_ENABLED) {
						VM.tenantDebug("TenantData.ensureAllocation.data32( slot=", Integer.toString(idx), " )");
					}
				}
			}
		
		}
		
		if (null != data64Indices && data64Indices.length > 0) {
			synchronized (o64Lock) {
				for (int i = data64Indices.length - 1; i >= 0; i--) {
					int idx = data64Indices[i];
						
					// check whether it need to grow the index data alloc array
					int rowIdx = getRowIndex(idx);
					if (rowIdx >= data64.length) {
						long[][] newData64 = new long[Math.max(data64.length*2, rowIdx+1)][];
						
						// if data64 needs to grow 
						// sync the change on arrays
						synchronized(hostTenant) {
							syncDataRowGrow(hostTenant, newData64, 1);
						}
					}
						
					if (data64[rowIdx] == null) {
						// if the data row is empty, create a new row for it
						data64[rowIdx] = new long[TenantDataRepo.rowSize(rowIdx)];
					}
								
					if (MT_DEBUG_ENABLED) {
						VM.tenantDebug("TenantData.ensureAllocation.data64( slot=", Integer.toString(idx), " )");
					}
				}
			}
		
		}
		
		if (null != dataObjIndices && dataObjIndices.length > 0) {
			synchronized (objLock) {
				for (int i = dataObjIndices.length - 1; i >= 0; i--) {
					int idx = dataObjIndices[i];
						
					// check whether it need to grow the dataObj array
					int rowIdx = getRowIndex(idx);
					if (rowIdx >= dataObj.length) {
						Object[][] newDataObj = new Object[Math.max(dataObj.length*2, rowIdx+1)][];
									
						// if dataObj needs to grow 
						// sync the change on arrays
						synchronized(hostTenant) {
							syncDataRowGrow(hostTenant, newDataObj, 2);
						}
					}
					
					if (dataObj[rowIdx] == null) {
						Object[] newRow = new Object[TenantDataRepo.rowSize(rowIdx)];
						if (MT_DEBUG_ENABLED) {
							Poison p = new Poison();
							for (int x=0; x<newRow.length; x++) {
								newRow[x] = p;
							}
						}
						// if the data row is empty, create a new row for it
						dataObj[rowIdx] = newRow;
					}				
								
					if (MT_DEBUG_ENABLED) {
						VM.tenantDebug("TenantData.ensureAllocation.dataObj( slot=", Integer.toString(idx), " )");
					}
				}
			}
		
		}
		
		if (null != initStatusIndices && initStatusIndices.length > 0) {
			synchronized (initStatusLock) {
				for (int i = initStatusIndices.length - 1; i >= 0; i--) {
					int idx = initStatusIndices[i];
						
					// check whether it need to grow the index data alloc array
					int rowIdx = getRowIndex(idx);
					// Init-status growth goes through all tenants at once, not just hostTenant.
					if (rowIdx >= dataInitStatus.length) {
						syncGrowingOnAllTenants();
					}
						
					if (MT_DEBUG_ENABLED) {
						VM.tenantDebug("TenantData.ensureAllocation.dataInitStatus( slot=", Integer.toString(idx), " )");
					}
				}
			}
		
		}
	}
	
	
	private void traceSlotInit(String s, int idx, int rowIdx, int colIdx) {
		VM.tenantDebug("TenantData.initializeDefaults.", s, "( slot=", Integer.toString(idx), " row=", Integer.toString(rowIdx), " col=", Integer.toString(colIdx), ")");
	}

	
	/**
	 * Initialize the details in the arrays according to the indexes. 
	 * It is only for development/debug.
	 * 
	 * @param data32Indices indices of data32 need to be reset to 0
	 * @param data64Indices indices of data64 need to be reset to 0
	 * @param dataObjIndices indices of dataObj need to be reset to null
	 * @param initStatusIndices indices of dataInitStatus need to be reset to 0
	 */
	public void initializeDefaults(int[] data32Indices, int data64Indices[], 
			int[] dataObjIndices, int[] initStatusIndices) {
		
		// Does nothing unless debug is enabled. When it is enabled, every index array must be
		// non-null (empty is fine) and already allocated.
		boolean debug = TenantGlobals.isDebugEnabled();
		if (!debug) {
			return;
		}

		for (int idx: data32Indices) {
			int rowIdx = getRowIndex(idx);
			int colIdx = getColIndex(idx);
			if (debug) traceSlotInit("data32", idx, rowIdx, colIdx);
			data32[rowIdx][colIdx] = 0;			
		}
	
		for (int idx: data64Indices) {
			int rowIdx = getRowIndex(idx);
			int colIdx = getColIndex(idx);
			if (debug) traceSlotInit("data64", idx, rowIdx, colIdx);
			data64[rowIdx][colIdx] = 0l;			
		}
	
		for (int idx: dataObjIndices) {
			int rowIdx = getRowIndex(idx);
			int colIdx = getColIndex(idx);
			if (debug) traceSlotInit("dataObj", idx, rowIdx, colIdx);
			dataObj[rowIdx][colIdx] = null;			
		}

		for (int idx: initStatusIndices) {
			int rowIdx = getRowIndex(idx);
			int colIdx = getColIndex(idx);
			if (debug) traceSlotInit("dataInitStatus", idx, rowIdx, colIdx);
			dataInitStatus[rowIdx][colIdx] = 0l;			
		}
	
	}

	public void ensureAllocationAndWriteObj(int idx, Object obj) {
		
		// Empty arrays, not null, are passed for the types that are not needed; ensureAllocation
		// skips both.
		ensureAllocation(new int[0], new int[0], new int[] { idx }, new int[0] );
		
		writeObj(getRowIndex(idx), 
				 getColIndex(idx), 
				 obj );
	}
	
	public void writeObj(int index, Object obj) {
		
		writeObj(getRowIndex(index), 
				 getColIndex(index), 
				 obj );
	}
	
	/**
	 * The write is silently dropped when the row is not allocated. A row index past the outer
	 * array still throws ArrayIndexOutOfBoundsException.
	 */
	void safeWriteObj(int index, Object obj) {
		
		int rowIndex = getRowIndex(index);
		if (null != dataObj[rowIndex]) { 
			// check if data array is allocated and ready to be written.
			// if not, just ignore the write operation.
			writeObj(rowIndex, 
					 getColIndex(index), 
					 obj );
		}
	}
	
	
	public void writeObj(int row, int pos, Object obj) {
		dataObj[row][pos] = obj;
	}
	
	public Object readObj(int index) {
		
		return readObj( getRowIndex(index), 
						getColIndex(index) );
	}
	
	/**
	 * An unallocated row yields null, which cannot be told apart from a stored null.
	 */
	public Object safeReadObj(int index) {
		
		int rowIndex = getRowIndex(index);
		int colIndex = getColIndex(index);
		if (null != dataObj[rowIndex]) { // check if data array is allocated and ready to be read.
			return dataObj[rowIndex][colIndex];
		}
		return null;
	}
	
	/**
	 * Unlike safeReadObj, an unallocated row raises TenantRuntimeException.
	 */
	public Object readObj(int row, int pos) {
		Object[] dataObj2 = dataObj[row];
		if (null != dataObj2) {
			return dataObj2[pos];
		} else { // allocation is not ensured before reading
			throw new TenantRuntimeException( "TenantData allocation not ensured!", new NullPointerException());
		}
	}
	
	void safeWriteInitStatus(int index, long val) {
		
		int rowIndex = getRowIndex(index);
		if (null != dataInitStatus[rowIndex]) { // check if data array is allocated and ready to be written. 
			// if not, just ignore the write operation.
			dataInitStatus[rowIndex][getColIndex(index)] = val;
		}
	}

	void safeWrite32(int index, int val) {
		
		int rowIndex = getRowIndex(index);
		if (null != data32[rowIndex]) { // check if data array is allocated and ready to be written. 
			// if not, just ignore the write operation.
			data32[rowIndex][getColIndex(index)] = val;
		}
	}
	
	void safeWrite64(int index, long val) {
		
		int rowIndex = getRowIndex(index);
		if (null != data64[rowIndex]) { // check if data array is allocated and ready to be written. 
			// if not, just ignore the write operation.
			data64[rowIndex][getColIndex(index)] = val;
		}
	}

}
