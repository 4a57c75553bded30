/*
 * Builds image URLs for demo functions, one by appending an id to a fixed base prefix and the
 * other by sending the user's free text to a remote recommendation service over HTTP. Both return
 * a map whose single key is url, or null when no URL comes out.
 */
package com.telvevel.demo;

import com.telvevel.data.AttributeResult;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductService {

    private String server = "http://files.example:8009/Files";
    private String recommandServer = "http://recommend.example:10302/find_photo";
    private static final Logger LOGGER = LoggerFactory.getLogger(ProductService.class);
    
    public Map<String, Object> getDemoImageUrl(Map<String, Object> parameters) {
        Map<String, Object> result = new HashMap<>();
        try {
            // The id is appended as it is, with no encoding or separator added; a missing id
            // appends the text null through string concatenation.
            String request = this.server + parameters.get("id");
            result.put("url", request);
        } catch (Exception e) {
            LOGGER.info("[FunctionService][getDemoImageUrl] Exception occurred.");
            return null;
        }
        return result;
    }
    
    public Map<String, Object> getRecommandImageUrl(Map<String, List<AttributeResult>> conversationVariables) {
        Map<String, Object> result = null;
        String sent = null;
        try {
            // Uses the first value collected under any; a missing key, an empty list or a
            // non-String value lands in the catch and returns null.
            sent = (String) conversationVariables.get("any").get(0).getValue();
        } catch (Exception e) {
            LOGGER.info("[FunctionService][getRecommandImageUrl] no user input");
            return null;
        }
        
        if (null == sent || sent.isEmpty()) {
            return null;
        }
        
        HttpURLConnection connection = null;
        try {
            // The text is URL-encoded as UTF-8 so that spaces and symbols survive in the query
            // string.
            String request = this.recommandServer + "?sent=" + URLEncoder.encode(sent, "UTF-8");
            URL Url = new URL(request);
            connection = (HttpURLConnection) Url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first response line is read, and it counts as a URL only when it starts
            // with http; otherwise result stays null.
            String line = in.readLine();
            if (null != line && line.startsWith("http")) {
                result = new HashMap<>();
                result.put("url", line);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("[FunctionService][getRecommandImageUrl] Recommand service exception");
            // Returns whatever result holds when the failure happened, which is null unless the
            // map was already filled before close failed.
            return result;
        } finally {
            // The disconnect runs on every path out of the try, including the early return from
            // the catch.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

}
