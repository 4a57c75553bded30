/*
 * Decides from a user's logged scenario visits whether a scenario was entered within a recent
 * number of hours. checkUserPath returns an empty map to signal a match and null otherwise, with
 * the trigger parameter choosing which outcome counts as a match.
 */
package com.telvevel.function.service;

import com.telvevel.db.ScenarioDbAccess;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPathService {

    private static final Logger LOGGER = LoggerFactory.getLogger(UserPathService.class);
    private ScenarioDbAccess db = null;

    public UserPathService(ScenarioDbAccess db) {
        this.db = db;
    }

    public Map<String, Object> checkUserPath(Map<String, Object> parameters, String userId) {
        Map<String, Object> ret = new HashMap<>();
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // A missing scenario or period defaults to -1; a non-numeric value throws to the caller.
        int scenarioId = Integer.parseInt((String) parameters.getOrDefault("scenario", "-1"));
        int period = Integer.parseInt((String) parameters.getOrDefault("period","-1"));
        String trigger = (String) parameters.getOrDefault("trigger","no");

        // read from database
        Map<Integer, Long> userlogs = db.getUserPaths(userId);
        LOGGER.info("User logs: " + userlogs);

        // The period is in hours and is computed as a long, so period 24 is 86,400,000 ms. Trigger
        // "no" succeeds only without a recent visit, "yes" only with one, and any other value
        // always succeeds.
        if (userlogs != null && userlogs.containsKey(scenarioId) &&
                currentTime - userlogs.get(scenarioId) < period * 60L * 60 * 1000) {
            if (trigger.equals("no")) {
                ret = null;
            }
        } else {
            if (trigger.equals("yes")) {
                ret = null;
            }
        }

        return ret;
    }

}
