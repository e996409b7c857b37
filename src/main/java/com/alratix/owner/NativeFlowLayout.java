/*
 * ViewGroup that places visible children left to right in rows separated by 8dp gaps, wrapping to
 * a new row when the next child would overflow. Columns are either fixed or derived from a minimum
 * cell width, and each child then gets an exact cell width; with no columns, children keep their
 * natural width up to the content width. A child as wide as the content takes a row of its own.
 * onMeasure sums row heights with the same break rules that onLayout later applies to the measured
 * sizes.
 */
package com.alratix.owner;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class NativeFlowLayout extends ViewGroup {
    /**
     * Both sizes are converted from dp to pixels once in the constructor using the display
     * density.
     */
    private final int gap;
    private final int minCell;
    /**
     * Zero means the count is derived from minCell.
     */
    private final int fixedColumns;

    NativeFlowLayout(Context context, int minCellDp) {
        this(context, minCellDp, 0);
    }

    NativeFlowLayout(Context context, int minCellDp, int columns) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        gap = Math.round(8 * density);
        minCell = Math.round(minCellDp * density);
        fixedColumns = columns;
    }

    @Override protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int contentWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        // E.g. 360px content, a 16px gap and a 100px minimum cell give (360 + 16) / (100 + 16) = 3
        // columns; with no fixed count and minCell 0 there is no grid.
        int columns = fixedColumns > 0 ? fixedColumns
            : minCell == 0 ? 0 : Math.max(1, (contentWidth + gap) / (minCell + gap));
        // For example, 360px of content in 3 columns with a 16px gap gives (360 - 2 * 16) / 3 = 109px
        // per cell.
        int cellWidth = columns == 0 ? 0 : (contentWidth - gap * (columns - 1)) / columns;
        int rowWidth = 0, rowHeight = 0, totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            // Only in grid mode, and only for a layout width of at least the content width;
            // MATCH_PARENT is negative and never counts.
            boolean fullWidth = cellWidth > 0 && child.getLayoutParams() != null &&
                child.getLayoutParams().width >= contentWidth;
            int widthUnit = fullWidth || columns == 0 ? contentWidth : cellWidth;
            int childWidthSpec = MeasureSpec.makeMeasureSpec(widthUnit, fullWidth || columns != 0 ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int childHeight = child.getMeasuredHeight();
            if (fullWidth) {
                // A full-width child closes any started row and sets rowWidth to the content
                // width, so the next child always wraps.
                if (rowWidth > 0) { totalHeight += rowHeight + gap; rowWidth = 0; rowHeight = 0; }
                rowHeight = Math.max(rowHeight, childHeight);
                rowWidth = contentWidth;
            } else {
                int childWidth = child.getMeasuredWidth();
                // The first child of a row never wraps; rowWidth includes a trailing gap, so two
                // 109px cells with a 16px gap give 250, and a third fits since 250 + 109 = 359 ≤
                // 360.
                if (rowWidth > 0 && rowWidth + childWidth > contentWidth) {
                    totalHeight += rowHeight + gap; rowWidth = 0; rowHeight = 0;
                }
                rowWidth += childWidth + gap;
                rowHeight = Math.max(rowHeight, childHeight);
            }
        }
        // Only finished rows are in totalHeight, so the last row's height is added here.
        int height = totalHeight + rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Computed relative to this view's left edge, matching the coordinates child.layout
        // expects.
        int contentRight = right - left - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // A child whose measured width reaches the content width is placed alone and stretched
            // to the right edge.
            if (childWidth >= contentRight - getPaddingLeft()) {
                if (x > getPaddingLeft()) { x = getPaddingLeft(); y += rowHeight + gap; rowHeight = 0; }
                child.layout(x, y, contentRight, y + childHeight);
                rowHeight = Math.max(rowHeight, childHeight);
                // Pushing x to the right edge forces the next child onto a new row.
                x = contentRight;
                continue;
            }
            // Same wrap rule as onMeasure, so placed rows match the measured height.
            if (x > getPaddingLeft() && x + childWidth > contentRight) {
                x = getPaddingLeft(); y += rowHeight + gap; rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + gap;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
