/*
 * Stand-ins for the function servers (weather, image, knowledge, horoscope, recommend; not part of
 * this project): each looks the request up in its table in stubs/data/functions.json and answers in
 * the shape its caller parses.
 */
package com.telvevel.stubs;

import java.nio.file.Files;
import java.nio.file.Path;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class FunctionServers {
    private final JSONObject tables;

    public FunctionServers(Path file) throws Exception {
        tables = JSONObject.fromObject(new String(Files.readAllBytes(file), "UTF-8"));
    }

    /** ?city_name= : statusCode and answer; a city with no entry is not provided. */
    public StubHttpServer.Handler weather() {
        return (path, query, body) -> new JSONObject().element("statusCode", 200)
                .element("answer", tables.getJSONObject("weather").optString(query.get("city_name"), "暂时没有提供该城市的天气")).toString();
    }

    /** ?label= : web_base_url and url, url empty for an unknown label. */
    public StubHttpServer.Handler image() {
        return (path, query, body) -> new JSONObject().element("web_base_url", "http://127.0.0.1:10302/images/")
                .element("url", tables.getJSONObject("image").optString(query.get("label"), "")).toString();
    }

    /** ?addressName=&property=著名景点 : the city's scenic spots. */
    public StubHttpServer.Handler knowledge() {
        return (path, query, body) -> {
            JSONArray spots = tables.getJSONObject("knowledge").optJSONArray(query.get("addressName"));
            return new JSONObject().element("scenic spot", spots == null ? new JSONArray() : spots).toString();
        };
    }

    /** /horoscope/<time>?cons_name=&fortune_type= : answer, empty when unknown. */
    public StubHttpServer.Handler horoscope() {
        return (path, query, body) -> {
            String key = path.substring(path.lastIndexOf('/') + 1) + "/" + query.get("cons_name") + "/" + query.get("fortune_type");
            return new JSONObject().element("answer", tables.getJSONObject("horoscope").optString(key, "")).toString();
        };
    }

    /** /find_photo?sent= : the URL of the image with the most of its words in the sentence, or an empty line. */
    public StubHttpServer.Handler recommend() {
        return (path, query, body) -> {
            String sentence = query.getOrDefault("sent", "");
            String best = "";
            int bestCount = 0;
            for (Object o : tables.getJSONArray("recommend")) {
                JSONObject image = (JSONObject) o;
                int count = 0;
                for (Object word : image.getJSONArray("words")) {
                    count += sentence.contains((String) word) ? 1 : 0;
                }
                if (count > bestCount) {
                    best = image.getString("url");
                    bestCount = count;
                }
            }
            return best + "\n";
        };
    }
}
