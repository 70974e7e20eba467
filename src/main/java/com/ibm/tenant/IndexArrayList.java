/*
 * Keeps a growable list of ints used as a stack: put appends a whole array at the end, and take
 * removes up to a requested count from the end, returning them in stored order.
 */
package com.ibm.tenant;

import com.ibm.oti.util.Msg;

import java.util.Arrays;

class IndexArrayList {
	private static final int MINIMUM_INCREASE = 12;

	private static final int INCREASE_FACTOR = 2;

	private final static int[] NO_VALUE = new int[0];

	private transient int size;

	private transient int[] array;

	public IndexArrayList() {
		this(10);
	}

	public IndexArrayList(int capacity) {
		if (capacity < 0)
			throw new IllegalArgumentException();

		this.size = 0;
		array = new int[capacity];
	}

	/**
	 * Grows only when the values do not fit; the return value is always true.
	 */
	public boolean put(int[] values) {
		final int length = values.length;
		if (size + length > array.length) {
			growAtEnd(values.length);
		}

		System.arraycopy(values, 0, array, size, length);
		size += length;
		return true;
	}

	/**
	 * Adds the largest of size/2, required and 12 to size. For example, with size 20 and required
	 * 3, 10 is raised to 12, giving a new length of 32.
	 */
	private void growAtEnd(int required) {
		int increment = size / 2;
		if (required > increment) {
			increment = required;
		}
		if (increment < MINIMUM_INCREASE) {
			increment = MINIMUM_INCREASE;
		}

		int[] newArray = new int[size + increment];
		if (size != 0) {
			System.arraycopy(array, 0, newArray, 0, size);
		}
		array = newArray;
	}

	/**
	 * For example, with size 5, take(3) returns the elements at indexes 2 to 4 and leaves size 2,
	 * while take(8) clamps to start 0 and returns all five. An empty list returns a shared
	 * zero-length array.
	 */
	public int[] take(int number) {

		if (number <= 0) {
			throw new IllegalArgumentException(Msg.getString("T0F"));
		}

		if (this.size == 0) {
			return NO_VALUE;
		}

		int start = this.size - number;
		start = start > 0 ? start : 0;
		int length = this.size - start;
		int[] ret = new int[length];
		System.arraycopy(array, start, ret, 0, length);
		this.size -= length;
		return ret;
	}

	public void clear() {
		if (size != 0) {
			Arrays.fill(array, 0, size, 0);
			size = 0;
		}
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int size() {
		return size;
	}

	/**
	 * Shrinks capacity to exactly size, so the next put must grow again.
	 */
	public void trimToSize() {
		int[] newArray = new int[size];
		System.arraycopy(array, 0, newArray, 0, size);
		array = newArray;
	}
}
