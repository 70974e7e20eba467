/*
 * Prints the runtime version information to standard output.
 */
package com.ibm.tenant;

import sun.misc.Version;

class JavaAdmin {

  public static void main(String[] args) {
    Version.print(System.out);
  }
}
