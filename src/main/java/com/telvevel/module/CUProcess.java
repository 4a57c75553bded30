/*
 * Classifies a CU result as CONTINUE, EXIT or NONE, and reads the scenario named in its dialog
 * context. The constructor loads a table that maps each response type to speech-act labels.
 * getResponseType first looks for a top-scoring speech act in that table, and only when none
 * matches does it fall back to comparing the result's two texts.
 */
package com.telvevel.module;

import com.telvevel.format.CU.CU;
import com.telvevel.format.CU.Info;
import com.telvevel.format.CU.Module;
import com.telvevel.format.CU.ResItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CUProcess {
	private final static Logger LOGGER = LoggerFactory.getLogger(CUProcess.class);
	
	public enum ResponseType {
		CONTINUE,EXIT,NONE
	}
	
	/**
	 * Holds the chosen type and the text that triggered it. It starts as NONE with no condition.
	 */
	public class ResponseInfo
	{
		ResponseType responseType;
		String matchCondition;
		public ResponseInfo() {
			responseType = ResponseType.NONE;
			matchCondition = null;
		}
	}
	
	private HashMap<ResponseType, List<String>> speechActRefTable = null;
	
	public CUProcess() {
		speechActRefTable = new HashMap<ResponseType, List<String>>(); 
		try {
			// Each line reads TYPE=label,label,... and lines without "=" are skipped. Only the
			// text after the first "=" and before any second one is used. A later line for the
			// same type replaces the earlier list, and a type other than EXIT or CONTINUE is
			// stored under a null key.
			BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/speechAct_ref.txt")));
			String line = null;
			while ((line = br.readLine()) != null){
				String[] lineSpl = line.split("=");
				if (lineSpl.length < 2) continue;
				String type = lineSpl[0];
				lineSpl = lineSpl[1].split(",");
				ResponseType speechActType = null;
				if (type.equals("EXIT")){
					speechActType = ResponseType.EXIT;
				}else if (type.equals("CONTINUE")){
					speechActType = ResponseType.CONTINUE;
				}
				speechActRefTable.put(speechActType, Arrays.asList(lineSpl));
			}
			br.close();
		}catch (IOException e) {
			System.out.println("Fail to load speech act reference file.");
		}
	}

	public ResponseInfo getResponseType(CU cuResult) {
		ResponseInfo responseInfo = getResponseTypeSpeechAct(cuResult);
		if (responseInfo.responseType == ResponseType.NONE) {
			responseInfo = getResponseTypeRewrite(cuResult);
		}
		return responseInfo;
	}

    public ResponseInfo getResponseTypeSpeechAct(CU cuResult)
    {
        ResponseInfo responseInfo = new ResponseInfo();
        // Starting at 0 means a negative score is never selected, while a score of exactly 0 ties
        // with the start. For scores a=0.8, b=0.8 and c=0.5 the top list is [a, b].
        double maxScore = 0;
        
        List<String> currentSpeechActs = new ArrayList<String>();
        
        List<ResItem> speechActResult = null;
        if (cuResult.getSpeechAct() == null || (speechActResult = cuResult.getSpeechAct().getRes()) == null){
            return responseInfo;
        }
        //find max score speech act
        for (ResItem res:speechActResult){
            if (res.getScore() > maxScore){
                currentSpeechActs.clear();
                currentSpeechActs.add(res.getItem());
                maxScore = res.getScore();                          
            }else if (res.getScore() == maxScore){
                currentSpeechActs.add(res.getItem());
            }
        }
        // The first table entry containing any top act decides the type, and matchCondition lists
        // all top acts, e.g. "a,b". When an act appears under both types, the HashMap's iteration
        // order picks the winner.
        for (Map.Entry<ResponseType, List<String>> entry: speechActRefTable.entrySet()){
            for (String act: entry.getValue()){
                if (currentSpeechActs.contains(act)) {
                    responseInfo.responseType = entry.getKey();
                    responseInfo.matchCondition = String.join(",", currentSpeechActs);
                    return responseInfo;
                }
            }
        }
        return responseInfo;
    }

    public ResponseInfo getResponseTypeRewrite(CU cuResult) {
    	ResponseInfo responseInfo = new ResponseInfo();
    	// Differing text0 and text1 yield CONTINUE, while identical texts leave NONE.
    	if (!cuResult.getText0().equals(cuResult.getText1())) {
    		responseInfo.responseType = ResponseType.CONTINUE;
    		responseInfo.matchCondition = "Rewrite Triggered";
    	}
    	return responseInfo;
    }

    public String getExternalTriggeredScenario(CU cuResult){
		String triggeredScenario = null;
		try{
			List<Module> modules = cuResult.getDCContext().getModule();
			for(Module module:modules){
				if (module.getName().equals("Scenario")) {
					// There is no break, so the last match_rule across all Scenario modules wins.
					// Any exception, such as a missing context, keeps whatever was found so far.
					for (Info info:module.getInfo()){
						if (info.getKey().equals("match_rule")){
							triggeredScenario =  info.getValue();
						}
					}
				}
			}
		} catch (Exception e) {

		}
    	LOGGER.info("DC Triggered Scenario: " + triggeredScenario);
    	return triggeredScenario;
    }
}
