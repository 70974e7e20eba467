/*
 * Wraps another ThreadFactory so each thread is made inside
 * TenantContext.ROOT_TENANT.primitiveRun. The inner Runnable stores the new thread in a
 * ReturnValue, which is read after primitiveRun returns, and a TenantException is rethrown wrapped
 * in a RuntimeException.
 */
package com.ibm.tenant;

import java.util.concurrent.ThreadFactory;

class RootTenantThreadFactoryDecorator implements ThreadFactory {
	final ThreadFactory factory;

	RootTenantThreadFactoryDecorator(ThreadFactory factory) {
		this.factory = factory;
	}

	// Creates the thread with the wrapped factory while running as the root tenant.
	@Override
	public Thread newThread(final Runnable runnable) {
		try {
			final ReturnValue<Thread> returnValue = new ReturnValue<Thread>();
			TenantContext.ROOT_TENANT.primitiveRun(new Runnable() {
				@Override
				public void run() {
					returnValue.setResult(factory.newThread(runnable));
				}
			});
			return returnValue.getResult();
		} catch (TenantException e) {
			throw new RuntimeException(e);
		}
	}
}
