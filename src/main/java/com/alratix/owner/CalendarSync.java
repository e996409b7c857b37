/*
 * Validates and merges incremental calendar responses that are keyed by an opaque sync cursor.
 * cursor returns a response's cursor only when its day grid is a contiguous run of 28 to 42 dates.
 * merge applies a partial response to a cached one only when the partial's baseCursor equals the
 * cached cursor. ahead decodes two cursors, each URL-safe Base64 JSON, and compares their "points"
 * position by position, so both cursors must share a baseline before their counters are compared.
 */
package com.alratix.owner;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 日历差量响应的基线校验与合并。 */
final class CalendarSync {
  /**
   * Base64 or JSON failures throw here, and ahead turns them into false.
   */
  private static JSONObject decode(String cursor) throws JSONException {
    return new JSONObject(new String(
        Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8));
  }

  /**
   * Matches scope and the first two strings of each point at the same index; the third element,
   * the counter, is left to ahead.
   */
  private static boolean sameBaseline(JSONObject a, JSONObject b) throws JSONException {
    JSONArray ap = a.getJSONArray("points"), bp = b.getJSONArray("points");
    if (!a.getString("scope").equals(b.getString("scope")) || ap.length() != bp.length()) return false;
    for (int i = 0; i < ap.length(); i++) {
      if (!ap.getJSONArray(i).getString(0).equals(bp.getJSONArray(i).getString(0))
          || !ap.getJSONArray(i).getString(1).equals(bp.getJSONArray(i).getString(1))) return false;
    }
    return true;
  }

  /** 本地是否更接近服务器写入点。 */
  static boolean ahead(JSONObject current, JSONObject candidate, String previousCursor) {
    try {
      JSONObject c = decode(cursor(current)), k = decode(cursor(candidate));
      JSONArray cp = c.getJSONArray("points"), kp = k.getJSONArray("points");
      // Applies only when a previous cursor is given and the current cursor is non-empty; an empty
      // previous cursor counts as a different baseline.
      boolean rollbackHint = previousCursor != null && !cursor(current).isEmpty()
          && (previousCursor.isEmpty() || !sameBaseline(c, decode(previousCursor)));
      // When the baselines differ, the counters cannot be compared, so the rollback hint alone
      // decides the result.
      if (!sameBaseline(c, k)) return rollbackHint;
      // "today" is compared as a string; pgPending counts only when both cursors carry it, and
      // fewer pending favours current.
      boolean hasNewer = c.getString("today").compareTo(k.getString("today")) > 0
          || c.has("pgPending") && k.has("pgPending") && c.getInt("pgPending") < k.getInt("pgPending");
      // Counters are parsed as BigInteger, so digit strings of any length compare numerically; one
      // counter behind the candidate vetoes everything else, e.g. (5,7) against (5,6) gives true,
      // while (5,7) against (6,6) gives false.
      for (int i = 0; i < cp.length(); i++) {
        int order = new java.math.BigInteger(cp.getJSONArray(i).getString(2))
            .compareTo(new java.math.BigInteger(kp.getJSONArray(i).getString(2)));
        if (order < 0) return false;
        if (order > 0) hasNewer = true;
      }
      return hasNewer;
    } catch (Exception e) {
      return false;
    }
  }

  /** 读取日历数据自带的差量基线；缺失、格式不一致或与 28 至 42 天的日历网格不匹配时返回空串。 */
  static String cursor(JSONObject response) {
    JSONObject data = response == null ? null : response.optJSONObject("data");
    JSONObject sync = data == null ? null : data.optJSONObject("sync");
    // The cursor must be a non-empty JSON string; a number is rejected rather than converted by
    // optString.
    if (sync == null || !(sync.opt("cursor") instanceof String) || sync.optString("cursor").isEmpty()) {
      return "";
    }
    JSONArray days = data.optJSONArray("days");
    if (days == null) return "";
    try {
      LocalDate start = LocalDate.parse(data.optString("gridFrom"));
      LocalDate end = LocalDate.parse(data.optString("gridThrough"));
      // The span is inclusive: a grid whose last date is 34 days after its first gives 35, which
      // needs exactly 35 day entries.
      long span = java.time.temporal.ChronoUnit.DAYS.between(start, end) + 1;
      if (span < 28 || span > 42 || days.length() != span) return "";
      for (int i = 0; i < days.length(); i++) {
        JSONObject day = days.optJSONObject(i);
        // Entry i must carry the date start plus i in ISO form, so any gap, repeat or reordering
        // drops the cursor.
        if (day == null || !start.plusDays(i).toString().equals(day.optString("date"))) return "";
      }
      return sync.optString("cursor");
    } catch (RuntimeException exception) {
      return "";
    }
  }

  /**
   * 应用差量响应；非差量响应原样返回，baseCursor 不匹配或差量数据不完整时抛出异常。
   */
  static JSONObject merge(JSONObject current, JSONObject delta) throws JSONException {
    JSONObject remoteData = delta.optJSONObject("data");
    JSONObject sync = remoteData == null ? null : remoteData.optJSONObject("sync");
    // Without sync.partial set to true the response is treated as full and replaces the cache
    // unchanged.
    if (sync == null || !sync.optBoolean("partial")) return delta;
    String baseline = cursor(current);
    JSONObject cachedData = current == null ? null : current.optJSONObject("data");
    // A non-empty baseline implies current and its data exist, so cachedData below is non-null.
    if (baseline.isEmpty() || !baseline.equals(sync.optString("baseCursor"))
        || !current.optString("cacheScope").equals(delta.optString("cacheScope"))) {
      throw new JSONException("日历同步标记不匹配");
    }
    // These fields fix the grid, so any change means the delta's dates cannot be placed onto the
    // cached days.
    for (String field : new String[] {"month", "gridFrom", "gridThrough", "timeZone"}) {
      if (!cachedData.optString(field).equals(remoteData.optString(field))) {
        throw new JSONException("日历范围已变化");
      }
    }
    JSONArray changed = remoteData.optJSONArray("days");
    if (changed == null) throw new JSONException("日历变化数据不完整");
    // LinkedHashMap keeps the cached grid order while changed days replace their entries in place.
    java.util.LinkedHashMap<String, JSONObject> days = new java.util.LinkedHashMap<>();
    JSONArray cached = cachedData.getJSONArray("days");
    for (int i = 0; i < cached.length(); i++) {
      JSONObject day = cached.getJSONObject(i);
      days.put(day.getString("date"), day);
    }
    java.util.HashSet<String> seen = new java.util.HashSet<>();
    for (int i = 0; i < changed.length(); i++) {
      JSONObject day = changed.getJSONObject(i);
      String date = day.getString("date");
      // A delta may only replace dates already in the cache, each at most once; a new or repeated
      // date rejects the whole delta.
      if (!days.containsKey(date) || !seen.add(date)) throw new JSONException("日历变化日期不正确");
      days.put(date, day);
    }
    // Round-tripping through a string yields a copy carrying the delta's other fields without
    // mutating delta.
    JSONObject merged = new JSONObject(delta.toString());
    JSONArray orderedDays = new JSONArray();
    for (JSONObject day : days.values()) orderedDays.put(day);
    merged.getJSONObject("data")
        .put("days", orderedDays)
        .put("sync", new JSONObject().put("cursor", sync.optString("cursor")));
    // Rechecking through cursor ensures the merged grid still passes the contiguous 28 to 42 day
    // check.
    if (cursor(merged).isEmpty()) throw new JSONException("日历同步标记不完整");
    return merged;
  }
}
