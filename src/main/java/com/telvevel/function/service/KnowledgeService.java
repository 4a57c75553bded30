/*
 * Queries a configured HTTP knowledge server for the scenic spots of the city named in the
 * conversation and returns them as numbered entries. getTravelSpots builds a query from the first
 * city_name value and a fixed property name and reads the body through readInputStream. It then
 * parses the "scenic spot" JSON array; any failure returns null.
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

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KnowledgeService {
    private String server;
    private static final Logger LOGGER = LoggerFactory.getLogger(KnowledgeService.class);

    public KnowledgeService(String server) {
        this.server = server;
    }

    public Map<String, Object> getTravelSpots(Map<String, List<AttributeResult>> conversationVariables) {
        Map<String, Object> result = new HashMap<>();
        HttpURLConnection connection = null;
        String content = null;
        try {
            // Uses the first city_name conversation value, URL-encoded. A missing city_name
            // throws, and the catch below turns that into null.
            String request = server + "?type=userInfo&operation=query&addressName="
                    + URLEncoder.encode(String.valueOf(conversationVariables.get("city_name").get(0).getValue()), "UTF-8")
                    + "&property=著名景点";

            URL url = new URL(request);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            InputStream in = connection.getInputStream();
            byte[] data = readInputStream(in);
            content = new String(data, StandardCharsets.UTF_8);

        } catch (Exception e) {
            // Unlike the parse failure below, a request error returns at once without printing a
            // trace; the finally block still disconnects first.
            LOGGER.info("[FunctionService][getTravelSpots] Exception occurred.");
            return null;
        } finally {
            if (connection != null) { connection.disconnect();}
        }

        // An empty body, including the empty array a read error produces, ends here.
        if (content==null || content.isEmpty()) {
            LOGGER.info("[FunctionService][getTravelSpots] No related info");
            return null;
        }

        try {
            JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(content);
            // The key contains a space; a missing key, a non-array value or a body that is not a
            // JSON object throws and yields null, and an empty array also yields null.
            JSONArray spots = jsonObj.getJSONArray("scenic spot");
            if (spots.size() == 0) {
                return null;
            }
            for (int i = 0; i < spots.size(); i++) {
                // Numbering starts at one in array order: ["A", "B"] gives spot1=A and spot2=B,
                // with elements stored as the JSON library returns them.
                result.put("spot" + Integer.toString(i + 1), spots.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Failed to parse scenic spot info!");
            return null;
        }

        return result;
    }

    /**
     * Same chunked read as the other services; an IOException returns no bytes.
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
