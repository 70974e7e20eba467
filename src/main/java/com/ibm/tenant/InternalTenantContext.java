/*
 * Base for tenant contexts that wraps native hooks for reading and switching the current tenant.
 * It turns the native return code of a switch into either an exception or a value returned to the
 * caller.
 */
package com.ibm.tenant;

import com.ibm.oti.util.Msg;
import com.ibm.oti.vm.VM;

// This class is listed as abstract because it cannot be instantiated.
abstract class InternalTenantContext {
	static void setTenantInitialized() {
		TenantDataRepo.setInitialized();
	}

	static native boolean setInitialized(boolean init);

	public abstract String getID();

	static native TenantContext getCurrentImpl();

	static native int setCurrentImpl(TenantContext tenant, ClassLoader newClsLoader);

	/**
	 * Both start at zero; getAllocationContextRef returns the first.
	 */
	long allocationContextRef = 0;
	long tenantNativeDataRef = 0;

	/**
	 * Return codes of setCurrentImpl: 0 means success, 1 means reattach, and the negative values
	 * are failure cases passed back to callers.
	 */
	static final int TENANTCONTEXT_SET_SUCCESSFULLY = 0;
	static final int TENANTCONTEXT_REATTACH = 1;
	final static int TENANTCONTEXT_SET_CROSS_TENANT = -1;
	final static int TENANTCONTEXT_CLEAN_CROSS_TENANT = -2;
	final static int TENANTCONTEXT_UNMANAGED = -3;

	/**
	 * Synchronized on this context. The previous context is read only for the debug dump of a
	 * nonzero code. REATTACH to ROOT_TENANT throws, and every other code is returned unchanged.
	 */
	synchronized int setCurrent(TenantContext this_, ClassLoader classLoader) throws TenantException {
		TenantContext oldContext = getCurrentImpl();

		int rs = setCurrentImpl(this_, classLoader);

		if ((0 != rs) && TenantGlobals.isDebugEnabled()) {
			VM.dumpString("TenantContext.setCurrent(this=" + getID() + ", current=" + ((oldContext == null) ? "null" : oldContext.getID()) + ", new=" + this_.getID() + ") failed, rc=" + rs + "\n");
		}

		switch (rs) {
		case TENANTCONTEXT_REATTACH:
			if (TenantContext.ROOT_TENANT == this_) {
				throw new TenantException(Msg.getString("T03", this_));
			}
			break;
		}

		return rs;
	}

	/**
	 * Same as the two-argument form with a null class loader.
	 */
	int setCurrent(TenantContext this_) throws TenantException {
		return setCurrent(this_, null);
	}

	/**
	 * Set the host tenant of the specified tenant data.
	 *
	 * @param hostTenant The host tenant
	 * @param tenantData The specified tenant data.
	 */
	static void setHostTenant(TenantContext hostTenant, TenantData tenantData) {
		tenantData.setHostTenant(hostTenant);
	}

	static native boolean triggerSystemInitialization(TenantContext context);

	long getAllocationContextRef() {
		return allocationContextRef;
	}
}
