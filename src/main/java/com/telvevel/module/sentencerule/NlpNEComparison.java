/*
 * Two named-entity maps are equal only with the same key set and, under each key, lists equal
 * element by element in order.
 */
package com.telvevel.module.sentencerule;

import java.util.ArrayList;
import java.util.Map;

public class NlpNEComparison {
	public static boolean isEqual(final Map<String,ArrayList<String>> neMap1, final Map<String,ArrayList<String>> neMap2 ){
		if(neMap1.size() != neMap2.size() || !neMap1.keySet().equals(neMap2.keySet())){
			return false;
		}
		for(Map.Entry<String, ArrayList<String>> entry: neMap1.entrySet()){
			ArrayList<String> entryStringNE = neMap2.get(entry.getKey());
			if(!entryStringNE.equals(entry.getValue())){
				return false;
			}
		}
		return true;
	}
}
