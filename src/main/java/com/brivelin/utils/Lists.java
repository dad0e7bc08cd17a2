package com.brivelin.utils;

import java.util.ArrayList;

/**
 * Creates lists whose element type is taken from the assignment.
 */
public class Lists {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
	
}
