/*
 * Custom Android view that paints one icon scaled to its own size, in one of two modes fixed when
 * it is constructed. The String constructor loads and tints a drawable resource chosen by
 * vectorResource, and onDraw stretches it to the view bounds. The int constructor leaves vector
 * null, and onDraw then strokes one of the built-in shapes chosen by kind on a 24-unit grid.
 * setColor recolours whichever mode is active and requests a redraw.
 */
package com.alratix.owner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

/// Icon view that draws either a tinted vector drawable or a built-in stroked shape on a 24-unit grid.
final class OwnerIconView extends View {
    /**
     * Shape codes for the int constructor; a kind not listed here draws the default ruled-page
     * shape.
     */
    private static final int HOME = 0;
    private static final int GRID = 1;
    private static final int DOCUMENT = 2;
    private static final int MESSAGE = 3;
    private static final int USER = 4;
    private static final int PACKAGE = 5;
    private static final int CART = 6;
    /**
     * Set to -1 in drawable mode, but onDraw returns before reading kind whenever vector is set.
     */
    private final int kind;
    private final Drawable vector;
    private int color;
    /**
     * One Paint shared across draws; onDraw sets its colour and stroke settings again on every
     * pass before using it.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    OwnerIconView(Context context, int kind, int color) {
        super(context);
        this.kind = kind;
        this.vector = null;
        this.color = color;
    }

    /// Uses the vector drawable registered for the icon name, tinted with the given colour.
    OwnerIconView(Context context, String name, int color) {
        super(context);
        this.kind = -1;
        this.color = color;
        // mutate gives this view its own drawable state, so setTint does not recolour other
        // drawables loaded from the same resource.
        this.vector = context.getDrawable(vectorResource(name)).mutate();
        this.vector.setTint(color);
    }

    /**
     * The names match those from OwnerDirectoryStyle; an unknown name gets the layout-grid
     * drawable instead of failing.
     */
    private static int vectorResource(String name) {
        return switch (name) {
            case "boxes" -> R.drawable.owner_ui_boxes;
            case "calendar-range" -> R.drawable.owner_ui_calendar_range;
            case "store" -> R.drawable.owner_ui_store;
            case "database" -> R.drawable.owner_ui_database;
            case "package-plus" -> R.drawable.owner_ui_package_plus;
            case "shopping-cart" -> R.drawable.owner_ui_shopping_cart;
            case "clipboard-list" -> R.drawable.owner_ui_clipboard_list;
            case "package" -> R.drawable.owner_ui_package;
            case "users" -> R.drawable.owner_ui_users;
            case "tag" -> R.drawable.owner_ui_tag;
            case "triangle-alert" -> R.drawable.owner_ui_triangle_alert;
            case "layout-grid" -> R.drawable.owner_ui_layout_grid;
            case "messages-square" -> R.drawable.owner_ui_messages_square;
            case "chart-no-axes-column" -> R.drawable.owner_ui_chart_no_axes_column;
            case "trending-up" -> R.drawable.owner_ui_trending_up;
            case "warehouse" -> R.drawable.owner_ui_warehouse;
            case "clipboard-check" -> R.drawable.owner_ui_clipboard_check;
            case "folder-tree" -> R.drawable.owner_ui_folder_tree;
            case "file-chart-column" -> R.drawable.owner_ui_file_chart_column;
            case "tags" -> R.drawable.owner_ui_tags;
            case "shield-alert" -> R.drawable.owner_ui_shield_alert;
            case "shield-check" -> R.drawable.owner_ui_shield_check;
            case "user-round" -> R.drawable.owner_ui_user_round;
            case "eye" -> R.drawable.owner_ui_eye;
            case "lock" -> R.drawable.owner_ui_lock;
            case "book-open" -> R.drawable.owner_ui_book_open;
            case "link-2" -> R.drawable.owner_ui_link_2;
            case "plug" -> R.drawable.owner_ui_plug;
            case "network" -> R.drawable.owner_ui_network;
            case "receipt-text" -> R.drawable.owner_ui_receipt_text;
            case "coins" -> R.drawable.owner_ui_coins;
            case "scale" -> R.drawable.owner_ui_scale;
            case "wallet" -> R.drawable.owner_ui_wallet;
            case "receipt" -> R.drawable.owner_ui_receipt;
            case "credit-card" -> R.drawable.owner_ui_credit_card;
            case "scan-barcode" -> R.drawable.owner_ui_scan_barcode;
            case "truck" -> R.drawable.owner_ui_truck;
            case "cog" -> R.drawable.owner_ui_cog;
            case "arrow-left-right" -> R.drawable.owner_ui_arrow_left_right;
            case "flag" -> R.drawable.owner_ui_flag;
            case "package-check" -> R.drawable.owner_ui_package_check;
            case "sliders-horizontal" -> R.drawable.owner_ui_sliders_horizontal;
            case "banknote" -> R.drawable.owner_ui_banknote;
            case "package-x" -> R.drawable.owner_ui_package_x;
            case "hand-coins" -> R.drawable.owner_ui_hand_coins;
            case "calendar-days" -> R.drawable.owner_ui_calendar_days;
            case "clock" -> R.drawable.owner_ui_clock;
            case "monitor-smartphone" -> R.drawable.owner_ui_monitor_smartphone;
            case "building-2" -> R.drawable.owner_ui_building_2;
            case "settings-2" -> R.drawable.owner_ui_settings_2;
            case "shopping-bag" -> R.drawable.owner_ui_shopping_bag;
            case "list-tree" -> R.drawable.owner_ui_list_tree;
            case "upload" -> R.drawable.owner_ui_upload;
            case "calendar-check" -> R.drawable.owner_ui_calendar_check;
            case "notebook-text" -> R.drawable.owner_ui_notebook_text;
            case "badge-percent" -> R.drawable.owner_ui_badge_percent;
            case "key-round" -> R.drawable.owner_ui_key_round;
            case "badge-check" -> R.drawable.owner_ui_badge_check;
            default -> R.drawable.owner_ui_layout_grid;
        };
    }

