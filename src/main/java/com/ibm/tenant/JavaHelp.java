/*
 * Prints the usage text for the message keys T10 through T1F, one line each, in key order.
 */
package com.ibm.tenant;

import com.ibm.oti.util.Msg;

class JavaHelp {

	public static void main(String[] args) {
		System.out.println(Msg.getString("T10"));
		// The fixed runs of 5, 10 or 21 leading spaces indent each line by its nesting level.
		System.out.println("          " + Msg.getString("T11"));
		System.out.println("     " + Msg.getString("T12"));
		System.out.println("          " + Msg.getString("T13"));
		System.out.println(Msg.getString("T14"));
		System.out.println("     " + Msg.getString("T15"));
		System.out.println("     " + Msg.getString("T16"));
		System.out.println("                     " + Msg.getString("T17"));
		System.out.println("                     " + Msg.getString("T18"));
		System.out.println("     " + Msg.getString("T19"));
		System.out.println("                     " + Msg.getString("T1A"));
		System.out.println("     " + Msg.getString("T1B"));
		System.out.println("     " + Msg.getString("T1C"));
		System.out.println("     " + Msg.getString("T1D"));
		System.out.println("     " + Msg.getString("T1E"));
		System.out.println("                     " + Msg.getString("T1F"));
	}
}
