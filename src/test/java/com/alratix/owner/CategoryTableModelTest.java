/*
 * Tests the category table helpers on a fixed tree of eight rows over three levels. The helpers
 * filter rows by level, parent and core group, sort them by a metric or by name, and map metric
 * keys. Each row uses its id as its name.
 */
package com.alratix.owner;

import static com.alratix.owner.CategoryTableModel.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CategoryTableModelTest {
    private static Row row(String id, String parent, String core, int level, double sales) {
        // A negative sales argument leaves the metrics map empty, so that row has no sales value
        // at all.
        return new Row(id, parent, id, core, level, sales < 0 ? Map.of() : Map.of("sales", sales));
    }

    /**
     * The tree is a→a1→a1x and b→b1→b1x, with c as a childless top row and orphan pointing at a
     * missing parent. a has core X, b and c have Y, b1 has its own X, and c's sales is NaN.
     */
    private static final List<Row> ROWS = List.of(row("a", "", "X", 1, 3), row("b", "", "Y", 1, -1),
            row("c", "", "Y", 1, Double.NaN), row("a1", "a", "", 2, 1), row("b1", "b", "X", 2, 2),
            row("a1x", "a1", "", 3, 0), row("b1x", "b1", "", 3, 0), row("orphan", "gone", "", 3, 0));

    private static String ids(List<Row> rows) {
        return rows.stream().map(row -> row.id).collect(Collectors.joining(","));
    }

    private static String scope(int level, String parent, String l2, String core) {
        return ids(CategoryTableModel.scope(ROWS, level, parent, l2, core));
    }

    @Test
    public void parentFiltersByLevelOneIds() {
        // At level 1 a plain id does not filter and all top rows return, while a JSON array
        // narrows them.
        assertEquals("a,b,c", scope(1, "a", "", ""));
        assertEquals("b", scope(1, "[\"b\"]", "", ""));
        assertEquals("a1", scope(2, "a", "", ""));
        assertEquals("a1,b1", scope(2, "[\"a\",\"b\"]", "", ""));
        // An unparseable array matches nothing.
        assertEquals("", scope(2, "[a", "", ""));
        // At level 3, l2 picks the children of that row, a level-1 parent reaches its
        // grandchildren, and with no filter every level-3 row returns, the orphan included.
        assertEquals("b1x", scope(3, "", "b1", ""));
        assertEquals("a1x", scope(3, "a", "", ""));
        assertEquals("a1x,b1x,orphan", scope(3, "", "", ""));
    }

    @Test
    public void coreGroupMatchesRowOrTopAncestor() {
        // A row matches its own core or its top ancestor's: b1 matches X by itself and Y through
        // b, and a1 matches X through a.
        assertEquals("a1,b1", scope(2, "", "", "X"));
        assertEquals("b1", scope(2, "", "", "Y"));
        // b1x is not matched for X even though its parent b1 has X, so only the top ancestor is
        // consulted, not the middle row.
        assertEquals("a1x", scope(3, "", "", "X"));
    }

    @Test
    public void sortKeepsMissingValuesLast() {
        List<Row> rows = ROWS.subList(0, 5);
        // An empty key keeps the input order.
        assertEquals("a,b,c,a1,b1", ids(sorted(rows, "", true)));
        // Ascending sales gives a1 (1), b1 (2), a (3); b (no value) and c (NaN) stay last in both
        // directions.
        assertEquals("a1,b1,a,b,c", ids(sorted(rows, "sales", true)));
        assertEquals("a,b1,a1,b,c", ids(sorted(rows, "sales", false)));
        // Sorting by name uses the ids here.
        assertEquals("c,b1,b,a1,a", ids(sorted(rows, "name", false)));
    }

    @Test
    public void sortCyclesAndMetricKeysMap() {
        // For the same key the sort state cycles 1→2→0→1; a different key always starts at 1.
        assertEquals("201", "" + nextSort("m", 1, "m") + nextSort("m", 2, "m") + nextSort("m", 0, "m"));
        assertEquals(1, nextSort("n", 2, "m"));
        assertEquals("quantityShareBps", shareKey("standardQuantityPcs"));
        assertEquals("salesShareBps", shareKey("other"));
        assertEquals("salesQuantityPcs", quantityKey("standardQuantityPcs"));
        assertEquals("grossProfitCents", quantityKey("grossProfitCents"));
    }
}
