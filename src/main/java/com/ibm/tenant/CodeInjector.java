/*
 * Native hooks to post, fetch and clear a Runnable attached to a given thread.
 */
package com.ibm.tenant;

class CodeInjector {
  static native boolean signalAsyncEvent(Thread t, Runnable r);
  static native Runnable getAsyncEvent(Thread t);
  static native void clearAsyncEvent(Thread t);
}
