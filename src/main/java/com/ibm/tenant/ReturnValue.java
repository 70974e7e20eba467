/*
 * Holds one result set inside a callback for the caller to read later; null until set.
 */
package com.ibm.tenant;

public class ReturnValue<T> {
	private UncheckedReference<T> val;	
	public T getResult() {
		if(null != val) {
			return val.get();
		}
		return null;
	}
	public void setResult(T tenantOwnedObject) {
		this.val = new UncheckedReference<T>(tenantOwnedObject);	
	}
}
