package com.telvevel.function.service;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TimeInfoService {

    public Map<String, Object> checkTimeDuration(Map<String, Object> parameters) {
        // get current hour and check whether it lies in the configured range
        Calendar cal = Calendar.getInstance();
        Date date = new Date();
        cal.setTime(date);
        // Local hour, 0 to 23.
        int hours = cal.get(Calendar.HOUR_OF_DAY);
        try {
            // Missing or non-numeric hours return null through the catch.
            int startHour = Integer.parseInt(parameters.get("startHour").toString());
            int endHour = Integer.parseInt(parameters.get("endHour").toString());

            // same-day range, or a range wrapping past midnight
            if (endHour >= startHour) {
                //right time
                if (hours >= startHour && hours < endHour) {
                    // The start hour is inclusive and the end hour exclusive: 9 to 18 hits 9:00
                    // through 17:59, and equal bounds never hit.
                    System.out.println("TIME HIT!");
                } else {
                    return null;
                }
            } else {
                // A range wrapping past midnight, such as start 22 and end 6, hits hours 22-23 and
                // 0-5.
                if (hours < startHour && hours >= endHour) {
                    return null;
                }
            }
        } catch(Exception e) {
            return null;
        }
        // a non-null result means the current hour is within the range
        return new HashMap<String, Object>();
    }
}
