/*
 * Carries eleven counters about class loaders, classes split into private and shared RAM and ROM
 * bytes, JIT methods, code and data, and VM data. Values enter only through the constructor, and
 * the getters return them as stored. The ConstructorProperties annotation names each parameter so
 * tools that rebuild objects from property names, such as MXBean mapping, can call the
 * constructor. toString prints every field as a name and value line inside braces.
 */
package com.ibm.tenant;

import java.beans.ConstructorProperties;

public final class ClassMemoryUsage {
  /**
   * The fields are not final and are package-visible, so code in this package can change them
   * after construction.
   */
  long classLoaderCount;
  long classCount;
  long sharedClassCount;
  long privateRamClassBytes;
  long sharedRamClassBytes;
  long privateRomClassBytes;
  long sharedRomClassBytes;
  long jitMethodCount;
  long jitCodeBytes;
  long jitDataBytes;
  long vmDataBytes;

  /**
   * The names must stay in the same order as the parameters, since tools pair the n-th name with
   * the n-th parameter; reordering either side swaps values silently.
   */
  @ConstructorProperties(value={"classLoaderCount","classCount","sharedClassCount","privateRamClassBytes","sharedRamClassBytes","privateRomClassBytes","sharedRomClassBytes","jitMethodCount","jitCodeBytes","jitDataBytes","vmDataBytes"})
  public ClassMemoryUsage(long classLoaderCount, long classCount, long sharedClassCount,
                          long privateRamClassBytes, long sharedRamClassBytes, long privateRomClassBytes, long sharedRomClassBytes,
                          long jitMethodCount, long jitCodeBytes, long jitDataBytes, long vmDataBytes){
    this.classLoaderCount = classLoaderCount;
    this.classCount = classCount;
    this.sharedClassCount = sharedClassCount;
    this.privateRamClassBytes = privateRamClassBytes;
    this.sharedRamClassBytes = sharedRamClassBytes;
    this.privateRomClassBytes = privateRomClassBytes;
    this.sharedRomClassBytes = sharedRomClassBytes;
    this.jitMethodCount = jitMethodCount;
    this.jitCodeBytes = jitCodeBytes;
    this.jitDataBytes = jitDataBytes;
    this.vmDataBytes = vmDataBytes;
  }

  public long getClassLoaderCount(){
    return classLoaderCount;
  }

  public long getClassCount(){
    return classCount;
  }

  public long getSharedClassCount(){
    return sharedClassCount;
  }

  public long getPrivateRamClassBytes(){
    return privateRamClassBytes;
  }

  public long getSharedRamClassBytes(){
    return sharedRamClassBytes;
  }

  public long getPrivateRomClassBytes(){
    return privateRomClassBytes;
  }

  public long getSharedRomClassBytes(){
    return sharedRomClassBytes;
  }

  public long getJitMethodCount(){
    return jitMethodCount;
  }

  public long getJitCodeBytes(){
    return jitCodeBytes;
  }

  public long getJitDataBytes(){
    return jitDataBytes;
  }

  public long getVmDataBytes(){
    return vmDataBytes;
  }

  /**
   * Example output: a line with the class name and "{", then one line per field with a leading
   * space such as " classCount = 42", then a closing "}" with no trailing newline.
   */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getName());
    sb.append("{\n");
    sb.append(" classLoaderCount = ");
    sb.append(classLoaderCount);
    sb.append("\n");
    sb.append(" classCount = ");
    sb.append(classCount);
    sb.append("\n");
    sb.append(" sharedClassCount = ");
    sb.append(sharedClassCount);
    sb.append("\n");
    sb.append(" privateRamClassBytes = ");
    sb.append(privateRamClassBytes);
    sb.append("\n");
    sb.append(" sharedRamClassBytes = ");
    sb.append(sharedRamClassBytes);
    sb.append("\n");
    sb.append(" privateRomClassBytes = ");
    sb.append(privateRomClassBytes);
    sb.append("\n");
    sb.append(" sharedRomClassBytes = ");
    sb.append(sharedRomClassBytes);
    sb.append("\n");
    sb.append(" jitMethodCount = ");
    sb.append(jitMethodCount);
    sb.append("\n");
    sb.append(" jitCodeBytes = ");
    sb.append(jitCodeBytes);
    sb.append("\n");
    sb.append(" jitDataBytes = ");
    sb.append(jitDataBytes);
    sb.append("\n");
    sb.append(" vmDataBytes = ");
    sb.append(vmDataBytes);
    sb.append("\n");
    sb.append("}");
    return sb.toString();
  }
}
