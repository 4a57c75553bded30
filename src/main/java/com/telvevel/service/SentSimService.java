/*
 * Scores how close a user input sentence is to an entered sentence and keeps the best score per
 * key in a map the caller supplies. Empty strings, exact matches and a low polarity-scaled weight
 * are settled locally. Other pairs send their tokens and keywords to an HTTP similarity server
 * named in the configuration. The reply, scaled by the weight, is merged into the map on a client
 * thread. Callers collect the returned futures, because a key's final score only arrives when its
 * future completes; close releases the shared client.
 */
package com.telvevel.service;

import com.telvevel.data.ENLPResult;
import com.telvevel.data.EnterStringCompareResult;
import com.telvevel.module.sentencerule.PolarityDist;
import com.telvevel.nlp.NlpProcess;
import com.telvevel.utils.Timer;
import com.ning.http.client.AsyncCompletionHandler;
import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.ListenableFuture;
import com.ning.http.client.Response;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentSimService {

    /**
     * Used only by the deprecated overload, whose return value is read from this timer after the
     * NLP calls.
     */
    private Timer timer = new Timer();

    /**
     * Base URL read from SCENARIO_SENT_SIM_SERVER; the query string is appended to it directly. It
     * stays null if loading the configuration fails.
     */
    private String server = null;
    /**
     * One pooled client shared by every request. Connect and request timeouts are 1000 ms each,
     * and idle pooled connections time out after 300 ms.
     */
    private AsyncHttpClient asyncHttpClient = new AsyncHttpClient(
            new AsyncHttpClientConfig.Builder().setAllowPoolingConnections(true).setPooledConnectionIdleTimeout(300)
                    .setConnectTimeout(1000).setRequestTimeout(1000).build());

    private static final Logger LOGGER = LoggerFactory.getLogger(SentSimService.class);
    /**
     * Read once when the class loads: a file path from the module.conf system property, or null to
     * fall back to the classpath resource.
     */
    private static String configPath = System.getProperty("module.conf", null);

    /**
     * Multiplier used when either string is empty, e.g. weight 0.8 gives 0.72.
     */
    private final double subStringPenalty = 0.9;
    /**
     * Multiplier used for an exact string match, e.g. weight 0.8 gives 0.88.
     */
    private final double matchScore = 1.1;


    public SentSimService() {
        Properties properties = new Properties();
        try {
            if (configPath != null) {
                try (FileInputStream in = new FileInputStream(configPath)) { properties.load(in); }
            } else {
                try (InputStream in = getClass().getResourceAsStream("/module.properties")) { properties.load(in); }
            }
            server = properties.getProperty("SCENARIO_SENT_SIM_SERVER");
        } catch (Exception e) {
            // A failure is logged and swallowed, so construction still succeeds with server left
            // null.
            e.printStackTrace();
            LOGGER.info("Failed to Initialize SentSimService!",e);
        }
    }

    /**
     * Returns the time measured for the NLP step, or 0 when an early case settles the score before
     * NLP runs.
     */
    @Deprecated
    public double getSentenceScore(String userInput, String enterString,
                                double penalty,
                                double scoreThreshold,
                                HashMap<String, Double> scoreMap,
                                String scoreKey,
                                List<ListenableFuture> sentSimFutures) {

        double nlpProcessTime = 0;
        // The empty check runs before the equality check, so two empty strings score penalty times
        // 0.9, not 1.1.
        if(userInput.isEmpty() || enterString.isEmpty()) {
            double score = penalty * subStringPenalty;
            // Every write to scoreMap in this class follows the same rule: insert only when the
            // key is absent or the new score is higher, so the map holds the maximum score seen
            // per key. Replies write it on client I/O threads, so each write holds its lock.
            synchronized (scoreMap) {
                if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey) < score) {
                    scoreMap.put(scoreKey, score);
                }
            }
            return  nlpProcessTime;
        }

        if(userInput.equals(enterString)) {
            double score = penalty * matchScore;
            synchronized (scoreMap) {
                if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey) < score) {
                    scoreMap.put(scoreKey, score);
                }
            }
            return nlpProcessTime;
        }

        timer.start();

        // This overload computes the NLP results itself, and that work is what the timer measures;
        // the newer overload reads precomputed results from the compare result.
        ENLPResult userInputNlp = NlpProcess.getNLPResult(userInput,false);
        ENLPResult enterStringNlp = NlpProcess.getNLPResult(enterString,false);

        timer.end();

        List<String> userInputTokens =  userInputNlp.getTokens();
        List<String> enterStringTokens = enterStringNlp.getTokens();
        List<String> userInputKeywords = userInputNlp.getKeywords();
        List<String> enterStringKeywords = enterStringNlp.getKeywords();


        double antonymDist = PolarityDist.getScore(userInputTokens, enterStringTokens);

        // The weight is scaled by the polarity score before the threshold test, e.g. weight 1.0
        // with polarity score 0.5 gives 0.5.
        penalty = penalty * antonymDist;


        // Pairs whose scaled weight falls below the threshold store that weight as their score and
        // skip the server call. With 0.5 against a threshold of 0.6, 0.5 is stored.
        if(penalty < scoreThreshold) {
            double score = penalty;
            synchronized (scoreMap) {
                if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey) < score) {
                    scoreMap.put(scoreKey, score);
                }
            }
            return timer.getTotalTime();
        }


        LOGGER.info("userInput: " + userInput
                + " Tokens: " + userInputNlp.getTokens()
                + " Keywords: " + userInputNlp.getKeywords()
                + " Polarity: " + userInputNlp.getPolarity()
                + " Pronouns: " + (userInputNlp.getPronouns() == null ? null : String.join(",", userInputNlp.getPronouns())));

        LOGGER.info("enterString: " + enterString
                + " Tokens: " + enterStringNlp.getTokens()
                + " Keywords: " + enterStringNlp.getKeywords()
                + " Polarity: " + enterStringNlp.getPolarity()
                + " Pronouns: " + (enterStringNlp.getPronouns() == null ? null : String.join(",", enterStringNlp.getPronouns())));

        // The score for this pair lands in scoreMap only when the server reply arrives.
        sentSimFutures.add(getScore(userInputTokens, userInputKeywords, enterStringTokens, enterStringKeywords, penalty, scoreMap, scoreKey));

        return timer.getTotalTime();
    }



    /**
     * Same decision path as the deprecated overload, but the map values are the compare results
     * themselves. Whenever a result wins a key, its score field is set under the lock and the
     * result is stored.
     */
    public void getSentenceScore(EnterStringCompareResult cr,
                                               double scoreThreshold,
                                               HashMap<String, EnterStringCompareResult> scoreMap,
                                               List<ListenableFuture> sentSimFutures) {
        String userInput = cr.refinedUserInput;
        String enterString = cr.refinedEnterString;
        String scoreKey = cr.key;
        double penalty = cr.weight;

        ENLPResult userInputNlp = cr.inputNlpResult;
        ENLPResult enterStringNlp = cr.enterStringNlpResult;

        // Reads the refined strings, key, weight and NLP results from cr; userInput and
        // enterString must be non-null.
        if(userInput.isEmpty() || enterString.isEmpty()) {
            double score = penalty * subStringPenalty;
            synchronized (scoreMap) {
                if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey).score < score) {
                    cr.score = score;
                    scoreMap.put(scoreKey, cr);
                }
            }
            return;
        }

        if(userInput.equals(enterString)) {
            double score = penalty * matchScore;
            synchronized (scoreMap) {
                if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey).score < score) {
                    cr.score = score;
                    scoreMap.put(scoreKey, cr);
                }
            }
            return ;
        }


        List<String> userInputTokens =  userInputNlp.getTokens();
        List<String> enterStringTokens = enterStringNlp.getTokens();
        List<String> userInputKeywords = userInputNlp.getKeywords();
        List<String> enterStringKeywords = enterStringNlp.getKeywords();


        // The polarity score comes from the tokens only; keywords are passed to the server
        // unchanged.
        double antonymDist = PolarityDist.getScore(userInputTokens, enterStringTokens);

        penalty = penalty * antonymDist;


        if(penalty < scoreThreshold) {
            double score = penalty;
            synchronized (scoreMap) {
                if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey).score < score) {
                    cr.score = score;
                    scoreMap.put(scoreKey, cr);
                }
            }
            return;
        }


        LOGGER.info("userInput: " + userInput
                + " Tokens: " + userInputTokens
                + " Keywords: " + userInputKeywords
                + " Polarity: " + userInputNlp.getPolarity()
                + " Pronouns: " + (userInputNlp.getPronouns() == null ? null : String.join(",", userInputNlp.getPronouns())));

        LOGGER.info("enterString: " + enterString
                + " Tokens: " + enterStringTokens
                + " Keywords: " + enterStringKeywords
                + " Polarity: " + enterStringNlp.getPolarity()
                + " Pronouns: " + (enterStringNlp.getPronouns() == null ? null : String.join(",", enterStringNlp.getPronouns())));

        // The future is added to the caller's list; cr may be stored with score -1 until the reply
        // is merged.
        sentSimFutures.add(getScore(userInputTokens, userInputKeywords, enterStringTokens, enterStringKeywords, penalty, scoreMap, scoreKey, cr));



    }

    /**
     * Builds the request, marks the key as pending and sends the request asynchronously. The reply
     * handler later raises the key's score if the scaled reply beats it.
     */
    @Deprecated
    private ListenableFuture getScore(List<String> seg1, List<String> key1, List<String> seg2, List<String> key2, double penalty, HashMap<String, Double> scoreMap, String scoreKey) {


        // Tokens and keywords are sent comma-joined and URL-encoded as query parameters.
        String request = server +
                "?src_seg=" + URLEncoder.encode(String.join(",", seg1), StandardCharsets.UTF_8) +
                "&tar_seg=" + URLEncoder.encode(String.join(",", seg2), StandardCharsets.UTF_8) +
                "&src_kw=" + URLEncoder.encode(String.join(",", key1), StandardCharsets.UTF_8) +
                "&tar_kw=" + URLEncoder.encode(String.join(",", key2), StandardCharsets.UTF_8);

        // A placeholder of -1 replaces only an absent key or one scored below -1, so a key is
        // present as soon as its request is sent.
        double preScore = -1;
        synchronized (scoreMap) {
            if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey) < preScore) {
                scoreMap.put(scoreKey, preScore);
            }
        }
        ListenableFuture f = asyncHttpClient.prepareGet(request).execute(new AsyncCompletionHandler<Integer>() {
            @Override
            public Integer onCompleted(Response response) throws Exception {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(response.getResponseBodyAsStream()));
                // Only the first line of the response body is read as the score.
                String line = in.readLine();

                double score = 0;

                // An unparsable or missing line is logged and leaves the score at 0. Because 0
                // beats the -1 placeholder, the key then ends at 0.
                try {
                    score = Double.valueOf(line);
                } catch(Exception e) {
                    LOGGER.info("Number Format Error:" + line + " URL: " + request);
                }

                // The reply is scaled by the polarity-adjusted weight, e.g. weight 0.8 with a
                // reply of 0.75 stores 0.6.
                score = penalty * score;
                synchronized (scoreMap) {
                    if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey) < score) {
                        scoreMap.put(scoreKey, score);
                    }
                }
                in.close();
                // The status code becomes the future's value; it is not checked before the body is
                // parsed.
                return response.getStatusCode();
            }

            // A timeout or connection error ends here without touching the map, so the key keeps
            // its -1 placeholder or any higher score.
            @Override
            public void onThrowable(Throwable t) {

            }
        });
        return f;
    }

    /**
     * Same flow as the deprecated version, except that cr.score is set whenever cr is stored. The
     * placeholder and the reply write to the same cr object.
     */
    private ListenableFuture getScore(List<String> seg1, List<String> key1, List<String> seg2, List<String> key2, double penalty, HashMap<String, EnterStringCompareResult> scoreMap, String scoreKey, EnterStringCompareResult cr) {


        String request = server +
                "?src_seg=" + URLEncoder.encode(String.join(",", seg1), StandardCharsets.UTF_8) +
                "&tar_seg=" + URLEncoder.encode(String.join(",", seg2), StandardCharsets.UTF_8) +
                "&src_kw=" + URLEncoder.encode(String.join(",", key1), StandardCharsets.UTF_8) +
                "&tar_kw=" + URLEncoder.encode(String.join(",", key2), StandardCharsets.UTF_8);

        double preScore = -1;
        synchronized (scoreMap) {
            // The -1 placeholder is written into cr only when it wins the key, so an earlier
            // higher entry for that key is left untouched.
            if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey).score < preScore) {
                cr.score = preScore;
                scoreMap.put(scoreKey, cr);
            }
        }
        ListenableFuture f = asyncHttpClient.prepareGet(request).execute(new AsyncCompletionHandler<Integer>() {
            @Override
            public Integer onCompleted(Response response) throws Exception {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(response.getResponseBodyAsStream()));
                String line = in.readLine();

                double score = 0;

                try {
                    score = Double.valueOf(line);
                } catch(Exception e) {
                    LOGGER.info("Number Format Error:" + line + " URL: " + request);
                }

                score = penalty * score;
                synchronized (scoreMap) {
                    if (!scoreMap.containsKey(scoreKey) || scoreMap.get(scoreKey).score < score) {
                        cr.score = score;
                        scoreMap.put(scoreKey, cr);
                    }
                }
                in.close();
                return response.getStatusCode();
            }

            @Override
            public void onThrowable(Throwable t) {

            }
        });
        return f;
    }

    /**
     * Shuts down the shared client; no request can be sent after this.
     */
    public void close() {
        asyncHttpClient.close();
    }
}
