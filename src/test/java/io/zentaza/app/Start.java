/*
 * Replays the lines of the call file against one Dart with echo on, so events print as they arrive
 * between calls. A line is split into at most three words, and the third is kept whole as JSON
 * arguments. Lines that are blank, have a single word or begin with # are skipped.
 */
package io.zentaza.app;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: starts MainActivity and plays the Dart side for the lines of the file that
 * -Dcalls names. "CHANNEL METHOD [JSON arguments]" prints the call's reply; "listen CHANNEL" prints
 * what that channel sends from then on.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void run() throws Exception {
    Dart dart = new Dart();
    dart.echo = true;
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // The limit of three keeps any spaces inside the JSON arguments together as one word.
      String[] words = line.trim().split("\\s+", 3);
      if (words.length < 2 || words[0].startsWith("#")) {
        continue;
      }
      if (words[0].equals("listen")) {
        dart.listen(words[1]);
        System.out.println(line + " -> listening");
        continue;
      }
      // toJava turns the parsed JSON into the map and list types the channel carries. Without a
      // third word, the call is sent with null arguments.
      Object arguments = words.length > 2 ? toJava(new JSONTokener(words[2]).nextValue()) : null;
      Dart.Reply reply = dart.call(words[0], words[1], arguments);
      System.out.println(line + " -> " + (reply.text == null ? "no reply" : reply.text));
    }
    // Drains the looper once more so that events queued after the last line are still printed.
    Dart.idle();
  }

  /** JSON values as Flutter's codec gives them to Android: HashMap, ArrayList, Integer, Long, Double. */
  private static Object toJava(Object json) throws Exception {
    if (json instanceof JSONObject) {
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, toJava(((JSONObject) json).get(key)));
      }
      return map;
    }
    if (json instanceof JSONArray) {
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < ((JSONArray) json).length(); i++) {
        list.add(toJava(((JSONArray) json).get(i)));
      }
      return list;
    }
    // JSONObject.NULL becomes Java null. Strings, numbers and booleans pass through as org.json
    // parsed them.
    return json == JSONObject.NULL ? null : json;
  }
}
