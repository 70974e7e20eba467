/*
 * Defines tenant lifecycle states as single-bit flags, along with their display names.
 */
package com.ibm.tenant;

public class TenantState {
	public final static int NONE       = 0x00;
	public final static int STARTING   = 0x01;
	public final static int RUNNING    = 0x02;
	public final static int STOPPING   = 0x04;
	public final static int DESTROYED  = 0x08;
	public final static int FROZEN     = 0x10;
	public final static int KILLED     = 0x20;
	
	/**
	 * Matches exact values only, so a combined value such as RUNNING | FROZEN (0x12) returns
	 * "UNKNOWN".
	 */
	public static String toString(int state) {
		switch (state) {
			case RUNNING : return "RUNNING";
			case STARTING : return "STARTING";
			case STOPPING : return "STOPPING";
			case DESTROYED : return "DESTROYED";
			case NONE : return "NONE";
			case FROZEN : return "FROZEN";
			case KILLED : return "KILLED";
			default : return "UNKNOWN";
		}
	}
}
