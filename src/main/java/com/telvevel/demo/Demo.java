/*
 * Switches a demo mode on and off through chat commands and loads sample order data into static
 * state that OrderService reads. loadData parses a tab-separated resource into OrderDetail rows
 * and writes a match file that maps each distinct order number, product type and product name to a
 * variable assignment. demoCommand loads the data on start and clears the rows on end, and the
 * DEMO flag keeps a repeated start or end from loading or clearing twice.
 */
package com.telvevel.demo;

import com.telvevel.data.ScenarioAnswer;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Demo {
	private static final Logger LOGGER = LoggerFactory.getLogger(Demo.class);
	
	/**
	 * Static and shared by every caller, so one start command turns demo mode on for all users.
	 */
	public static boolean DEMO = false;
	public static ArrayList<Integer> demoScenario = new ArrayList<>();
	public static ArrayList<OrderDetail> orderDetailList = new ArrayList<>();
	/**
	 * A relative path, so the file is written in the process's working directory.
	 */
	public static String matchFile = "orderTermsMap.txt";
	
	public static void loadData() {
		LOGGER.info("Load Demo Data");
		HashMap<String, HashSet<String>> variablesMap =  new HashMap<>();
		variablesMap.put("order_no", new HashSet<String>());
		variablesMap.put("product_type", new HashSet<String>());
		variablesMap.put("product_name", new HashSet<String>());
		try	{
			BufferedReader br = new BufferedReader(new InputStreamReader(Demo.class.getResourceAsStream("/orderData.txt")));
			String line = null;
			boolean start = false;
			while((line = br.readLine()) != null) {
				// skip the header line
				if(!start) {
					start = true;
					continue;
				}
				String[] lineSpl = line.split("\t");
				// Each data line becomes one OrderDetail; a line with fewer than eight
				// tab-separated fields throws ArrayIndexOutOfBoundsException, which the
				// IOException catch below does not handle.
				OrderDetail order = new OrderDetail(lineSpl);
				orderDetailList.add(order);
				// The HashSets drop repeats, so an order number that appears on several lines is
				// written to the match file only once.
				variablesMap.get("order_no").add(order.orderNumber);	
				variablesMap.get("product_type").add(order.productType);
				variablesMap.get("product_name").add(order.productName);
			}
			br.close();
		} catch(IOException e){
			LOGGER.info("Failed to load order data");
		}
		try {
			FileWriter fw = new FileWriter(matchFile);
			for(Map.Entry<String, HashSet<String>> entry : variablesMap.entrySet()) {
				String variableName = entry.getKey();
				for(String value : entry.getValue()) {
					// Example: a product type value shoes produces the line shoes, a tab, then
					// product_type=shoes.
					fw.write(value + "\t" + variableName + "=" + value + "\n");
				}
			}
			fw.close();
		} catch (IOException e) {
			e.printStackTrace();
			LOGGER.info("Failed to store order variables");
		}
	}
	
	public static void clearData() {
        orderDetailList.clear();
	}
	
	/**
	 * Only these exact command strings match; any other input returns a ScenarioAnswer that this
	 * method neither types nor fills.
	 */
	public static ScenarioAnswer demoCommand(String userInput, String userId) {
	    ScenarioAnswer answer = new ScenarioAnswer();
	    String answerString = null;
        if(userInput.equals("#Start scenario demo") || userInput.equals("#scenario -d start")) {
            // This check matters because loadData appends to orderDetailList and only clearData
            // empties it, so loading twice would duplicate every row.
            if(!DEMO) {
                DEMO = true;
                loadData();
            }
            answerString = "OK! Start demo.";
        } else if(userInput.equals("#End scenario demo") || userInput.equals("#scenario -d end")) {
            if(DEMO) {
                DEMO = false;
                clearData();
            }
            answerString = "OK! End demo.";
        } else if(userInput.equals("#Reload scenario demo data") || userInput.equals("#scenario -d reload")) {
            answerString = "OK! Reload data.";
        }
        
        if(null != answerString) {
            answer.setType(ScenarioAnswer.AnswerType.HITSTRING);
            answer.addAnswer(answerString);
        }
        return answer;
	}
}
