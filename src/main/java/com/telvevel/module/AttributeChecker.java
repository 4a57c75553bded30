/*
 * Decides whether a scenario's entry conditions hold for one user and returns the variables
 * produced by the first condition group that passes. attributeConditionsCheck treats the outer
 * list as alternatives and each inner list as conditions that must all pass. Each condition is
 * checked against profile values, conversation values, the dialog controller's scenario name, or a
 * function service call. The user profile is loaded lazily and cached in a field shared with
 * getAttributeValue, and the conditions of the passing group are kept for
 * getMatchedAttributeConditionMap.
 */
package com.telvevel.module;

import com.telvevel.data.AttributeCondition;
import com.telvevel.data.AttributeResult;
import com.telvevel.function.service.FunctionService;
import com.telvevel.service.MemoryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttributeChecker {

	private MemoryService memoryQuery = null;
	
	private FunctionService functionService = null;
	
	/**
	 * Compared case-insensitively with DIALOGCONTROLLER condition values. When it is null, every
	 * such condition fails.
	 */
	private String dcTriggeredScenario = null;
	
	private String userId = null;
	
	private HashMap<String, Object> userProfile = null;
	
	/**
	 * Conditions of the group that passed in the last attributeConditionsCheck, keyed by attribute
	 * type. It is null when no group passed or no groups were given.
	 */
	private HashMap<String, AttributeCondition> matchedAttributeConditionMap = null;
	
	public AttributeChecker(MemoryService memoryQuery, FunctionService functionService, String dcTriggeredScenario, String userId){
		
		this.memoryQuery = memoryQuery;
		
		this.functionService = functionService ;
		
		this.dcTriggeredScenario = dcTriggeredScenario;
		
		this.userId = userId;
	}
	
	public void getUpdatedUserProfile(){
		
		this.userProfile = memoryQuery.getUserProfileResult(userId);
	}
	
	public Map<String, Object> attributeConditionsCheck(ArrayList<ArrayList<AttributeCondition> > enterAttributes, HashMap<String, List<AttributeResult>> conversationVariables, boolean enableScenarioFunction){
    	
    	Map<String, Object> functionVariables = new HashMap<String, Object>();
    	HashMap<String, AttributeCondition> matchedAttributeConditionMap = new HashMap<String, AttributeCondition>();
    	
    	if (enterAttributes != null && !enterAttributes.isEmpty()){
    	    
    		if (userProfile == null){
    		    
    			userProfile = memoryQuery.getUserProfileResult(userId);
    		}
    		
    		// Replaced by an empty map so the lookups below and the function service get a map
    		// rather than null.
    		if (conversationVariables == null){
    			
    			conversationVariables = new HashMap<String, List<AttributeResult>>();
    		}
    		
        	for(ArrayList<AttributeCondition> enterAttribute:enterAttributes){
        		
        		// Reset for each group so that variables and matches from a failed group do not
        		// carry into the next one.
        		functionVariables = new HashMap<String, Object>();
        		matchedAttributeConditionMap = new HashMap<String, AttributeCondition>();

        		for (AttributeCondition attributeCondition:enterAttribute){
        			
        			AttributeCondition.AttributeProperty attributeProperty = attributeCondition.getProperty();
        			
        			String attributeType = attributeCondition.getType();
        			
        			if (attributeProperty == AttributeCondition.AttributeProperty.USERPROFILE){

        				Object userProfileValue = null;
        				
        				// A value stored directly in the profile wins. The relation lookup is used
        				// only when the profile lacks the key, and a missing relation leaves the
        				// value null for compareCondition to judge.
        				if (userProfile != null && userProfile.containsKey(attributeType)) {
        				    userProfileValue = userProfile.get(attributeType);
        				} 
        				else {

        					String[] relationEntity = memoryQuery.getRelationEntity(attributeType);
        					
        					if (relationEntity != null) {
        						userProfileValue = memoryQuery.getUserRelationResult(userId, relationEntity[0], relationEntity[1]);
        					}
        				}
        				
        				if (!attributeCondition.compareCondition(userProfileValue)){
        					
        					// condition is not satisfied
        					functionVariables = null;
        					
        					break;
        				}
        				
        			}
        			else if (attributeProperty == AttributeCondition.AttributeProperty.CONVERSATIONAL){

        				// Stays null when the variable was never captured, so compareCondition
        				// sees null rather than an empty list. Otherwise it holds every captured
        				// value in order.
        				ArrayList<Object> conversationalValue = null;
        				
        				if (conversationVariables != null && conversationVariables.containsKey(attributeType)) {
        					
        					conversationalValue = new ArrayList<Object>();
        					
        					List<AttributeResult> attributResults = conversationVariables.get(attributeType);
        					
        					for (AttributeResult attributResult: attributResults){
        						conversationalValue.add(attributResult.getValue());
        					}
        					
        				} 
        				if (!attributeCondition.compareCondition(conversationalValue)){
        					
        					// condition is not satisfied
        					functionVariables = null;
        					
        					break;
        				}
        				
        			}
        			else if (attributeProperty == AttributeCondition.AttributeProperty.DIALOGCONTROLLER){

        				// The condition value is cast to String and matched, ignoring case,
        				// against the scenario given at construction.
        				if (!(((String)attributeCondition.getValue()).equalsIgnoreCase(dcTriggeredScenario))){
        					
        					functionVariables = null;
        					
        					break;
        				}
        				
        			}
        			else {
        					if (!enableScenarioFunction){
        					functionVariables = null;
        					
        					break;
        					}
        				
        					// A null result fails the group. The last call's result is what gets
        					// returned.
        					functionVariables = functionService.getFunctionService(attributeType, userProfile, conversationVariables, userId);
        					if (functionVariables == null){
        					break;
        					}
        			}
        			
        			// A second condition of the same type in one group replaces the first one in
        			// this map.
        			matchedAttributeConditionMap.put(attributeType, attributeCondition);
        		}
        	
        		// Non-null only when the inner loop finished without a break. A group made only of
        		// profile, conversational and dialog conditions passes with an empty map, for
        		// example {}.
        		if (functionVariables != null){
        			setMatchedAttributeConditionsMap(matchedAttributeConditionMap);
        			return functionVariables;
        		}
        	}
        	// No group passed, so null is returned and the matched map is cleared.
        	setMatchedAttributeConditionsMap(null);
        	return null;
    	}
        // With a null or empty condition list the checks are skipped, and the empty map created at
        // the start is returned rather than the null of a failed check.
        setMatchedAttributeConditionsMap(null);
    	return functionVariables;
    }
	
	
	public HashMap<String, AttributeCondition> getMatchedAttributeConditionMap(){
	    
	    return this.matchedAttributeConditionMap;
	}
	
	public void setMatchedAttributeConditionsMap(HashMap<String, AttributeCondition> matchedAttributeConditionMap){
	    
	    this.matchedAttributeConditionMap = matchedAttributeConditionMap;
	}
	
    /**
     * Consumes conversation values one at a time, then falls back to the profile. With
     * city_name=[A, B], calls return A, then B, then the profile's city_name or null. The list is
     * copied before its head is removed, so the caller's map gets a new, shorter list. Values are
     * cast to String.
     */
    public String getAttributeValue(String attributeType, HashMap<String, List<AttributeResult>> conversationalVariables){
        
        if (conversationalVariables != null && !conversationalVariables.isEmpty())
        {
            List<AttributeResult> attributeResults = conversationalVariables.get(attributeType);
            
            if (attributeResults != null && !attributeResults.isEmpty())
            {
                attributeResults = new ArrayList<AttributeResult>(attributeResults);
                AttributeResult attributeResult = attributeResults.remove(0);
                conversationalVariables.put(attributeType, attributeResults);
                
                return (String)attributeResult.getValue();
            }
        }
        
        if (this.userProfile == null)
        {
            this.userProfile = this.memoryQuery.getUserProfileResult(userId);
        }
        
        if (userProfile != null && userProfile.containsKey(attributeType))
        {
            return (String)userProfile.get(attributeType);
        }
        else
        {
            return null;
        }
    }
	
}
