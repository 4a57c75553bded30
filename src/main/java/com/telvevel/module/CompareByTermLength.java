/*
 * Orders string arrays by the length of their first element, longest first. Arrays whose first
 * elements have equal length compare as equal.
 */
package com.telvevel.module;

import java.util.Comparator;

@SuppressWarnings({ "unchecked", "rawtypes" })
class CompareByTermLength implements Comparator {
	
	public int compare(Object obj1, Object obj2){
		
		String[] o1 = (String[])obj1;
		String[] o2 = (String[])obj2;
		
		
		if (o1[0].length() > o2[0].length())
			return -1;
		else if (o1[0].length() < o2[0].length())
			return 1;
		else
			return 0;
	}
}
