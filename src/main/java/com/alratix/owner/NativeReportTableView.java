/*
 * Draws a report described by JSON as a two-way scrolling table inside one custom View, with
 * frozen left columns and a header band that stay in place while the body scrolls. The constructor
 * derives column widths once, and measureRows turns per-row heights into prefix offsets. offsetX
 * and offsetY are the shared scroll state, and drag, fling, resize and accessibility scroll
 * actions all change them through move(), which clamps them. Taps and accessibility clicks are
 * mapped to a row and column, resolved to a source index and an optional action label, and
 * reported through RowAction. An AccessibilityNodeProvider exposes each visible cell as a virtual
 * grid item, using the same geometry as drawing.
 */
package com.alratix.owner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.OverScroller;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rows are read straight from the JSON on each draw and hit test. rowOffsets must be rebuilt
 * whenever rows changes, because rowAt, maxY, drawing and accessibility all index into it by row
 * position.
 */
final class NativeReportTableView extends View {

    /**
     * Receives this view as anchor and the row's source index, not its display position. The
     * action is the button label picked in the action column, or an empty string when there is no
     * action column or the call comes from accessibility.
     */
    interface RowAction {
        void open(View anchor, int index, String action);
    }

    private final JSONArray columns;
    private final JSONArray groups;
    private final JSONArray allRows;
    /**
     * Starts as allRows; setHideZero replaces it with a filtered copy.
     */
    private JSONArray rows;
    /**
     * Clamped to at least 1 and at most the column count, so 0 when there are no columns. For
     * example, 3 requested with 2 columns gives 2.
     */
    private final int frozenColumns;
    /**
     * -1 means no action column; when set, taps act only inside that column's buttons.
     */
    private final int actionColumn;
    private final float[] widths;
    private final float frozenWidth;
    private final float totalWidth;
    private final float header;
    private final float rowHeight;
    /**
     * rowOffsets[i] is the top of row i in body coordinates, and the last entry is the total body
     * height, so rowOffsets[row + 1] is valid for every row.
     */
    private float[] rowOffsets;
    private final float groupHeight;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final OverScroller fling;
    private final RowAction action;

    /**
     * Pixel scroll offsets kept in [0, maxX()] and [0, maxY()]; offsetX moves only the non-frozen
     * columns and offsetY only the body rows.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Virtual view id of the cell holding accessibility focus, or NO_ID.
     */
    private int accessibilityFocus = View.NO_ID;

