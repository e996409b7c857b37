/*
 * Filters and orders rows of a category table of up to three levels. scope keeps the rows of one
 * level, narrowed by core group, selected level-1 ids and a level-2 parent, and finds each row's
 * level-1 ancestor through parent links. sorted orders rows by name with a Chinese-locale collator
 * or by a metric value. nextSort cycles a column's sort state, and shareKey and quantityKey map
 * one metric name to a related key.
 */
package com.alratix.owner;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/** 品类表的过滤与排序。 */
final class CategoryTableModel {
  static final class Row {
    final String id, parentId, name, coreGroup;
    final int level;
    final Map<String, Double> metrics;

    Row(String id, String parentId, String name, String coreGroup, int level,
        Map<String, Double> metrics) {
      this.id = id;
      this.parentId = parentId;
      this.name = name;
      this.coreGroup = coreGroup;
      this.level = level;
      // Copies the map, so later changes to the caller's map do not reach the row.
      this.metrics = new HashMap<>(metrics);
    }

    Double value(String key) {
      Double value = metrics.get(key);
      // Missing, NaN and infinite values all count as absent.
      if (value == null || !Double.isFinite(value)) return null;
      return value;
    }
  }

  static Row find(List<Row> rows, String id) {
    for (Row row : rows) if (row.id.equals(id)) return row;
    return null;
  }

  /**
   * parent is either one level-1 id or a JSON array of ids; text that starts with "[" but fails to
   * parse stays a one-element list.
   */
  static List<Row> scope(List<Row> rows, int level, String parent,
      String l2Parent, String coreGroup) {
    List<Row> result = new ArrayList<>();
    Map<String, Row> byId = new HashMap<>();
    for (Row row : rows) byId.put(row.id, row);
    List<String> selectedL1 = new ArrayList<>();
    selectedL1.add(parent);
    if (parent.startsWith("[")) try {
      JSONArray selected = new JSONArray(parent);
      selectedL1.clear();
      for (int i = 0; i < selected.length(); i++) {
        selectedL1.add(selected.optString(i));
      }
    } catch (JSONException ignored) {
    }
    for (Row row : rows) {
      if (row.level != level) continue;
      // top becomes the level-1 ancestor: the row itself at level 1, its parent at level 2 and its
      // grandparent deeper down; a broken link gives null.
      Row top = byId.get(row.parentId);
      if (level == 1) top = row;
      else if (level != 2) top = top == null ? null : byId.get(top.parentId);
      // A non-empty coreGroup matches either the row's own group or its ancestor's group.
      if (!coreGroup.isEmpty() && !coreGroup.equals(row.coreGroup)
          && (top == null || !coreGroup.equals(top.coreGroup))) continue;
      // At level 1 only an array parent filters; a single id leaves level-1 rows unrestricted.
      if (level == 1 && parent.startsWith("[") && !selectedL1.contains(row.id)) continue;
      if (level == 2 && !parent.isEmpty() && !selectedL1.contains(row.parentId)) continue;
      if (level == 3 && !l2Parent.isEmpty() && !l2Parent.equals(row.parentId)) continue;
      if (level == 3 && !parent.isEmpty() && (top == null || !selectedL1.contains(top.id))) continue;
      result.add(row);
    }
    return result;
  }

  static List<Row> sorted(List<Row> source, String metric, boolean ascending) {
    List<Row> result = new ArrayList<>(source);
    Collator collator = Collator.getInstance(Locale.CHINA);
    if (metric.isEmpty()) return result;
    result.sort((left, right) -> {
      if (metric.equals("name")) {
        int order = collator.compare(left.name, right.name);
        return ascending ? order : -order;
      }
      Double a = left.value(metric), b = right.value(metric);
      // This branch ignores ascending, so absent values sort last in both directions, e.g. 3,
      // absent, 1 descending gives 3, 1, absent.
      if (a == null) return b == null ? 0 : 1;
      if (b == null) return -1;
      int order = Double.compare(a, b);
      return ascending ? order : -order;
    });
    return result;
  }

  static int nextSort(String activeMetric, int state, String clickedMetric) {
    // Clicking a new column, or one in state 0, gives 1; clicking the same column again moves 1 to
    // 2 and 2 to 0.
    if (!clickedMetric.equals(activeMetric) || state == 0) return 1;
    return state == 1 ? 2 : 0;
  }

  static String shareKey(String metric) {
    switch (metric) {
      case "grossProfitCents": return "grossProfitShareBps";
      case "inventoryValueCents": return "inventoryValueShareBps";
      // Both quantity metrics share one share key.
      case "standardQuantityPcs":
      case "salesQuantityPcs": return "quantityShareBps";
      default: return "salesShareBps";
    }
  }

  static String quantityKey(String metric) {
    // standardQuantityPcs reads its values from salesQuantityPcs; every other metric maps to
    // itself.
    return metric.equals("standardQuantityPcs") ? "salesQuantityPcs" : metric;
  }
}