    void setColor(int value) {
        // color feeds the shape mode and the tint feeds the drawable mode; invalidate schedules
        // onDraw so the change appears.
        color = value;
        if (vector != null) vector.setTint(value);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (vector != null) {
            // Bounds are set on every draw so the drawable follows size changes, and it fills the
            // whole view with no margin, unlike the shapes.
            vector.setBounds(0, 0, getWidth(), getHeight());
            vector.draw(canvas);
            return;
        }
        // Paired with the restore at the end, so the translate and scale affect only this icon.
        canvas.save();
        canvas.translate(getWidth() * 0.10f, getHeight() * 0.10f);
        // Maps the 24-unit grid onto the middle 80% of the view: in a 100-pixel view the origin
        // moves 10 pixels in and one unit becomes 100 × 0.8 / 24 ≈ 3.33 pixels, so unit 24 lands
        // at 90 pixels.
        canvas.scale(getWidth() * 0.80f / 24f, getHeight() * 0.80f / 24f);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        // Stroke width is in grid units and scales with the canvas, about 6 pixels in that
        // 100-pixel view.
        paint.setStrokeWidth(1.8f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // A fresh Path on each draw; cases that draw only rectangles, circles or lines leave it
        // empty.
        Path icon = new Path();
        switch (kind) {
            case HOME -> {
                icon.moveTo(2, 10); icon.lineTo(12, 2); icon.lineTo(22, 10);
                icon.moveTo(5, 8); icon.lineTo(5, 22); icon.lineTo(19, 22); icon.lineTo(19, 8);
                icon.moveTo(10, 22); icon.lineTo(10, 14); icon.lineTo(14, 14); icon.lineTo(14, 22);
                canvas.drawPath(icon, paint);
            }
            case GRID -> {
                for (int row = 0; row < 2; row++) {
                    for (int column = 0; column < 2; column++) {
                        // Columns and rows start at 3 and 14, giving two 7-unit squares with a
                        // 4-unit gap along each axis.
                        float left = 3 + column * 11;
                        float top = 3 + row * 11;
                        canvas.drawRoundRect(left, top, left + 7, top + 7, 1, 1, paint);
                    }
                }
            }
            case DOCUMENT -> {
                // Page outline with the top-right corner cut at (15,2)-(20,7), then the folded
                // flap drawn along that cut.
                icon.moveTo(6, 2); icon.lineTo(15, 2); icon.lineTo(20, 7); icon.lineTo(20, 22); icon.lineTo(6, 22); icon.close();
                icon.moveTo(15, 2); icon.lineTo(15, 7); icon.lineTo(20, 7);
                canvas.drawPath(icon, paint);
                for (int row = 0; row < 3; row++) {
                    // Three text rules at y 11, 14 and 17.
                    canvas.drawLine(9, 11 + row * 3, 16, 11 + row * 3, paint);
                }
            }
            case MESSAGE -> {
                canvas.drawRoundRect(2, 3, 22, 19, 6, 6, paint);
                // Open tail running from the bubble's bottom edge at x 8 down to (3,22) and back
                // up to (4,16).
                icon.moveTo(8, 19); icon.lineTo(3, 22); icon.lineTo(4, 16);
                canvas.drawPath(icon, paint);
            }
            case USER -> {
                canvas.drawCircle(12, 6, 4, paint);
                // The oval spans y 12 to 28; starting at 180 degrees and sweeping 180 draws its
                // upper half, from (4,20) over y 12 to (20,20), as shoulders under the head.
                canvas.drawArc(4, 12, 20, 28, 180, 180, false, paint);
            }
            case PACKAGE -> {
                icon.moveTo(3, 7); icon.lineTo(12, 2); icon.lineTo(21, 7); icon.lineTo(21, 18); icon.lineTo(12, 23); icon.lineTo(3, 18); icon.close();
                // Inner edges run from both top corners to the centre (12,12) and from there down
                // to the bottom vertex.
                icon.moveTo(3, 7); icon.lineTo(12, 12); icon.lineTo(21, 7); icon.moveTo(12, 12); icon.lineTo(12, 23);
                canvas.drawPath(icon, paint);
            }
            case CART -> {
                // Handle from (2,3), then the basket, left open and ending at (6,6); the wheels
                // sit at (9,21) and (19,21).
                icon.moveTo(2, 3); icon.lineTo(5, 3); icon.lineTo(8, 17); icon.lineTo(20, 17); icon.lineTo(22, 6); icon.lineTo(6, 6);
                canvas.drawPath(icon, paint);
                canvas.drawCircle(9, 21, 1, paint);
                canvas.drawCircle(19, 21, 1, paint);
            }
            default -> {
                // Fallback shape: a rounded frame with three lines at y 7, 12 and 17.
                canvas.drawRoundRect(3, 2, 21, 22, 2, 2, paint);
                for (int row = 0; row < 3; row++) {
                    canvas.drawLine(7, 7 + row * 5, 17, 7 + row * 5, paint);
                }
            }
        }
        // Restores the canvas state saved above so later drawing is not scaled.
        canvas.restore();
    }
}
