/*
 * Carries used and free slot counts for object, 32-bit, 64-bit and init-status slots, plus the
 * init-status grow size, as the single value returned by getVMSlotUsage. The
 * @ConstructorProperties names match the getters so the JMX MXBean framework can rebuild an
 * instance from its open-data form. toString prints each field on its own line in constructor
 * order.
 */
package com.ibm.tenant;

import java.beans.ConstructorProperties;

public final class VMSlotUsage {
	int objectSlotsUsed;
	int objectSlotsFree;
	int scalar32SlotsUsed;
	int scalar32SlotsFree;
	int scalar64SlotsUsed;
	int scalar64SlotsFree;	
	int initStatusSlotsUsed;
	int initStatusSlotsFree;
	int initStatusGrowSize;
	
	/**
	 * Arguments come in used-then-free pairs for each slot kind, with the grow size last; the
	 * names listed must keep that parameter order.
	 */
	@ConstructorProperties(
		{"objectSlotsUsed", "objectSlotsFree", 
                 "scalar32SlotsUsed", "scalar32SlotsFree",
                 "scalar64SlotsUsed", "scalar64SlotsFree",
                 "initStatusSlotsUsed", "initStatusSlotsFree",
				 "initStatusGrowSize"})
    public VMSlotUsage(
    	int objectSlotsUsed, int objectSlotsFree,
    	int scalar32SlotsUsed, int scalar32SlotsFree,
    	int scalar64SlotsUsed, int scalar64SlotsFree,
		int initStatusSlotsUsed, int initStatusSlotsFree, int initStatusGrowSize) {
    	
    	this.objectSlotsUsed = objectSlotsUsed;
    	this.objectSlotsFree = objectSlotsFree;
    	this.scalar32SlotsUsed = scalar32SlotsUsed;
    	this.scalar32SlotsFree = scalar32SlotsFree;
    	this.scalar64SlotsUsed = scalar64SlotsUsed;
    	this.scalar64SlotsFree = scalar64SlotsFree;    	
		this.initStatusSlotsUsed = initStatusSlotsUsed;
		this.initStatusSlotsFree = initStatusSlotsFree;
		this.initStatusGrowSize = initStatusGrowSize;
    	
    }

	/**
	 * Has no used/free pair; TenantManagerMXBeanImpl fills it with the fixed init-status row size.
	 */
	public int getInitStatusGrowSize() {
		return initStatusGrowSize;
	}

	public int getInitStatusSlotsFree() {
		return initStatusSlotsFree;
	}

	public int getInitStatusSlotsUsed() {
		return initStatusSlotsUsed;
	}

	public int getObjectSlotsFree() {
		return objectSlotsFree;
	}

	public int getObjectSlotsUsed() {
		return objectSlotsUsed;
	}

	public int getScalar32SlotsFree() {
		return scalar32SlotsFree;
	}

	public int getScalar32SlotsUsed() {
		return scalar32SlotsUsed;
	}

	public int getScalar64SlotsFree() {
		return scalar64SlotsFree;
	}

	public int getScalar64SlotsUsed() {
		return scalar64SlotsUsed;
	}

	/**
	 * Output starts with the fully qualified class name, then one " name = value" line per field,
	 * and ends with "}" and no trailing newline.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getName());
		sb.append("{\n");
		
		sb.append(" objectSlotsUsed = ");
		sb.append(objectSlotsUsed);
		sb.append("\n");

		sb.append(" objectSlotsFree = ");
		sb.append(objectSlotsFree);
		sb.append("\n");
		
		sb.append(" scalar32SlotsUsed = ");
		sb.append(scalar32SlotsUsed);
		sb.append("\n");

		sb.append(" scalar32SlotsFree = ");
		sb.append(scalar32SlotsFree);
		sb.append("\n");

		
		sb.append(" scalar64SlotsUsed = ");
		sb.append(scalar64SlotsUsed);
		sb.append("\n");

		sb.append(" scalar64SlotsFree = ");
		sb.append(scalar64SlotsFree);
		sb.append("\n");
		
		sb.append(" initStatusSlotsUsed = ");
		sb.append(initStatusSlotsUsed);
		sb.append("\n");
		
		sb.append(" initStatusSlotsFree = ");
		sb.append(initStatusSlotsFree);
		sb.append("\n");

		sb.append(" initStatusGrowSize = ");
		sb.append(initStatusGrowSize);
		sb.append("\n");
		
		sb.append("}");
		return sb.toString();
	}
    
}
