/*
 * Looks up an image for a label on a configured HTTP server and returns its full address. The two
 * public methods differ only in the label prefix they put before the URL-encoded type parameter.
 * Both hand the finished URL to the private getImage overload, which fetches the body, parses it
 * as JSON and joins web_base_url with url into the single "url" entry of the result.
 */
package com.telvevel.function.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageService {
    private String server;
    private static final Logger LOGGER = LoggerFactory.getLogger(ImageService.class);

    public ImageService(String server) {
        this.server=server;
    }

    /**
     * Uses the "Common/Girl/" label prefix. Only UnsupportedEncodingException is caught, which
     * UTF-8 as a required charset does not raise, so any other error building the URL, such as a
     * missing or non-String type, propagates to the caller.
     */
    public Map<String, Object> getBeautyImage(String functionCommand, Map<String, Object> parameters){
        String request;
        try {
            request = server + "?label=Common/Girl/"+ URLEncoder.encode((String)parameters.get("type"),
                    StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            LOGGER.info("[FunctionService][getBeautyImage] Url generation failed");
            return null;
        }
        return getImage(request);
    }

    /**
     * Same as getBeautyImage but with the "Scenario/" prefix, so type "beach" gives server +
     * "?label=Scenario/beach".
     */
    public Map<String, Object> getImage(String functionCommand, Map<String, Object> parameters){
        String request;
        try {
            request = server + "?label=Scenario/"+URLEncoder.encode((String)parameters.get("type"),
                    StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            LOGGER.info("[FunctionService][getImage] Url generation failed");
            return null;
        }
        return getImage(request);
    }

    /**
     * Returns null when the fetch fails, the body is empty or not a JSON object, or url is empty;
     * fetch errors are printed and leave content null.
     */
    private Map<String, Object> getImage(String request) {
        Map<String, Object> result = new HashMap<>();
        HttpURLConnection connection = null;
        String content = null;
        try{
            URL url = new URL(request);
            System.out.println(url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            InputStream in = connection.getInputStream();
            byte[] data = readInputStream(in);
            content = new String(data, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) { connection.disconnect();}
        }

        if (content==null || content.isEmpty()) {
            LOGGER.info("[FunctionService][getImage] No related info");
            return null;
        }

        try {
            JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(content);

            if (jsonObj.getString("url").equals("")) {
                return null;
            }
            // The two parts are joined with no separator, so "base/" and "x.jpg" give
            // "base/x.jpg"; a missing web_base_url key throws and returns null.
            String imageUrl = jsonObj.getString("web_base_url") + jsonObj.getString("url");
            result.put("url", imageUrl);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to parse beauty image info!");
            return null;
        }

        return result;
    }

    /**
     * Reads 1024-byte chunks until end of stream; an IOException returns an empty array, and the
     * stream is closed only after a complete read.
     */
    private byte[] readInputStream(InputStream inStream) {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;
        try {
            while ((len = inStream.read(buffer)) != -1 ) {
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
