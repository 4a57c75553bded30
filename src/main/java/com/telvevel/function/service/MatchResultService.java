/*
 * Answers matching questions from lookup tables loaded from classpath text files at construction.
 * Each table maps an underscore-joined combination of factor values to an answer.
 * getZodiacSignMatch looks up the two conversation zodiac signs in the zodiacSignMatch table.
 * getMatchResult picks the table named by its function parameter and collects one value per listed
 * factor from the conversation and memory maps to form the key.
 */
package com.telvevel.function.service;

import com.telvevel.data.AttributeResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;

public class MatchResultService {

    /**
     * Maps each resource name to its table; a name whose file failed to load has no entry.
     */
    HashMap<String, HashMap<String, String>> functionResult = null;
    HashMap<String, String> zodiacSignMatchResult = null;

    public MatchResultService() {
        // read functional resource files: tab-separated factors followed by the answer
        functionResult = new HashMap<String, HashMap<String, String>>();
        zodiacSignMatchResult = new HashMap<String, String>();

        String[] names = {"zodiacSignMatch", "fortuneTeller"};
        for (String name : names) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                // The reader uses the platform default charset; only IOException is caught, so a
                // table is registered only after its whole file is read.
                BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream("/functional/" + name + ".txt")));
                String line = null;
                while ((line = br.readLine()) != null) {
                    String[] lineSpl = line.split("\t");
                    int len = lineSpl.length;
                    // All fields but the last are joined with '_' into the key and the last is the
                    // answer, so the tab-separated line A, B, good stores key A_B with answer
                    // good; a one-field line gets the empty key, and a later duplicate key
                    // replaces an earlier one.
                    String signs = String.join("_", Arrays.copyOfRange(lineSpl, 0, len - 1));
                    map.put(signs, lineSpl[len - 1]);
                }
                br.close();
                functionResult.put(name, map);
            } catch (IOException e) {
                System.out.println("Fail to load functional resource");
            }
        }
    }

    /**
     * Needs exactly two zodiac_sign conversation values and looks them up in their given order, so
     * [A, B] uses key A_B; a table listing only one order will miss the other.
     */
    public Map<String, Object> getZodiacSignMatch(Map<String, Object> memoryResult,
                                                  Map<String, List<AttributeResult>> conversationVariables) {
        List<AttributeResult> signs = null;
        if (conversationVariables == null || (signs = conversationVariables.get("zodiac_sign")) == null
                || signs.size() != 2) {
            return null;
        }
        String key = signs.get(0).getValue() + "_" + signs.get(1).getValue();
        String answer = this.functionResult.get("zodiacSignMatch").get(key);
        if (answer == null || answer.isEmpty()) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("answer", answer);
        return result;
    }

    /**
     * The factors parameter lists names separated by commas, not trimmed, and a name may repeat:
     * each repeat takes the next unused value of that factor. With conversation zodiac_sign [A]
     * and memory zodiac_sign as a JSONArray [X, Y], factors "zodiac_sign,zodiac_sign" yield A then
     * Y, giving key A_Y; any factor without a value makes the result null.
     */
    public Map<String, Object> getMatchResult(Map<String, Object> parameters,
                                              Map<String, Object> memoryResult,
                                              Map<String, List<AttributeResult>> conversationVariables) {
        System.out.println("function format" + parameters);
        if (!parameters.containsKey("function") || !parameters.containsKey("factors")) {
            return null;
        }
        String function = (String) parameters.get("function");
        // function not in resource? return null
        if (!this.functionResult.containsKey(function)) {
            return null;
        }
        String[] factors = ((String)parameters.get("factors")).split(",");
        ArrayList<String> factorValues = new ArrayList<>();
        // how many values of each factor have been used so far
        HashMap<String, Integer> factorRecorder = new HashMap<>();
        for (String factor : factors) {
            String value = null;
            int count = 0;
            if (factorRecorder.containsKey(factor)) {
                count = factorRecorder.get(factor);
            }
            // Conversation values take priority, and memory is consulted only once they run out; a
            // plain String in memory serves only the first occurrence, while a JSONArray is
            // indexed by the occurrence count.
            if (conversationVariables.containsKey(factor) && conversationVariables.get(factor).size() > count) {
                value = (String) conversationVariables.get(factor).get(count).getValue();
            } else if (memoryResult.containsKey(factor)) {
                Object obj = memoryResult.get(factor);
                if (obj instanceof String && count == 0) {
                    value = (String) memoryResult.get(factor);
                } else if (obj instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) obj;
                    if (jsonArray.size() > count)
                        value = jsonArray.getString(count);
                }
            }
            if (value == null) {
                return null;
            }
            ++count;
            factorValues.add(value);
            factorRecorder.put(factor, count);
        }
        String key = String.join("_", factorValues);
        System.out.println("key:" + key);
        HashMap<String, String> map = this.functionResult.get(function);

        if (!map.containsKey(key)) {
            return null;
        }

        Map<String, Object> result = new HashMap<>();
        result.put("answer", map.get(key));
        System.out.println("answer:" + map.get(key));
        return result;
    }
}
