package com.elvenor.helpers;

import android.os.Bundle;

import com.google.gson.Gson;

import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

/**
 * Conversions shared by the helpers.
 */
public class TOSUtilities {
    /**
     * Whole numbers go in as longs and other numbers as doubles, the types analytics events take.
     * Anything else goes in as its string.
     */
    public static Bundle analyticsMapToBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Integer || value instanceof Long) {
                bundle.putLong(entry.getKey(), ((Number) value).longValue());
            } else if (value instanceof Number) {
                bundle.putDouble(entry.getKey(), ((Number) value).doubleValue());
            } else {
                bundle.putString(entry.getKey(), String.valueOf(value));
            }
        }
        return bundle;
    }

    /**
     * A missing map gives "{}".
     */
    public static String jsonStringFromDict(Map<?, ?> map) {
        return map == null ? "{}" : new Gson().toJson(map);
    }

    /**
     * Local calendar days from one microsecond timestamp to another: 23:59 to 00:01 the next day
     * is 1, while 00:01 to 23:59 of the same day is 0.
     */
    public static Integer calendarDayDiff(Long fromMicros, Long toMicros) {
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(
                Instant.ofEpochMilli(fromMicros / 1000).atZone(zone).toLocalDate(),
                Instant.ofEpochMilli(toMicros / 1000).atZone(zone).toLocalDate());
    }

    public static Map<String, String> invertStringMap(Map<String, String> map) {
        Map<String, String> inverted = new HashMap<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            inverted.put(entry.getValue(), entry.getKey());
        }
        return inverted;
    }
}
