/*
 * Stand-in for the sentence-similarity (word2vec) server (not part of this project): scores two
 * token lists as the cosine of their token counts, each keyword counted once more.
 */
package com.telvevel.stubs;

import java.util.HashMap;
import java.util.Map;

public class SentSimServer implements StubHttpServer.Handler {

    @Override
    public String handle(String path, Map<String, String> query, String body) {
        Map<String, Integer> src = counts(query.get("src_seg"), query.get("src_kw"));
        Map<String, Integer> tar = counts(query.get("tar_seg"), query.get("tar_kw"));
        double dot = 0, srcNorm = 0, tarNorm = 0;
        for (Map.Entry<String, Integer> e : src.entrySet()) {
            dot += e.getValue() * tar.getOrDefault(e.getKey(), 0);
            srcNorm += e.getValue() * e.getValue();
        }
        for (int v : tar.values()) {
            tarNorm += v * v;
        }
        double score = srcNorm == 0 || tarNorm == 0 ? 0 : dot / Math.sqrt(srcNorm * tarNorm);
        return score + "\n";
    }

    private static Map<String, Integer> counts(String tokens, String keywords) {
        Map<String, Integer> counts = new HashMap<>();
        for (String list : new String[]{tokens, keywords}) {
            if (list != null && !list.isEmpty()) {
                for (String token : list.split(",")) {
                    counts.merge(token, 1, Integer::sum);
                }
            }
        }
        return counts;
    }
}
