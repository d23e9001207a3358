package com.minevel.aiqua.sdk.notification;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A daily window, {"start":"HHmm","end":"HHmm"} in UTC, in which pushes are held back, as the push
 * booster reads it: both ends are inclusive, a start after the end wraps around midnight (e.g.
 * "2200" to "0600"), and equal ends mean no window.
 */
public class BlackoutWindow {
  private final int start;
  private final int end;

  private BlackoutWindow(int start, int end) {
    this.start = start;
    this.end = end;
  }

  public static BlackoutWindow fromJson(JSONObject json) throws BlackoutSchemaException {
    return new BlackoutWindow(parse(json, "start"), parse(json, "end"));
  }

  private static int parse(JSONObject json, String key) throws BlackoutSchemaException {
    String value = json.optString(key, "");
    // Exactly four digits; "600" or "06:00" are rejected.
    if (!value.matches("\\d{4}")) {
      throw new BlackoutSchemaException("Invalid blackout " + key + ": " + value);
    }
    int hhmm = Integer.parseInt(value);
    // Out of range: "2400", with hour 24, and "1260", with minute 60.
    if (hhmm / 100 > 23 || hhmm % 100 > 59) {
      throw new BlackoutSchemaException("Invalid blackout " + key + ": " + value);
    }
    return hhmm;
  }

  /** Whether the UTC time of day of nowMillis falls in the window. */
  public boolean contains(long nowMillis) {
    if (start == end) {
      return false;
    }
    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    calendar.setTimeInMillis(nowMillis);
    // HHmm as a number, e.g. 13:05 gives 1305, comparable to the ends.
    int time = calendar.get(Calendar.HOUR_OF_DAY) * 100 + calendar.get(Calendar.MINUTE);
    if (start > end) {
      // Wrapped window: with 2200 to 0600, 0130 gives 130 <= 600 and so is inside.
      return time >= start || time <= end;
    }
    return time >= start && time <= end;
  }
}
