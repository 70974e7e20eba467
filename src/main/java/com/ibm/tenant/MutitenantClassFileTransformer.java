/*
 * Wraps a ClassFileTransformer so that it runs only for classes whose loader belongs to the tenant
 * that created the wrapper. In every other case it returns null, which means the class bytes are
 * left unchanged. It also keeps a plain counter that callers raise and lower.
 */
package com.ibm.tenant;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

class MutitenantClassFileTransformer implements ClassFileTransformer {
	private ClassFileTransformer wrappedTransformer = null;
	private TenantContext myTenant;

	private int addCount = 0;

	MutitenantClassFileTransformer(ClassFileTransformer wrappedTransformer) {
		this.wrappedTransformer = wrappedTransformer;
		// The owning tenant is captured once, at construction.
		myTenant = TenantContext.getTenantForObject(this);
	}

	@Override
	public byte[] transform(ClassLoader clsLoader, String className, Class<?> classBeingRedefined, ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
		byte[] result = null;
		// A null loader, meaning the bootstrap loader, never reaches the wrapped transformer.
		if ((clsLoader != null) && (TenantContext.getTenantForObject(clsLoader) == myTenant)) {
			result = wrappedTransformer.transform(clsLoader, className, classBeingRedefined, protectionDomain, classfileBuffer);
		}
		return result;
	}

	void incAddCount() {
		addCount++;
	}

	/**
	 * Returns the count after decrementing; for example, after two incAddCount calls this returns
	 * 1.
	 */
	int decCount() {
		addCount--;
		return addCount;
	}
}
