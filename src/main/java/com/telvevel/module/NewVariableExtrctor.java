/*
 * Finds known entity keywords in user input and turns them into typed variables, and pulls
 * @-prefixed variable names out of template strings. The keyword-to-attribute map comes from
 * ScenarioDbAccess and is compiled into an Aho-Corasick trie. updateEntities rebuilds both, so it
 * must run again before database changes are seen. extractInputVariable consumes matches longest
 * first and returns the input with the consumed keywords removed.
 */
package com.telvevel.module;

import com.telvevel.data.AttributeResult;
import com.telvevel.data.VariableResult;
import com.telvevel.db.ScenarioDbAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ahocorasick.trie.Emit;
import org.ahocorasick.trie.Trie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewVariableExtrctor {

	private final static Logger LOGGER = LoggerFactory.getLogger(VariableExtractor.class);
	
	private final String matchFile = "/entityMap.txt";
	/**
	 * Maps each keyword to the attribute results it stands for, so one keyword can yield values
	 * for several variable types.
	 */
	private Map<String, ArrayList<AttributeResult> > entityMap = null;
	private Set<String> entries = null;
	private ScenarioDbAccess db = null;
	private Trie trie = null;
	
	public NewVariableExtrctor(ScenarioDbAccess db) {
	    
	    this.db = db;
	    
		updateEntities();
	}
	
	public void updateEntities() {

		entityMap = db.getAllEntities();
		
		entries = new HashSet<>(entityMap.keySet());
		LOGGER.info("Entity Map: " + entries.size());
		
		trie = Trie.builder().addKeywords(entries).build();	
	}

	public VariableResult extractInputVariable(String userInput) {
		
		VariableResult variableResult = new VariableResult();

		// Returns every match, overlapping ones included. Each keyword is a key of entityMap,
		// which the lookup below relies on.
		Collection<Emit> emits = trie.parseText(userInput);
		
		if (emits != null && !emits.isEmpty()){
			
    		List<Emit> orderedEmits = (List<Emit>)emits;
    	 
    		// Sorting longest first means a long keyword is removed from the input before any
    		// shorter keyword inside it is considered.
    		Collections.sort(orderedEmits, new CompareByEntityLength());
    	 
    		HashMap<String, ArrayList<AttributeResult> > variables = new HashMap<String, ArrayList<AttributeResult> >();
    		
    		Set<String> extractedTermSet = new HashSet<String>();
    		
    		for (Emit emit:orderedEmits){
    			
    			boolean needAdd = true;
    			
    			String entry = emit.getKeyword();
    			
    			for (AttributeResult attributeResult: entityMap.get(entry)){
    				
    				String variableName = attributeResult.getType();
    				
    				needAdd = true;
    				
    				ArrayList<AttributeResult> valueList = variables.get(variableName);
    				
    				if (valueList != null){
    					
    					// A type that already has values skips this result when the keyword is no
    					// longer in the remaining input and was not removed earlier, as happens
    					// with a short keyword lying inside a longer one already consumed. A type
    					// seen for the first time always takes the result.
    					if (userInput.indexOf(entry) == -1 && !extractedTermSet.contains(entry)){
    						needAdd = false;
    					}
    				}
    				else{
    					valueList = new ArrayList<AttributeResult>();
    				}
    				
    				if (needAdd){
    					
    					valueList.add(attributeResult);
    					variables.put(variableName, valueList);
    				}
    			}

    			// Uses needAdd as left by the keyword's last attribute result. Pattern.quote makes
    			// the keyword match literally, and only its first occurrence is removed.
    			if (needAdd){
    				
    				userInput = userInput.replaceFirst(Pattern.quote(entry), "");       
    		        
    				extractedTermSet.add(entry);
    			}
    		}
    		
    		variableResult.variables = variables;
    		variableResult.variableNames = new ArrayList<String>(variables.keySet());
		}
		
		if (variableResult.variables != null){
			
			LOGGER.info("Extracted Variables: " + variableResult.variables.toString());
		}
		else{
			LOGGER.info("Extracted Variables: null");
		}

		variableResult.remainString = userInput;
		
		return variableResult;
	}
	
	public VariableResult extractVariableNames(String enterString){
		
		VariableResult variableResult = new VariableResult();
		ArrayList<String> variableNames = new ArrayList<String>();
		
		// Matches one or more ASCII or full-width at signs followed by letters, digits or
		// underscores, and the group holds the name.
		String reg = "[@＠]+([a-zA-Z_0-9]+)";
		Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(enterString);
        
        while (matcher.find()){
			String variableName = matcher.group(1);
			
			variableNames.add(variableName);
			
			// Removes the matched text and rescans from the start, so "go @city on @date" yields
			// [city, date] and the remainder "go  on ".
			enterString = enterString.replaceFirst(matcher.group(), ""); 			
			matcher = pattern.matcher(enterString);
        }
        
        variableResult.remainString = enterString;
        
        if (!variableNames.isEmpty()){
        	
        	variableResult.variableNames = variableNames;
        }
			
		return variableResult;
	}
}
