/*
 * Holds a plain strong reference that get returns unchanged.
 */
package com.ibm.tenant;

class UncheckedReference<T>{

	private T referent;

	public UncheckedReference(T referent) {
		this.referent = referent;	
	}

	public T get() {
		return referent;
	}
}
