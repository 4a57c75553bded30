/*
 * Extracts named variables from user text with an external C pattern-matching program that it
 * builds at construction time. The constructor copies the C source and the entity map from the
 * classpath into the working directory. It then runs rm, gcc, chmod, wc and a bare test run of the
 * binary, logging failures instead of throwing. extractInputVariable runs the binary on the
 * space-stripped input, plus a second map in demo mode, and parses its output into
 * AttributeResults grouped by variable name. It also removes matched terms to leave a remainder.
 * extractVariableNames pulls @-prefixed names from text, and extractVariableService asks an HTTP
 * service for a pair of zodiac signs. Every process call relies on the working directory holding
 * the built binary and entityMap.txt.
 */
package com.telvevel.module;

import com.telvevel.data.AttributeResult;
import com.telvevel.data.VariableResult;
import com.telvevel.demo.Demo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableExtractor {
    private static final Logger LOGGER= LoggerFactory.getLogger(VariableExtractor.class);

    /**
     * These names are relative paths resolved against the process working directory.
     */
    private final String matchProgram_src = "NER_MultiPatternMatching.c";
    private final String matchProgram = "NER_MultiPatternMatching.out";
    private final String matchFile = "entityMap.txt";

    /**
     * A nonzero exit code is only logged and the next step still runs. An exception in the build
     * block skips its remaining steps, but the entity map copy in the second block is still
     * attempted.
     */
    public VariableExtractor() {
        Process process = null;
        URL execResource = getClass().getResource("/" + matchProgram_src);
        URL refResource = getClass().getResource("/" + matchFile);
        
        File tmp = new File(matchProgram_src);
        try {
            // A missing classpath resource gives a null URL, so the copy fails and the catch below
            // logs it.
            FileUtils.copyURLToFile(execResource, tmp);
            
            // The old binary is removed first, so a stale build from an earlier run cannot be used
            // if gcc fails.
            String cmd = "rm -f " + matchProgram;
            process = Runtime.getRuntime().exec(cmd);
            int ret = process.waitFor();
            if (ret != 0) {
                LOGGER.info("Failed to remove extractor program");      
            }
            
            cmd = "gcc " + matchProgram_src + " -o " + matchProgram;
            process = Runtime.getRuntime().exec(cmd);
            ret = process.waitFor();
            if (ret != 0) {
                LOGGER.info("Failed to compile extractor program");      
            }
            
            cmd = "chmod +x " + matchProgram;
            process = Runtime.getRuntime().exec(cmd);
            ret = process.waitFor();
            if (ret != 0) {
                LOGGER.info("Failed to get permission of extractor program");      
            }
            
            // The first line of wc output, with line, word and byte counts, is logged as evidence
            // that the binary exists.
            cmd = "wc " + matchProgram;
            process = Runtime.getRuntime().exec(cmd);
            ret = process.waitFor();
            if (ret != 0) {
                LOGGER.info("Failed to count extractor program");      
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String content = reader.readLine();
            
            LOGGER.info(content);
            
            // Runs the binary with no arguments as a smoke test; only the first output line is
            // logged.
            cmd = "./" + matchProgram;
            process = Runtime.getRuntime().exec(cmd);
            ret = process.waitFor();
            if (ret != 0) {
                LOGGER.info("Failed to run extractor program");      
            }
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            content = reader.readLine();
            LOGGER.info("Test running variable extraction: " + content);
            
        } catch (Exception e) {
            LOGGER.info("Failed to Initialize VariableControllor!", e);
        }
        
        tmp = new File(matchFile);
        try {
            FileUtils.copyURLToFile(refResource, tmp);

            // Logs wc counts of the copied entity map.
            String cmd = "wc " + matchFile;
            process = Runtime.getRuntime().exec(cmd);
            int ret = process.waitFor();
            if (ret != 0) {
                LOGGER.info("Failed to count copied entity.");
            }
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String content = reader.readLine();
            
            LOGGER.info("Variables file: " + content);
        } catch (Exception e) {
            LOGGER.info("Failed to Initialize VariableControllor!", e);
        }
    }

    
    public VariableResult extractInputVariable(String userInput) {
        VariableResult variableResult = new VariableResult();
        String content = null;
        try {
            // Spaces are removed before matching. Because exec takes an array and no shell is
            // involved, the surrounding quote characters reach the program as part of the
            // argument.
            String quotedInput = "\"" + userInput.replace(" ","") + "\"";
            String[] cmdArray = {"./" + matchProgram, "entityMap.txt", quotedInput};
            String cmd = String.join(" ", cmdArray);
            Process process = Runtime.getRuntime().exec(cmdArray);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            content = reader.readLine();
            LOGGER.info("Extract Variables command: " + cmd + " " + content);            
            // In demo mode a second run uses Demo.matchFile. Its output is joined to the first
            // with "|" when both start with a quote, and replaces the first when only the demo
            // output does.
            if (Demo.DEMO) {
                cmdArray = new String[] {"./" + matchProgram, Demo.matchFile, quotedInput};
                cmd = String.join(" ", cmdArray);
                LOGGER.info("Extract Variables command: " + cmd);
                process = Runtime.getRuntime().exec(cmdArray);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String orderContent = reader.readLine();
                if (orderContent != null && orderContent.startsWith("\"")) {
                    if (content != null && content.startsWith("\"")) {
                        content = content + "|" + orderContent;
                    } else {
                        content = orderContent;
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.info("Failed to execute NER extraction.",e);
        }

        // The output is read as entries separated by "|", each of the form
        // "term"=var=value,var=value. For example, "ab"=color=red|"xy"=size=big gives the terms ab
        // and xy, each with one variable; the split at the first "=" keeps the variable list
        // whole.
        if (content != null && content.startsWith("\"")) {
            String[] contentSplit = content.split("\\|");            
            String[][] termResults = new String[contentSplit.length][2];
            for (int i = 0; i < contentSplit.length; i++) {
                termResults[i] = contentSplit[i].split("=",2);
            }

            // CompareByTermLength sets the order in which overlapping terms claim the input.
            Arrays.sort(termResults, new CompareByTermLength()); 
            
            HashMap<String, ArrayList<AttributeResult>> variables = new HashMap<String, ArrayList<AttributeResult>>();
            ArrayList<String> variableNames = new ArrayList<String>();
            
            Set<String> extractedTermSet = new HashSet<String>();
            
            for (String[] termResult : termResults) {
                boolean needAdd = true;
                String term = termResult[0];
                // Strips the quotes around the term, so each term must be at least two characters
                // long with its quotes.
                term = term.substring(1, term.length()-1);
                String[] entities = termResult[1].split(",");
                
                for (String entity: entities) {
                    String[] entitySplit = entity.split("=");
                    String variableName = entitySplit[0];
                    String value = entitySplit[1];
                    // needAdd is reset for each entity, so the check after this loop sees only the
                    // last entity's outcome.
                    needAdd = true;
                    ArrayList<AttributeResult> valueList = variables.get(variableName);
                    if(valueList != null) {
                        // skip a term that was already consumed by another match
                        if (userInput.indexOf(term) == -1 && !extractedTermSet.contains(term)) {
                            needAdd = false;
                        }
                    }else {
                        valueList = new ArrayList<AttributeResult>();
                    }
                    if(needAdd) {
                        AttributeResult variable = new AttributeResult(variableName, value, term);
                        valueList.add(variable);
                        variables.put(variableName,valueList);
                        // The names list gains one entry per value added, so a variable with two
                        // values appears twice.
                        variableNames.add(variableName);
                    }
                }
                if(needAdd) { //extract successfully, remove the previous extracted term
                    // Pattern.quote makes the term match literally.
                    userInput = userInput.replaceFirst(Pattern.quote(term), "");
                    extractedTermSet.add(term);
                }
            }
            variableResult.variables = variables;
            variableResult.variableNames = variableNames;
            
        }
        
        // variables stays null when the program gave no output or output not starting with a
        // quote; the remainder is then the unchanged input.
        if (variableResult.variables != null) {
            LOGGER.info("Extracted Variables: " + variableResult.variables.toString());
        } else {
            LOGGER.info("Extracted Variables: null");
        }
        
        variableResult.remainString = userInput;
        return variableResult;
    }
    
    public VariableResult extractVariableNames(String enterString){
        VariableResult variableResult = new VariableResult();
        ArrayList<String> variableNames = new ArrayList<String>();         
        String reg = "[@＠]+([a-zA-Z_0-9]+)";
        Pattern pattern = Pattern.compile(reg);
        Matcher matcher = pattern.matcher(enterString);
        while (matcher.find()) {
            String variableName = matcher.group(1);
            variableNames.add(variableName);
            enterString = enterString.replaceFirst(matcher.group(),"");
            matcher = pattern.matcher(enterString);
        }
        variableResult.remainString = enterString;
        if (variableNames.isEmpty() == false) {
            variableResult.variableNames = variableNames;
        }       
        return variableResult;
    }

    
    /**
     * Extract zodiac sign variables from a web service.
     * @param userInput - The User input
     * @return - the variable extracted.
     */
    public HashMap<String, String> extractVariableService(String userInput) {
        //Send HTTP request
        HttpURLConnection conn = null;
        String content = null;
        try {
            // The input is URL-encoded as UTF-8 into the query string.
            String request = "http://203.0.113.10:12001/ai/simpleChat?id=function&input=" + URLEncoder.encode(userInput,"UTF-8");
            URL Url = new URL(request);
            conn = (HttpURLConnection) Url.openConnection();
            // Both timeouts are 700 ms. Any failure leaves content null, so the method returns
            // null.
            conn.setReadTimeout(700);
            conn.setConnectTimeout(700);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            InputStream in = conn.getInputStream();
            byte[] data = readInputStream(in);
            content = new String(data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // The service's fixed no-answer reply is treated the same as no reply.
        if (content == null || content.equals("I have no answer for that.")) {
            return null;
        }
        
        // Exactly one "-" yields two signs: "A-B" gives zodiacSign1 A and zodiacSign2 B. "A-"
        // splits to one element because trailing empty strings are dropped, so it returns null.
        String[] zodiacSigns = content.split("-");
        if (zodiacSigns.length == 2) {
            HashMap<String, String> variables = new HashMap<String, String>();
            variables.put("zodiacSign1", zodiacSigns[0]);
            variables.put("zodiacSign2", zodiacSigns[1]);
            return variables;
        } else {
            return null;
        }
        
    }
    
    /**
     * Reads in 1 KB chunks. On an IOException it returns no bytes and leaves the stream open.
     */
    private byte[] readInputStream(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            // read returns -1 at end of stream, and each chunk is written with its real length so
            // a short last read adds no stale bytes.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            inStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return outStream.toByteArray();
    }
}
