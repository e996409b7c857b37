/*
 * Shows a local-only simulation of an alarm flow. Buttons create test events, and each event shows
 * its timeline along with actions that append steps or change its status. Events live in a
 * JSONArray stored as a string in private shared preferences, under a key built from the
 * organization, user and store ids, so each combination keeps its own list. Every change goes
 * through save(), which writes the whole array and rebuilds the queue view.
 */
package com.alratix.owner;

import android.app.Activity;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeSecurityView extends LinearLayout {
  private final Activity activity;
  private final String key;
  private JSONArray events;
  private final LinearLayout queue;

  NativeSecurityView(Activity activity, JSONObject config) {
    super(activity);
    this.activity = activity;
    // Missing ids become empty strings, e.g. only a userId of u1 gives ":u1:".
    key = config.optString("organizationId") + ":" +
        config.optString("userId") + ":" + config.optString("storeId");
    setOrientation(VERTICAL);
    // Stored data that cannot be parsed is replaced by an empty list, so construction does not
    // fail.
    try {
      events = new JSONArray(activity.getSharedPreferences("native-security-test", Activity.MODE_PRIVATE)
          .getString(key, "[]"));
    } catch (Exception ignored) {
      events = new JSONArray();
    }
    TextView notice = new TextView(activity);
    notice.setText("报警流程测试，仅保存在本机，不会联系警方、安保公司或真实联系人。");
    addView(notice);
    String[] types = {"非法闯入", "疑似盗窃", "暴力破坏", "员工隐藏求助"};
    for (String type : types) {
      Button button = new Button(activity);
      button.setText("模拟" + type);
      button.setOnClickListener(v -> {
        try {
          JSONObject event = new JSONObject()
              .put("id", UUID.randomUUID().toString())
              .put("type", type)
              .put("status", "待接警")
              .put("timeline", new JSONArray().put(now() + " 生成测试事件"));
          // The new event is placed first, so the newest events render at the top.
          JSONArray next = new JSONArray().put(event);
          for (int index = 0; index < events.length(); index++) next.put(events.get(index));
          events = next;
          save();
        } catch (JSONException error) {
          throw new IllegalStateException(error);
        }
      });
      addView(button);
    }
    queue = new LinearLayout(activity);
    queue.setOrientation(VERTICAL);
    addView(queue);
    render();
  }

  /**
   * Time in the DisplayTime.AUSTRALIA zone as month-day hour:minute, without a year.
   */
  private static String now() {
    return ZonedDateTime.now(ZoneId.of(DisplayTime.AUSTRALIA))
        .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
  }

  private void save() {
    activity.getSharedPreferences("native-security-test", Activity.MODE_PRIVATE)
        .edit().putString(key, events.toString()).apply();
    render();
  }

  /**
   * Rebuilds the list from events on every change; closed events show only their title and
   * timeline, and all others get four action buttons.
   */
  private void render() {
    queue.removeAllViews();
    for (int index = 0; index < events.length(); index++) {
      JSONObject event = events.optJSONObject(index);
      if (event == null) continue;
      TextView title = new TextView(activity);
      title.setText(event.optString("type") + " · " + event.optString("status"));
      title.setTextSize(17);
      title.setTypeface(null, Typeface.BOLD);
      queue.addView(title);
      JSONArray timeline = event.optJSONArray("timeline");
      if (timeline != null) for (int step = 0; step < timeline.length(); step++) {
        TextView item = new TextView(activity);
        item.setText(timeline.optString(step));
        queue.addView(item);
      }
      if (!event.optString("status").equals("已关闭")) {
        action(event, "确认接警", "处理中");
        action(event, "模拟联系店主", null);
        action(event, "模拟升级第二联系人", null);
        action(event, "关闭测试事件", "已关闭");
      }
    }
  }

  /**
   * Mutates the event object held inside events, then saves the whole array; a null nextStatus
   * only appends a timeline entry.
   */
  private void action(JSONObject event, String label, String nextStatus) {
    Button button = new Button(activity);
    button.setText(label);
    button.setOnClickListener(v -> {
      try {
        if (nextStatus != null) event.put("status", nextStatus);
        event.getJSONArray("timeline").put(now() + " " + label);
        save();
      } catch (JSONException error) {
        throw new IllegalStateException(error);
      }
    });
    queue.addView(button);
  }
}
