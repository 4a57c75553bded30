/*
 * Orders Aho-Corasick matches by keyword length, longest first. Equal lengths compare as 0, so a
 * stable sort keeps their original order.
 */
package com.telvevel.module;

import java.util.Comparator;

import org.ahocorasick.trie.Emit;

@SuppressWarnings({ "unchecked", "rawtypes" })
class CompareByEntityLength implements Comparator {
	
	public int compare(Object obj1, Object obj2){
		
		Emit o1 = (Emit) obj1;
		Emit o2 = (Emit) obj2;
		
		int len1 = o1.getKeyword().length();
		int len2 = o2.getKeyword().length();
		
		if (len1 > len2)
			return -1;
		else if (len1 < len2)
			return 1;
		else
			return 0;
	}
}
