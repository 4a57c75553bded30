/*
 * Fetches a short weather answer for a city over HTTP and returns it as a one-entry map under
 * "answer", or null. getWeather picks the city from memory or from conversation variables,
 * depending on the "location" parameter. It appends the city as the URL-encoded city_name query
 * value to the server address, reads the whole body through readInputStream, and parses it as
 * JSON. A failure at any step ends in a null result, not a thrown exception.
 */
package com.telvevel.function.service;

import com.telvevel.data.AttributeResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeatherService {

    private String server;
    
    private final static Logger LOGGER = LoggerFactory.getLogger(WeatherService.class);
    
    public WeatherService(String server) {
        
        this.server = server;
    }
    
    
    public Map<String, Object> getWeather(Map<String, Object> parameters, Map<String, Object> memoryResult, Map<String, List<AttributeResult>> conversationVariables){
        
        Map<String, Object> result = new HashMap<String, Object>();
        
        HttpURLConnection connection=null;
        String content = null;
        try{
            String request = null;
            // The memory branch is tested first. Any other location value, or a missing source map
            // or key, returns null before a connection is opened.
            if (parameters.get("location").equals("Memory.lbs") && memoryResult != null && memoryResult.containsKey("lbs")){
                
                request = this.server + "?city_name=" + URLEncoder.encode(String.valueOf(memoryResult.get("lbs")), "UTF-8");
                
            }
            else if (parameters.get("location").equals("@city_name") && conversationVariables != null && conversationVariables.containsKey("city_name")){
                
                // Only the first value recorded for city_name is sent. An empty list throws here,
                // and the catch leaves content null, so the method ends with null.
                request = this.server + "?city_name=" + URLEncoder.encode(String.valueOf(conversationVariables.get("city_name").get(0).getValue()), "UTF-8");
            }
            else{
                return null;
            }
            
            URL Url = new URL(request);
            connection = (HttpURLConnection) Url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            InputStream in = connection.getInputStream();
            byte[] data = readInputStream(in);
            content = new String(data, StandardCharsets.UTF_8);
        }
        catch (Exception e) {
            // Any failure while building the URL or reading the body leaves content null, which
            // leads to the log line and the null result below.
            e.printStackTrace();
        } finally{
            // Runs on every exit from the try. On the early return the connection is still null
            // and nothing is closed.
            if (connection != null){
                connection.disconnect();
            }
        }
    
        if (content != null && !content.isEmpty()){
            try{
            
                JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(content);

                String answers = jsonObj.getString("answer");
                int statusCode = jsonObj.getInt("statusCode");

                // A JSON body whose statusCode is not 200 counts as no answer, even though the
                // HTTP read itself succeeded.
                if (statusCode != 200){
                    return null;
                }
                
                String[] answer = answers.split(",");
                
                // A first segment containing this marker phrase is treated as no answer.
                if (answer[0].contains("暂时没有提供")){
                    return null;
                }
                
                if (answer.length > 0 ){
                    // Drops the first and last character of the first comma-separated segment. A
                    // segment shorter than two characters makes substring throw, and the catch
                    // turns that into null.
                    result.put("answer", answer[0].substring(1, answer[0].length() - 1));
                    return result;
                }
            }   catch (Exception e) {
                e.printStackTrace();
                System.out.println("Failed to parse weather info!");
            }
        }else{
            LOGGER.info("[FunctionService][getWeather] No related info");
        }
        return null;
    }
    
    /**
     * Reads the stream to its end in 1024-byte chunks. On an IOException it returns no bytes, and
     * the stream is closed only when reading succeeds.
     */
    private byte[] readInputStream(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try{
            // Only len bytes are copied, because the final read usually fills the buffer only
            // partly.
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }
            inStream.close();
        } catch(IOException e){
            e.printStackTrace();
            return new byte[0];
        }
        return outStream.toByteArray();
    }
}
