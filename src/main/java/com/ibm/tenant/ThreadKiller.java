/*
 * Stops a thread by handing CodeInjector.signalAsyncEvent a task that throws
 * TenantDestroyException when it runs on that thread.
 */
package com.ibm.tenant;

class ThreadKiller {
	
	public static class ThreadKilledException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
        
        static class KillTask implements Runnable {
            /**
             * The flag is per thread and belongs to this task, so the exception is thrown at most
             * once on any thread that runs it.
             */
            private ThreadLocal<Boolean> isKilling =
                 new ThreadLocal<Boolean>() {
                     protected Boolean initialValue() {
                          return Boolean.FALSE;
                    }           
               };
            
            private Thread t;
            
            KillTask(Thread t) {
                this.t = t;
            }
            
            /**
             * A repeated run on the same thread returns quietly instead of throwing again.
             */
            public void run() {
                if (!isKilling.get()) {
                    isKilling.set(true);
                    throw new TenantDestroyException("Killed by tenant shutdown");
                }
            }
        }
    
        public static void kill(Thread t) {
            kill(t, new KillTask(t));
        }
	
        private static void kill(Thread t, KillTask k) {
            CodeInjector.signalAsyncEvent(t, k);
        }
}
