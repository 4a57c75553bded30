/*
 * Sends user-profile read, check, update and delete requests to a memory server as
 * newline-separated text over TCP, and returns the server's reply. The constructor resolves the
 * server host and port from a properties file once. Each operation builds a message and passes it
 * to sendMemoryRequest, which opens one socket per call.
 */
package com.telvevel.service;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryClient {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryService.class);   
    /**
     * Read once at class load from the module.conf system property; when it is unset, the
     * constructor falls back to the classpath resource /module.properties.
     */
    private static String configPath = System.getProperty("module.conf", null);
    private String memoryServerAddress;
    private int memoryServerPort;
    /**
     * Operation name to the code string sent as the first line of each request.
     */
    private static final Map<String,String> memoryRequestType = new HashMap<String,String>(){
        {
            put("READ","1");
            put("CHECK","2");
            put("UPDATE","100");
            put("DELETE","200");
        }
    };
    private static final String separator = "\n";
    
    /**
     * Any load or parse failure (missing file or resource, missing or non-numeric port) is caught
     * and logged. The fields then keep their defaults, a null address and port 0, and the object
     * is still constructed.
     */
    public MemoryClient() {
        Properties properties = new Properties();
        try {
            if (configPath != null) {
                try (FileInputStream in = new FileInputStream(configPath)) { properties.load(in); }
            } else {
                try (InputStream in = getClass().getResourceAsStream("/module.properties")) { properties.load(in); }
            }
            memoryServerAddress = properties.getProperty("SCENARIO_MEMORY_SERVER");
            memoryServerPort = Integer.parseInt(properties.getProperty("SCENARIO_MEMORY_PORT"));
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("Failed to Initialize Memory Service.");
        }
    }
    
    public String sendMemoryRequest(String msg) {
        // Each request opens a fresh connection, closed on every path.
        try (Socket memorySocket = new Socket(this.memoryServerAddress, this.memoryServerPort)) {
            PrintStream memoryWriter = new PrintStream(memorySocket.getOutputStream());
            BufferedReader memoryReader = new BufferedReader(new InputStreamReader(memorySocket.getInputStream()));
            String recvMsg;
            String memoryResult = "";
            // println appends a line break after msg, so the message ends with an extra line after
            // its own trailing separator.
            memoryWriter.println(msg);
            // Reads until the server closes its side, joining reply lines with no separator, so a
            // reply of "a" then "b" returns "ab". A server that closes without writing yields "",
            // while an IOException yields null.
            while ((recvMsg = memoryReader.readLine()) != null) {
                memoryResult += recvMsg;
            }
            memoryWriter.close();
            memoryReader.close();
            memorySocket.close();
            return memoryResult;
        } catch (IOException e) {
            e.printStackTrace();
            LOGGER.info("Failed to Send Memory Request.");
            return null;
        }
    }

    public String readUserProfile(String uid, String attribute) {
        // The layout is code, uid, attribute and value, each followed by "\n"; reads and deletes
        // send the placeholder "NONE" as the value. This method also prints the message to stdout
        // before sending.
        String sendMsg = memoryRequestType.get("READ") + separator + uid + separator + attribute + separator + "NONE" + separator;
        System.out.println("Send: " + sendMsg);
        return sendMemoryRequest(sendMsg);
    }

    public String checkUserProfile(String uid, String attribute, Object value) {
        // value is joined through its string form, so a null value is sent as the text "null".
        String sendMsg = memoryRequestType.get("CHECK") + separator + uid + separator + attribute + separator + value + separator;
        return sendMemoryRequest(sendMsg);
    }
    
    public String updateUserProfile(String uid, String attribute, Object value) {
        String sendMsg = memoryRequestType.get("UPDATE") + separator + uid + separator + attribute + separator + value + separator;
        return sendMemoryRequest(sendMsg);
    }
    
    public String deleteUserProfile(String uid, String attribute) {
        String sendMsg = memoryRequestType.get("DELETE") + separator + uid + separator + attribute + separator + "NONE" + separator;
        return sendMemoryRequest(sendMsg);
    }
    
}