    NativeReportTableView(Context context, JSONObject data, RowAction action) {
        super(context);
        this.action = action;
        density = getResources().getDisplayMetrics().density;
        // Missing columns or rows become empty arrays. groups stays null instead, which removes
        // the group band (groupHeight 0).
        columns = data.optJSONArray("columns") == null ? new JSONArray() : data.optJSONArray("columns");
        allRows = data.optJSONArray("rows") == null ? new JSONArray() : data.optJSONArray("rows");
        rows = allRows;
        groups = data.optJSONArray("groups");
        frozenColumns = Math.min(columns.length(), Math.max(1, data.optInt("frozenColumns", 1)));
        actionColumn = data.optInt("actionColumn", -1);
        widths = new float[columns.length()];
        float total = 0;
        for (int i = 0; i < widths.length; i++) {
            // JSON widths are in dp; the default is 144 for the first column and 112 for the
            // others.
            widths[i] = dp(columns.optJSONObject(i).optInt("width", i == 0 ? 144 : 112));
            total += widths[i];
        }
        float frozen = 0;
        // frozenWidth is the total width of all frozen columns. Every split between the fixed and
        // scrolling areas uses it.
        for (int i = 0; i < frozenColumns; i++) frozen += widths[i];
        frozenWidth = frozen;
        totalWidth = total;
        groupHeight = groups == null ? 0 : dp(32);
        // The header is 40dp of column labels, plus a 32dp group band when groups exist: 72dp with
        // groups, 40dp without.
        header = groupHeight + dp(40);
        rowHeight = dp(data.optInt("rowHeight", 36));
        // Must run after widths, frozenColumns, actionColumn and rowHeight are set, because row
        // measuring reads all of them.
        measureRows();
        setBackgroundColor(Color.WHITE);
        setFocusable(true);
        setContentDescription((data.optString("title", "报表") + "，" + rows.length() + " 行，" + columns.length() + " 列，可横向和纵向滚动"));
        fling = new OverScroller(context);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) {
                // Stops a running fling so a new touch holds the table still. Returning true lets
                // the detector report scroll, fling and tap for this gesture.
                fling.forceFinished(true);
                return true;
            }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Says whether a vertical drag still has room inside the table. dy < 0 scrolls
                // toward the top, so it needs offsetY > 0. The parent may intercept only when the
                // drag is mostly vertical and the table is already at that vertical edge.
                boolean movesInsideY = dy < 0 ? offsetY > 0 : offsetY < maxY();
                getParent().requestDisallowInterceptTouchEvent(Math.abs(dx) > Math.abs(dy) || movesInsideY);
                // GestureDetector gives distance as previous minus current, so dragging the finger
                // left (dx > 0) raises offsetX and reveals columns further right.
                move(offsetX + dx, offsetY + dy);
                return true;
            }

            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Velocities are negated for the same reason as in onScroll. The bounds are the
                // current scroll limits, and computeScroll applies each fling step.
                fling.fling((int) offsetX, (int) offsetY, (int) -vx, (int) -vy, 0, (int) maxX(), 0, (int) maxY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override public boolean onSingleTapUp(MotionEvent event) {
                performClick();
                // For a tap in the header, yInBody is negative and rowAt returns 0. Only the
                // explicit event.getY() < header test rejects those taps.
                int row = rowAt(event.getY() - header + offsetY);
                if (event.getY() < header || row < 0 || row >= rows.length() || action == null) return true;
                JSONObject rowData = rows.optJSONObject(row);
                int source = rowData.optInt("sourceIndex", -1);
                // When present, sourceIndices gives a per-column source and overrides the row-wide
                // sourceIndex.
                JSONArray sources = rowData.optJSONArray("sourceIndices");
                // Frozen columns do not scroll, so offsetX is added only to the right of them.
                // Example: frozenWidth 144, x 200, offsetX 300 gives table x 500.
                float xInTable = event.getX() + (event.getX() < frozenWidth ? 0 : offsetX);
                float edge = 0;
                int column = 0;
                // Walks cumulative right edges until one passes xInTable. Past the last column the
                // loop ends with column equal to widths.length.
                for (; column < widths.length; column++) {
                    edge += widths[column];
                    if (xInTable < edge) break;
                }
                if (sources != null) source = sources.optInt(column, -1);
                if (source < 0) return true;
                String selected = "";
                if (actionColumn >= 0) {
                    if (column != actionColumn) return true;
                    JSONArray actions = rowData.optJSONArray("actions");
                    // Starts 4dp inside the column, as drawRow does, so hit areas line up with the
                    // drawn buttons. Example at density 1: edge 400, width 160, buttons 60 and 80
                    // wide give left 244. Then x < 304 picks the first button, x < 384 the second,
                    // and x 390 picks none.
                    float left = edge - widths[column] + dp(4);
                    if (actions != null) {
                        for (int i = 0; i < actions.length(); i++) {
                            String item = actions.optString(i);
                            float width = buttonWidth(item);
                            if (xInTable < left + width) {
                                selected = item;
                                break;
                            }
                            left += width;
                        }
                    }
                    // With an action column, a tap that misses every button does nothing. Without
                    // one, the action is reported with an empty label.
                    if (selected.isEmpty()) return true;
                }
                action.open(NativeReportTableView.this, source, selected);
                return true;
            }
        });
    }

    /**
     * Converts dp to pixels; every JSON size goes through here.
     */
    private float dp(float value) { return value * density; }

    /**
     * Rebuilds from allRows each time, so turning hideZero off restores every row in its original
     * order. Rows with "zero" true are dropped only while hideZero is set. It scrolls back to the
     * top, and requestLayout follows because the measured height depends on the body height.
     */
    void setHideZero(boolean hideZero) {
        JSONArray visible = new JSONArray();
        for (int i = 0; i < allRows.length(); i++) {
            if (!hideZero || !allRows.optJSONObject(i).optBoolean("zero")) visible.put(allRows.optJSONObject(i));
        }
        rows = visible;
        measureRows();
        move(offsetX, 0);
        requestLayout();
    }

    private void measureRows() {
        rowOffsets = new float[rows.length() + 1];
        // Uses the same size and typeface as cell text, bold where drawRow draws the row bold, so
        // the wrap count matches what cell() draws.
        paint.setTextSize(dp(14));
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            paint.setTypeface(bold(row) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            // An explicit "height" is only a minimum; wrapped text can still make the row taller.
            float height = row.has("height") ? dp(row.optInt("height")) : rowHeight;
            JSONArray cells = row.optJSONArray("cells");
            if (cells != null) {
                for (int column = 0; column < widths.length; column++) {
                    // The action column holds buttons, not text, so it never adds height.
                    if (column == actionColumn) continue;
                    String alignment = columns.optJSONObject(column).optString("align", column < frozenColumns ? "left" : "right");
                    // Indent applies only to the last frozen column, matching drawRow.
                    int indent = column == frozenColumns - 1 ? row.optInt("indent", 0) : 0;
                    String[] lines = cellLines(cells.optString(column, "—"), widths[column], alignment, indent);
                    // Each line takes 19dp plus 8dp of padding. Example: three wrapped lines need
                    // 3*19+8 = 65dp, beating a 36dp default.
                    height = Math.max(height, lines.length * dp(19) + dp(8));
                }
            }
            // Prefix sum: each row's top is the previous top plus its height.
            rowOffsets[i + 1] = rowOffsets[i] + height;
        }
    }

    /**
     * Binary search for the first row whose bottom is below yInBody. Example with offsets
     * [0,36,72,108]: y 50 gives 1, a negative y gives 0, and y 108 or more gives rows.length().
     */
    private int rowAt(float yInBody) {
        int low = 0, high = rows.length();
        while (low < high) {
            int mid = (low + high) / 2;
            if (rowOffsets[mid + 1] <= yInBody) low = mid + 1;
            else high = mid;
        }
        return low;
    }

    /**
     * Frozen columns count on both sides of the subtraction, so this equals the non-frozen
     * overflow. Example: total 600 and view 400 allow 200px of scroll.
     */
    private float maxX() { return Math.max(0, totalWidth - getWidth()); }
    /**
     * The visible body is the view height minus the header; the result is 0 when all rows fit.
     */
    private float maxY() { return Math.max(0, rowOffsets[rows.length()] - (getHeight() - header)); }

    /**
     * Every scroll change goes through here so offsets stay in range, and then the view redraws.
     */
    private void move(float x, float y) {
        offsetX = Math.max(0, Math.min(maxX(), x));
        offsetY = Math.max(0, Math.min(maxY(), y));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        // Wants the header plus the whole body, at least one default row tall, capped at 60% of
        // the screen height (1200px on a 2000px screen). resolveSize then applies the parent's
        // constraints.
        int maximum = (int) Math.min(getResources().getDisplayMetrics().heightPixels * .6f, header + Math.max(rowHeight, rowOffsets[rows.length()]));
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(maximum, heightSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { move(offsetX, offsetY); }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Claims the gesture from scrolling parents whenever the table itself can scroll;
            // onScroll may hand it back later.
            getParent().requestDisallowInterceptTouchEvent(maxY() > 0 || maxX() > 0);
        }
        boolean handled = gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // Releases the claim at the end of each gesture so the next one starts fresh.
            getParent().requestDisallowInterceptTouchEvent(false);
        }
        if (handled || super.onTouchEvent(event)) return true;
        return false;
    }

    /**
     * Called from onSingleTapUp so View's normal click handling runs before the cell logic.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    @Override
    public void computeScroll() {
        // Called as part of drawing. While the fling runs, each frame moves to its current
        // position and asks for another frame.
        if (fling.computeScrollOffset()) {
            move(fling.getCurrX(), fling.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (widths.length == 0) return;
        int firstVisible = rowAt(offsetY);
        // The +1 includes a partly visible last row; the min keeps it within rows.length().
        int lastVisible = Math.min(rows.length(), rowAt(offsetY + getHeight() - header) + 1);
        canvas.save();
        // Order matters: scrolling body, then frozen body, then scrolling header, and finally
        // frozen header cells drawn with no clip. That way the frozen parts and the top-left
        // corner are never drawn over.
        canvas.clipRect(frozenWidth, header, getWidth(), getHeight());
        for (int i = firstVisible; i < lastVisible; i++) drawRow(canvas, i, false);
        canvas.restore();
        canvas.save();
        canvas.clipRect(0, header, frozenWidth, getHeight());
        for (int i = firstVisible; i < lastVisible; i++) drawRow(canvas, i, true);
        canvas.restore();
        canvas.save();
        canvas.clipRect(frozenWidth, 0, getWidth(), header);
        float x = frozenWidth - offsetX;
        for (int column = frozenColumns; column < widths.length; column++) {
            String label = columns.optJSONObject(column).optString("label");
            // Column labels sit below the group band, filling the rest of the header.
            cell(canvas, label, x, groupHeight, widths[column], header - groupHeight, 0xFFF1F5F9, true, columns.optJSONObject(column).optString("align", "right"), 0);
            x += widths[column];
        }
        if (groups != null) {
            float groupX = frozenWidth - offsetX;
            // Groups take consecutive spans starting at the first scrolling column, cut off at the
            // last column. Example: one frozen column and spans 2 and 3 give columns 1–2 and 3–5.
            int column = frozenColumns;
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                int span = Math.min(widths.length, column + group.optInt("span", 1));
                float spanWidth = 0;
                for (; column < span; column++) spanWidth += widths[column];
                cell(canvas, group.optString("label"), groupX, 0, spanWidth, groupHeight, 0xFFF1F5F9, true, "center", 0);
                groupX += spanWidth;
            }
        }
        canvas.restore();
        x = 0;
        // Frozen header cells fill the full header height, including the group band area.
        for (int i = 0; i < frozenColumns; i++) {
            cell(canvas, columns.optJSONObject(i).optString("label"), x, 0, widths[i], header, 0xFFF1F5F9, true, columns.optJSONObject(i).optString("align", "left"), 0);
            x += widths[i];
        }
        if (rows.length() == 0) {
            paint.setColor(0xFF64748B);
            paint.setTextSize(dp(14));
            paint.setTypeface(Typeface.DEFAULT);
            canvas.drawText("暂无记录", dp(12), header + dp(24), paint);
        }
    }

    /**
     * && binds tighter than ||, so expense rows are bold only when there are exactly two frozen
     * columns, while total and highlight rows are always bold.
     */
    private boolean bold(JSONObject row) {
        String tone = row.optString("tone");
        return tone.equals("total") || tone.equals("highlight") || tone.equals("expense") && frozenColumns == 2;
    }

    /**
     * Draws either the frozen part (frozen true) or the scrolling part of one row, in view
     * coordinates.
     */
    private void drawRow(Canvas canvas, int row, boolean frozen) {
        JSONObject data = rows.optJSONObject(row);
        JSONArray cells = data.optJSONArray("cells");
        if (cells == null) return;
        String tone = data.optString("tone");
        boolean bold = bold(data);
        float top = header + rowOffsets[row] - offsetY;
        float height = rowOffsets[row + 1] - rowOffsets[row];
        JSONArray colors = data.optJSONArray("colors");
        float x = frozen ? 0 : frozenWidth - offsetX;
        int start = frozen ? 0 : frozenColumns;
        int end = frozen ? frozenColumns : widths.length;
        for (int i = start; i < end; i++) {
            int fill = color(tone);
            // A non-empty "colors" entry overrides the tone's background for that cell.
            // Color.parseColor throws IllegalArgumentException on an unparsable string.
            if (colors != null && !colors.optString(i).isEmpty()) fill = Color.parseColor(colors.optString(i));
            // The action cell gets its background and border only; its buttons are drawn on top
            // below.
            String text = i == actionColumn ? "" : cells.optString(i, "—");
            int indent = i == frozenColumns - 1 ? data.optInt("indent", 0) : 0;
            cell(canvas, text, x, top, widths[i], height, fill, bold, columns.optJSONObject(i).optString("align", i < frozenColumns ? "left" : "right"), indent);
            if (i == actionColumn) {
                JSONArray actions = data.optJSONArray("actions");
                float left = x + dp(4);
                if (actions != null) {
                    for (int j = 0; j < actions.length(); j++) {
                        String label = actions.optString(j);
                        float width = buttonWidth(label);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(0xFFCBD5E1);
                        canvas.drawRoundRect(left + dp(2), top + dp(3), left + width - dp(2), top + height - dp(3), dp(6), dp(6), paint);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTextSize(dp(13));
                        paint.setTypeface(Typeface.DEFAULT);
                        paint.setColor(0xFF00705C);
                        Paint.FontMetrics m = paint.getFontMetrics();
                        // FontMetrics.top is negative, so this baseline centres the glyph box
                        // vertically in the row.
                        canvas.drawText(label, left + dp(10), top + (height - m.bottom - m.top) / 2, paint);
                        left += width;
                    }
                }
            }
            x += widths[i];
        }
    }

    /**
     * Shared by drawing and tap hit-testing so button extents agree. It changes the paint's size
     * and typeface, so later text drawing sets its own again.
     */
    private float buttonWidth(String label) {
        paint.setTextSize(dp(13));
        paint.setTypeface(Typeface.DEFAULT);
        return paint.measureText(label) + dp(24);
    }

    /**
     * Background colour for a row tone; unknown or empty tones are white.
     */
    private int color(String tone) {
        switch (tone) {
            case "expense": return 0xFFF0F9FF;
            case "balance": return 0xFFFEFCE8;
            case "highlight": return 0xFFFEF3C7;
            case "total": return 0xFFFEE2E2;
            case "muted": return 0xFFF1F5F9;
            default: return Color.WHITE;
        }
    }

    /**
     * Fills and outlines the cell, then draws its text lines clipped 2dp inside the border, with
     * the block centred vertically.
     */
    private void cell(Canvas canvas, String text, float x, float y, float width, float height, int background, boolean bold, String alignment, int indent) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(background);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(.7f));
        paint.setColor(0xFFCBD5E1);
        canvas.drawRect(new RectF(x, y, x + width, y + height), paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.save();
        canvas.clipRect(x + dp(2), y + dp(1), x + width - dp(2), y + height - dp(1));
        // Dark red text on the total background, white on dark backgrounds (luminance below .35),
        // near-black otherwise.
        paint.setColor(background == 0xFFFEE2E2 ? 0xFF450A0A : Color.luminance(background) < .35f ? Color.WHITE : 0xFF152027);
        paint.setTextSize(dp(14));
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        String[] lines = cellLines(text, width, alignment, indent);
        Paint.FontMetrics m = paint.getFontMetrics();
        float lineHeight = dp(19);
        // Centres the whole block of lines, then centres each glyph inside its 19dp line. Example:
        // a 36dp cell with one line starts the line box 8.5dp down.
        float baseline = y + (height - lines.length * lineHeight) / 2 + (lineHeight - m.bottom - m.top) / 2;
        for (String line : lines) {
            // Left-aligned and multi-line text is ellipsized to fit beside the padding and indent.
            // A single right- or centre-aligned line is only clipped.
            if (alignment.equals("left") || lines.length > 1) {
                line = TextUtils.ellipsize(line, new TextPaint(paint), Math.max(0, width - dp(16 + indent * 12)), TextUtils.TruncateAt.END).toString();
            }
            float logicalWidth = paint.measureText(line);
            // Left text starts 8dp plus 12dp per indent level; right text ends 8dp from the right
            // edge.
            float baselineX = alignment.equals("left") ? x + dp(8 + indent * 12)
                    : alignment.equals("center") ? x + (width - logicalWidth) / 2
                    : x + width - dp(8) - logicalWidth;
            canvas.drawText(line, baselineX, baseline, paint);
            baseline += lineHeight;
        }
        canvas.restore();
    }

    /**
     * Splits on newlines, keeping empty lines because of the -1 limit, after passing the text
     * through DisplayTime.text. Only left-aligned text is wrapped, using the paint's current size
     * and typeface, so callers set those first.
     */
    private String[] cellLines(String text, float width, String alignment, int indent) {
        ArrayList<String> result = new ArrayList<>();
        for (String source : DisplayTime.text(getContext(), text).split("\n", -1)) {
            if (!alignment.equals("left") || source.isEmpty()) {
                result.add(source);
                continue;
            }
            String remaining = source;
            while (!remaining.isEmpty()) {
                // The 14dp floor keeps very narrow or deeply indented columns usable. Taking at
                // least one character means every pass shortens the text, so the loop ends.
                int count = Math.max(1, paint.breakText(remaining, true,
                        Math.max(dp(14), width - dp(16 + indent * 12)), null));
                result.add(remaining.substring(0, count));
                remaining = remaining.substring(count);
            }
        }
        return result.toArray(new String[0]);
    }

    // Virtual view ids: (row + 1) * columnCount + column + 1, where row -1 is the header row.
    @Override
    public AccessibilityNodeProvider getAccessibilityNodeProvider() {
        return new AccessibilityNodeProvider() {
            @Override
            public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
                // The host node is a grid with one extra row for the header, and it lists only the
                // cells with visible bounds as children.
                if (virtualViewId == HOST_VIEW_ID) {
                    AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
                    onInitializeAccessibilityNodeInfo(root);
                    root.setSource(NativeReportTableView.this);
                    root.setClassName("android.widget.GridView");
                    root.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(
                            rows.length() + 1, columns.length(), false));
                    root.setScrollable(maxX() > 0 || maxY() > 0);
                    for (int row = -1; row < rows.length(); row++) {
                        // Skips body rows wholly above or below the visible body area.
                        if (row >= 0 && header + rowOffsets[row + 1] - offsetY < header) continue;
                        if (row >= 0 && header + rowOffsets[row] - offsetY > getHeight()) continue;
                        for (int column = 0; column < widths.length; column++) {
                            if (!bounds(row, column).isEmpty()) {
                                root.addChild(NativeReportTableView.this,
                                        (row + 1) * widths.length + column + 1);
                            }
                        }
                    }
                    root.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD);
                    root.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD);
                    root.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT);
                    root.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT);
                    return root;
                }
                // Ids start at 1, so 0 and negative ids name no cell. Example with 3 columns: id 8
                // gives zeroBased 7, display row 2 (body row 1) and column 1.
                if (virtualViewId <= 0 || widths.length == 0) return null;
                int zeroBased = virtualViewId - 1;
                int displayRow = zeroBased / widths.length;
                int row = displayRow - 1;
                int column = zeroBased % widths.length;
                if (row >= rows.length()) return null;
                JSONObject rowData = row >= 0 ? rows.optJSONObject(row) : null;
                String columnLabel = columns.optJSONObject(column).optString("label");
                // A row without cells, which drawRow leaves blank, reads as "—" like a missing cell.
                JSONArray cells = row < 0 ? null : rowData.optJSONArray("cells");
                String value = row < 0 ? columnLabel :
                        DisplayTime.text(getContext(), cells == null ? "—" : cells.optString(column, "—"));
                AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
                node.setSource(NativeReportTableView.this, virtualViewId);
                node.setParent(NativeReportTableView.this);
                node.setPackageName(getContext().getPackageName());
                node.setClassName("android.widget.TextView");
                // Header cells read their label; body cells read the column label, then the value.
                node.setText(row < 0 ? columnLabel : columnLabel + "，" + value);
                node.setEnabled(true);
                node.setFocusable(true);
                node.setCollectionItemInfo(AccessibilityNodeInfo.CollectionItemInfo.obtain(
                        displayRow, 1, column, 1, row < 0));
                Rect nodeBounds = bounds(row, column);
                node.setBoundsInParent(nodeBounds);
                node.setVisibleToUser(isShown() && !nodeBounds.isEmpty());
                int[] screenOffset = new int[2];
                getLocationOnScreen(screenOffset);
                nodeBounds.offset(screenOffset[0], screenOffset[1]);
                node.setBoundsInScreen(nodeBounds);
                // Same rule as a tap: the cell needs a source index, and with an action column
                // only that column counts.
                boolean clickable = rowData != null && source(rowData, column) >= 0
                        && (actionColumn < 0 || column == actionColumn);
                node.setClickable(clickable);
                if (clickable) node.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK);
                // Focus is tracked in this view, and each node offers whichever of focus or
                // clear-focus applies.
                node.setAccessibilityFocused(accessibilityFocus == virtualViewId);
                node.addAction(accessibilityFocus == virtualViewId
                        ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                        : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                return node;
            }

            @Override
            public boolean performAction(int virtualViewId, int actionId, Bundle arguments) {
                if (virtualViewId == HOST_VIEW_ID) {
                    if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) {
                        // Scrolls one page of body height; move clamps at the ends.
                        move(offsetX, offsetY + getHeight() - header);
                        return true;
                    }
                    if (actionId == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                        move(offsetX, offsetY - getHeight() + header);
                        return true;
                    }
                    if (actionId == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_LEFT.getId()) {
                        // A horizontal page is the width of the scrolling area beside the frozen
                        // columns.
                        move(offsetX - getWidth() + frozenWidth, offsetY);
                        return true;
                    }
                    if (actionId == AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_RIGHT.getId()) {
                        move(offsetX + getWidth() - frozenWidth, offsetY);
                        return true;
                    }
                    return false;
                }
                if (virtualViewId <= 0 || widths.length == 0) return false;
                int zeroBased = virtualViewId - 1;
                int row = zeroBased / widths.length - 1;
                int column = zeroBased % widths.length;
                // Focus actions are handled before the row checks, so header cells can take focus
                // too.
                if (actionId == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                    accessibilityFocus = virtualViewId;
                    invalidate();
                    return true;
                }
                if (actionId == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                    accessibilityFocus = View.NO_ID;
                    invalidate();
                    return true;
                }
                // Only body rows click. The action is reported with an empty label, even in the
                // action column where a tap needs a button.
                if (actionId != AccessibilityNodeInfo.ACTION_CLICK || row < 0 || row >= rows.length() || action == null) return false;
                int source = source(rows.optJSONObject(row), column);
                if (source < 0 || (actionColumn >= 0 && column != actionColumn)) return false;
                action.open(NativeReportTableView.this, source, "");
                return true;
            }
        };
    }

    /**
     * Mirrors the tap lookup: a per-column sourceIndices entry if present, otherwise sourceIndex,
     * otherwise -1.
     */
    private int source(JSONObject row, int column) {
        JSONArray values = row.optJSONArray("sourceIndices");
        return values == null ? row.optInt("sourceIndex", -1) : values.optInt(column, -1);
    }

    /**
     * Gives a cell's rectangle in view coordinates, shifted by scroll for non-frozen columns and
     * body rows. Example: a header cell (row -1) starts at top 0 and spans the full header height.
     */
    private Rect bounds(int row, int column) {
        float left = 0;
        for (int index = 0; index < column; index++) left += widths[index];
        if (column >= frozenColumns) left -= offsetX;
        float top = row < 0 ? 0 : header + rowOffsets[row] - offsetY;
        float height = row < 0 ? header : rowOffsets[row + 1] - rowOffsets[row];
        Rect result = new Rect((int) left, (int) top,
                (int) (left + widths[column]), (int) (top + height));
        // Keeps only the part inside the area where the cell is drawn: frozen columns from x 0,
        // others from frozenWidth; the header inside the header band, body rows below it. An empty
        // result means the cell is off screen.
        if (!result.intersect(column < frozenColumns ? 0 : (int) frozenWidth,
                row >= 0 ? (int) header : 0, getWidth(), row < 0 ? (int) header : getHeight())) {
            result.setEmpty();
        }
        return result;
    }
}
