/*
 * Fetches a horoscope fortune for a zodiac sign from a configured HTTP server and returns its
 * answer text. getHoroscopeFortune builds the request URL, reads the whole body with
 * readInputStream and disconnects. It then parses the body as JSON and wraps its answer field in a
 * map under "answer"; every failure yields null.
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

public class HoroscopeService {
    private String server;
    private static final Logger LOGGER = LoggerFactory.getLogger(HoroscopeService.class);

    public HoroscopeService(String server) {
        this.server = server;
    }

    /**
     * The time parameter is appended straight onto the server address as a path and type becomes
     * fortune_type, neither encoded; only the sign is URL-encoded. With server "S/", time "today",
     * type "all" and sign X the request is "S/today?cons_name=X&fortune_type=all".
     */
    public Map<String, Object> getHoroscopeFortune(Map<String, Object> parameters,
                                                   Map<String, Object> memoryResult,
                                                   Map<String, List<AttributeResult>> conversationVariables) {

        Map<String, Object> result = new HashMap<>();
        HttpURLConnection connection = null;
        String content = null;
        try {
            String request = null;
            // A sign in memoryResult wins, and it must be a String; otherwise the first
            // conversation zodiac_sign value is used, and if that is absent the exception leaves
            // content null, so the method returns null.
            if (memoryResult != null && memoryResult.get("zodiac_sign") != null) {
                request = server + parameters.get("time") + "?cons_name="
                        + URLEncoder.encode((String) memoryResult.get("zodiac_sign"), StandardCharsets.UTF_8.toString())
                        + "&fortune_type=" + parameters.get("type");
            } else {
                request = server + parameters.get("time") + "?cons_name="
                        + URLEncoder.encode((String) conversationVariables.get("zodiac_sign").get(0).getValue(),
                        StandardCharsets.UTF_8.toString()) + "&fortune_type=" + parameters.get("type");
            }

            URL url = new URL(request);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setDoInput(true);

            InputStream in = connection.getInputStream();
            // A read error gives an empty array here, which ends in the "No related info" branch
            // below.
            byte[] data = readInputStream(in);
            content = new String(data, StandardCharsets.UTF_8);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) { connection.disconnect();}
        }

        if (content==null || content.isEmpty()) {
            LOGGER.info("[FunctionService][getHoroscopeFortune] No related info");
            return null;
        }

        try {
            JSONObject jsonObj = (JSONObject) JSONSerializer.toJSON(content);

            // A body that is not a JSON object, or one without an answer key, throws and is caught
            // below; an empty answer also returns null.
            if (jsonObj.getString("answer").equals("")) {
                return null;
            }
            result.put("answer", jsonObj.getString("answer"));
        } catch (Exception e) {
            e.printStackTrace();
            LOGGER.info("[FunctionService][getHoroscopeFortune] Failed to parse horoscope fortune info!");
            return null;
        }

        return result;
    }

    /**
     * Reads to the end of the stream in 1024-byte chunks. On IOException it returns no bytes, and
     * the stream is closed only when the read completes.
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
