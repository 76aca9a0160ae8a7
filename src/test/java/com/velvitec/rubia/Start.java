package com.velvitec.rubia;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and plays the Dart side from the calls file named by
 * -Dcalls: one call a line, a method name and an optional JSON argument. Prints each status
 * event and each answer.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host host = new Host(event -> System.out.println("event: " + event));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "calls.txt")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            Host.Answer answer = host.call(call[0], call.length > 1 ? fromJson(call[1]) : null);
            System.out.println("< " + (answer.text != null ? answer.text : "no answer"));
            // Late events of this call, such as the VPN thread's, arrive meanwhile.
            host.await(() -> false, 500);
        }
        host.stopService();
    }

    // A Dart argument from JSON: a string, a number, a boolean or a map.
    static Object fromJson(String json) throws Exception {
        Object value = new JSONTokener(json).nextValue();
        if (!(value instanceof JSONObject)) {
            return value;
        }
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, ((JSONObject) value).get(key));
        }
        return map;
    }
}
