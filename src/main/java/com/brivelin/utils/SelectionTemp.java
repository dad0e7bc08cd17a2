package com.brivelin.utils;

import java.util.ArrayList;

/**
 * The ids (item ids or label ids) the user has selected, shared by the screens and their dialogs.
 * Only touched from the UI thread.
 */
public class SelectionTemp {
	
	private static ArrayList<Long> aSelection = new ArrayList<Long>();
	
	public static ArrayList<Long> getSelection() {
		return aSelection;
	}
	
	/**
	 * Starts a new, empty selection; a list handed out before keeps its ids.
	 */
	public static void reset() {
		aSelection = new ArrayList<Long>();
	}
	
}
