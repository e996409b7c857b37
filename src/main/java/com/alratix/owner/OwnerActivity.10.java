package com.alratix.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
    private LocalCache cache;
    private FrameLayout content;
    private JSONObject bootstrap;
    private JSONObject dashboard;
    /**
     * A single thread runs posted tasks one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<Integer, ScrollView> pages = new HashMap<>();
    private String scope = "";
    private int selected;
    /**
     * Background tasks capture this value before starting and drop their result if it has changed
     * by the time they finish. It is volatile because worker threads read it.
     */
    private volatile int epoch;
    private int dashboardTicket;
    private AndroidAppUpdater updater;
    private OwnerChrome chrome;
    private boolean offline;

    private void drawReportFacts(LinearLayout parent, JSONObject summary) {
        JSONObject facts = summary.optJSONObject("summary");
        if (facts == null) facts = summary;
        LinearLayout card = card();
        boolean largeFont = getResources().getConfiguration().fontScale > 1.3f;
        // Two cells per row only with font scale at most 1.3 and a width of at least 280dp.
        // Otherwise there is one cell per row.
        int perRow = !largeFont && windowWidthDp() >= 280 ? 2 : 1;
        LinearLayout rowView = null;
        int count = 0;
        for (String[] def : OwnerReportPresentation.FIELDS) {
            if (!facts.has(def[0])) continue;
            Object value = facts.opt(def[0]);
            // Only numbers and JSON null are shown. Strings, objects and arrays are skipped.
            if (value != JSONObject.NULL && !(value instanceof Number)) continue;
            // A new row starts every perRow cells. With 2 per row, cells 0, 2 and 4 each open a
            // row.
            if (count % perRow == 0) {
                rowView = row();
                rowView.setGravity(Gravity.TOP);
                card.addView(rowView);
            }
            LinearLayout item = column();
            item.setPadding(0, dp(6), dp(8), dp(6));
            item.addView(text(def[1], 13, gray()));
            TextView amount = text(reportDisplayField(facts, def[0]), 20, green());
            amount.setTypeface(null, Typeface.BOLD);
            item.addView(amount);
            rowView.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            count++;
        }
        // count > 0 guarantees rowView is set, and the card is added only if at least one fact was
        // drawn. For example, three facts at two per row leave one spacer in the last row.
        if (count > 0) {
            // Pad the last row so its cells keep the same width as the full rows.
            while (rowView.getChildCount() < perRow) {
                rowView.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            }
            parent.addView(card);
        }
    }
    private void drawReportRows(LinearLayout parent, JSONArray rows) {
        drawReportRows(parent, rows, null);
    }
    private void drawReportRows(LinearLayout parent, JSONArray rows, String orderPrefix) {
        // Null or empty input shows a placeholder line instead of cards.
        if (rows == null || rows.length() == 0) {
            parent.addView(text("当前范围暂无记录", 14, gray()));
            return;
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            String label = "";
            String name = "";
            // The first name key with a non-null, non-empty value becomes the label. The key is
            // remembered so the field grid does not repeat it.
            for (String key : OwnerReportPresentation.NAME_KEYS) {
                if (!row.isNull(key) && !row.optString(key).isEmpty()) {
                    name = key;
                    label = row.optString(key);
                    break;
                }
            }
            if (label.isEmpty()) {
                // The hour is zero-padded, for example hour 9 gives "09:00". The final fallback
                // numbers rows from 1.
                if (row.has("hour")) label = String.format(Locale.US, "%02d:00", row.optInt("hour"));
                else if (row.has("occurred_at")) label = displayField(row, "occurred_at");
                else label = "记录 " + (i + 1);
            }
            LinearLayout card = card();
            LinearLayout heading = row();
            TextView stranded = text(label, 15, Color.rgb(21, 32, 39));
            stranded.setTypeface(null, Typeface.BOLD);
            heading.addView(stranded, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            String amountKey = "";
            // Only the first amount key present is shown in the heading. has() is also true for
            // JSON null, so a null amount still claims the slot.
            for (String key : OwnerReportPresentation.AMOUNT_KEYS) {
                if (!row.has(key)) continue;
                amountKey = key;
                TextView amount = text(displayField(row, key), 20, green());
                amount.setTypeface(null, Typeface.BOLD);
                amount.setPadding(dp(8), 0, 0, 0);
                heading.addView(amount);
                break;
            }
            card.addView(heading);
            // Rows without a document_type are treated as orders.
            boolean orderRow = !row.has("document_type")
                    || "SALE".equals(row.optString("document_type"));
            // A heading becomes tappable only when a prefix is given, the row is a sale or has no
            // document_type, and both id and store_id are non-empty. The prefix must already carry
            // a query string, because parameters are appended with "&".
            if (orderPrefix != null && orderRow
                    && !row.isNull("id") && !row.optString("id").isEmpty()
                    && !row.isNull("store_id") && !row.optString("store_id").isEmpty()) {
                String orderRoute = orderPrefix
                        + "&orderId=" + encode(row.optString("id"))
                        + "&detailStoreId=" + encode(row.optString("store_id"));
                heading.setFocusable(true);
                heading.setContentDescription("查看订单 " + label);
                heading.setOnClickListener(click -> openOnline(orderRoute, 21));
            }
            boolean readable = !(getResources().getConfiguration().fontScale > 1.3f)
                    && windowWidthDp() >= 280;
            // Cells per row: 1 with font scale above 1.3 or a width under 280dp, 3 from 600dp,
            // otherwise 2.
            int perRow = !readable
                    ? 1
                    : windowWidthDp() >= 600
                            ? 3
                            : 2;
            LinearLayout rowView = null;
            int count = 0;
            for (String[] def : OwnerReportPresentation.FIELDS) {
                String key = def[0];
                if (!row.has(key)
                        || key.equals(amountKey)
                        || key.equals(name)
                        || (key.equals("store_name") && row.has("store_short_name"))) {
                    continue;
                }
                if (count % perRow == 0) {
                    rowView = row();
                    rowView.setGravity(Gravity.TOP);
                    card.addView(rowView);
                }
                LinearLayout item = column();
                item.setPadding(0, dp(6), dp(8), dp(2));
                item.addView(text(def[1], 12, gray()));
                item.addView(text(reportDisplayField(row, key), 14, Color.rgb(21, 32, 39)));
                rowView.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                count++;
            }
            // rowView stays null when the row has no extra fields. Otherwise the last row is
            // padded to full width.
            if (rowView != null) {
                while (rowView.getChildCount() < perRow) {
                    rowView.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
                }
            }
            JSONArray units = row.optJSONArray("units");
            if (units != null) for (int u = 0; u < units.length(); u++) {
                JSONObject unit = units.optJSONObject(u);
                if (unit != null) {
                    card.addView(text(unit.optString("unitCode") + " · " + unit.optString("barcode") + " · "
                            + format(unit, "effectivePriceCents", "money"), 13, gray()));
                }
            }
            parent.addView(card);
        }
    }
    /**
     * Each call rebuilds the whole detail view. Paging and searching call back in with new
     * arguments.
     */
    private void showCatalog(boolean inventory, int page, String query) {
        LinearLayout detail = detailBody(inventory ? "库存" : "商品");

        LinearLayout search = row();
        EditText value = new EditText(this);
        value.setSingleLine(true);
        value.setHint("搜索商品");
        value.setText(query);
        search.addView(value, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A new search always restarts from page 1.
        Button go = button("搜索", v -> showCatalog(inventory, 1, value.getText().toString()));
        search.addView(go);
        detail.addView(search);
        LinearLayout listHost = column();
        detail.addView(listHost);

        String resource = inventory ? "inventory" : "products";
        fetch(resource, "page=" + page + "&pageSize=50&q=" + encode(query), response -> {
            // A null response leaves the list as it was.
            if (response == null) return;
            listHost.removeAllViews();
            JSONArray productRows = response.optJSONArray("products");
            // The "products" array is preferred, and "items" is used when it is absent.
            drawRows(listHost, productRows == null ? response.optJSONArray("items") : productRows);

            JSONObject pagination = response.optJSONObject("pagination");
            if (pagination != null) {
                LinearLayout pager = row();
                if (page > 1) pager.addView(button("上一页", v -> showCatalog(inventory, page - 1, query)));
                pager.addView(text(
                        "第 " + page + " 页",
                        12,
                        gray()));
                if (page < catalogPageCount(pagination))
                    pager.addView(button("下一页", v -> showCatalog(inventory, page + 1, query)));
                listHost.addView(pager);
            }
        });
    }
    /**
     * The page count is read from page_count, then total_pages, then totalPages, and defaults to
     * 1. With none present, no "next" button is shown.
     */
    private static int catalogPageCount(JSONObject pagination) {
        return pagination.optInt("page_count",
                pagination.optInt("total_pages", pagination.optInt("totalPages", 1)));
    }
    private void renderMessages(LinearLayout list, int offset, boolean append) {
        fetch("messages", "limit=50&offset=" + offset, response -> {
            if (response == null) return;
            if (!append) list.removeAllViews();
            JSONArray items = response.optJSONArray("items");
            // Footer views are removed before new rows are added, so "more" and "send" stay at the
            // end and never appear twice. The loop walks backwards so removals don't shift indices
            // it has not visited yet.
            for (int i = list.getChildCount() - 1; i >= 0; i--) {
                if ("messages-footer".equals(list.getChildAt(i).getTag())) list.removeViewAt(i);
            }
            // The list counts as empty only when nothing is left after the footers are gone and
            // this page brought no items. An appended page with no items does not reset a list
            // that already has rows.
            boolean empty = list.getChildCount() == 0 && (items == null || items.length() == 0);
            list.setGravity(empty ? Gravity.CENTER : Gravity.TOP);
            // While empty, the list is stretched to the content height so the centred placeholder
            // sits mid-screen.
            list.setMinimumHeight(empty ? Math.max(0, content.getHeight()) : 0);
            chrome.setUnread(response.optInt("unread_count"));
            if (empty) {
                TextView centered = text("暂无消息", 14, gray());
                centered.setGravity(Gravity.CENTER);
                centered.setTag("messages-footer");
                list.addView(centered);
            }
            if (items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject message = items.optJSONObject(j);
                    LinearLayout row = card();
                    String messageTitle = message.optString("title");
                    row.addView(title(messageTitle));
                    // The preview falls back to "content" when "body" is absent.
                    TextView preview = text(message.optString("body",
                            message.optString("content")), 14, gray());
                    preview.setMaxLines(3);
                    preview.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(preview);
                    row.addView(text(message.optString("sender_label") + " · "
                            + displayField(message, "created_at"), 11, gray()));
                    row.setOnClickListener(view -> {
                        new AlertDialog.Builder(this)
                                .setTitle(messageTitle)
                                .setMessage(message.optString("body"))
                                .setPositiveButton("关闭", null)
                                .show();
                        markRead(message);
                    });
                    list.addView(row);
                }
            }
            if (response.optBoolean("has_more")) {
                // The next page starts at the server's next_offset and is appended below the
                // current rows.
                Button more = listButton("加载更多", view -> renderMessages(
                        list, response.optInt("next_offset"), true));
                more.setTag("messages-footer");
                list.addView(more);
            }
            // The send button appears only when sending is allowed. In the empty state it gets a
            // fixed size and is centred.
            if (bootstrap.optBoolean("canSendMessages")) {
                Button send = listButton("发送信息", view -> composeMessage());
                send.setTag("messages-footer");
                if (empty) {
                    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(160), dp(48));
                    sendParams.gravity = Gravity.CENTER_HORIZONTAL;
                    send.setLayoutParams(sendParams);
                }
                list.addView(send);
            }
        });
    }
    private void markRead(JSONObject message) {
        // Nothing is posted while offline or once read_at holds a value.
        if (offline || !message.isNull("read_at")) return;
        int generation = epoch;
        String id = message.optString("id");
        worker.execute(() -> {
            try {
                // The generation is checked before the network call and again on the UI thread, so
                // a change in between still discards the result.
                if (generation != epoch) return;
                LocalApi.Response response = LocalApi.post(
                        "/k1-api/customer-messages/" + id + "/read", new JSONObject());
                runOnUiThread(() -> {
                    if (generation != epoch) return;
                    // On 401 or 403 the session is invalidated and revalidated instead of treating
                    // the call as failed.
                    if (response.status == 401 || response.status == 403) {
                        invalidate();
                        validateSession();
                        return;
                    }
                    if (response.status >= 200 && response.status < 300 && response.body != null) {
                        try {
                            // Storing read_at on the message means reopening it returns early at
                            // the read_at check instead of posting again.
                            message.put("read_at", response.body.optString("read_at"));
                            refreshMessages();
                        } catch (Exception ignored) {}
                    }
                });
            } catch (Exception ignored) {}
        });
    }
    /**
     * Returns silently when there are no recipients. Offline use gets a toast instead.
     */
    private void composeMessage() {
        if (offline) { toast("请联网后发送消息"); return; }
        JSONArray stores = bootstrap.optJSONArray("messageRecipients");
        if (stores == null || stores.length() == 0) return;
        LinearLayout form = column();
        form.setPadding(dp(16), 0, dp(16), 0);
        EditText title = new EditText(this); title.setHint("标题"); title.setSingleLine(true);
        EditText body = new EditText(this); body.setHint("内容"); body.setMinLines(3);
        form.addView(title); form.addView(body); form.addView(text("接收门店", 14, gray()));
        CheckBox[] options = new CheckBox[stores.length()];
        for (int i = 0; i < options.length; i++) {
            options[i] = new CheckBox(this);
            options[i].setText(stores.optJSONObject(i).optString("name"));
            form.addView(options[i]);
        }
        ScrollView sheet = new ScrollView(this);
        sheet.addView(form);
        // The positive button gets a null listener here and its real one in the show listener,
        // because a listener passed to the builder would close the dialog even when validation
        // fails.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("发送信息").setView(sheet).setNegativeButton("取消", null)
                .setPositiveButton("发送", null)
                .create();
        // Identical content reuses its request id, so a retried send is not duplicated.
        final Map<String, String> requestIds = new HashMap<>();
        final int generation = epoch;
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                    if (generation != epoch) {
                        dialog.dismiss();
                        return;
                    }
                    JSONArray storeIds = new JSONArray();
                    for (int i = 0; i < options.length; i++) {
                        if (options[i].isChecked()) storeIds.put(stores.optJSONObject(i).optString("id"));
                    }
                    if (storeIds.length() == 0 || title.getText().toString().trim().isEmpty()
                            || body.getText().toString().trim().isEmpty()) {
                        toast("请填写标题、内容并选择接收门店"); return;
                    }
                    try {
                    JSONObject payload = new JSONObject()
                            .put("title", title.getText().toString())
                            .put("body", body.getText().toString())
                            .put("storeIds", storeIds);
                    // The fingerprint covers title, body and store ids, so editing any of them
                    // after a failed send produces a new request id, while an unchanged retry
                    // reuses the old one.
                    String fingerprint = LocalCachePolicy.hash(payload.toString());
                    String requestId = requestIds.get(fingerprint);
                    if (requestId == null) {
                        requestId = UUID.randomUUID().toString();
                        requestIds.put(fingerprint, requestId);
                    }
                    payload.put("clientRequestId", requestId);
                    // The button stays disabled while the request runs. It is re-enabled on every
                    // outcome except a stale generation.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    worker.execute(() -> {
                        try {
                            if (generation != epoch) return;
                            LocalApi.Response response = LocalApi.post(
                                    "/k1-api/headquarters/customer-messages", payload);
                            runOnUiThread(() -> {
                                if (generation != epoch) return;
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                if (response.status == 401 || response.status == 403) {
                                    dialog.dismiss();
                                    invalidate();
                                    validateSession();
                                    return;
                                }
                                if (response.status >= 200 && response.status < 300) {
                                    dialog.dismiss();
                                    toast("已发送");
                                    refreshMessages();
                                } else {
                                    toast("发送未完成，请重试");
                                }
                            });
                        } catch (Exception ignored) {
                            runOnUiThread(() -> {
                                if (generation != epoch) return;
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                toast("发送未完成，请重试");
                            });
                        }
                    });
                    } catch (Exception ignored) {
                        toast("发送未开始，请重试");
                    }
                }));
        dialog.show();
    }

    /**
     * Drops the cached messages resource and the built page 3. Tab 3 is redrawn only if it is the
     * one showing.
     */
    private void refreshMessages() {
        cache.removeResource(scope, "messages");
        pages.remove(3);
        if (selected == 3) showTab(3);
    }
    private void renderMy(LinearLayout root) {
        JSONObject profile = bootstrap.optJSONObject("profile");
        if (profile != null) {
            LinearLayout card = card();
            card.addView(title(profile.optString("displayName")));
            card.addView(text(profile.optString("organizationName"), 14, gray()));
            root.addView(card);
        }
        JSONArray links = bootstrap.optJSONArray("myLinks");
        if (links != null) for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            // The logout link is left out because the fixed logout button below handles it. The
            // password link always opens /retail/account, whatever its href says.
            if (!link.optString("key").equals("logout")) root.addView(listButton(link.optString("label"),
                    v -> openOnline(link.optString("key").equals("password")
                            ? "/retail/account" : link.optString("href"))));
        }
        root.addView(listButton("设置", v -> showCategorySettings()));
        root.addView(listButton("更新", v -> updater.checkManually()));
        root.addView(listButton("更新公告", v -> new AlertDialog.Builder(this)
                .setTitle("1.0.69 更新公告")
                .setMessage("首页关键指标移到销售日历上方，保留原有指标设置。")
                .setPositiveButton("关闭", null).show()));
        root.addView(listButton("关于", v -> new AlertDialog.Builder(this)
                .setTitle("K1 零售版").setMessage("当前版本 1.0.69")
                .setPositiveButton("关闭", null).show()));
        Button support = listButton("客服", v -> {});
        support.setEnabled(false); support.setTextColor(gray()); root.addView(support);
        // The session is invalidated first, and the login screen appears only after cookies are
        // removed and flushed, so the web session does not outlive the logout.
        root.addView(listButton("退出账号", v -> {
            invalidate();
            CookieManager.getInstance().removeAllCookies(ignored -> {
                CookieManager.getInstance().flush();
                showLogin();
            });
        }));
    }
    private void showCategorySettings() {
        LinearLayout detail = detailBody("设置");
        detail.addView(title("显示时区"));
        LinearLayout timeZone = row();
        Button melbourne = button("澳洲", v -> {});
        Button shanghai = button("中国", v -> {});
        Runnable updateZone = () -> {
            String zone = DisplayTime.zone(this);
            melbourne.setSelected(zone.equals("Australia/Melbourne"));
            shanghai.setSelected(zone.equals("Asia/Shanghai"));
            melbourne.setTextColor(melbourne.isSelected() ? green() : gray());
            shanghai.setTextColor(shanghai.isSelected() ? green() : gray());
        };
        // All built pages are cleared, so times drawn in the old zone are not reused.
        melbourne.setOnClickListener(v -> DisplayTime.select(this, "Australia/Melbourne", () -> {
            pages.clear();
            updateZone.run();
        }));
        shanghai.setOnClickListener(v -> DisplayTime.select(this, "Asia/Shanghai", () -> {
            pages.clear();
            updateZone.run();
        }));
        timeZone.addView(melbourne, new LinearLayout.LayoutParams(0, dp(44), 1));
        timeZone.addView(shanghai, new LinearLayout.LayoutParams(0, dp(44), 1));
        detail.addView(timeZone); updateZone.run();
        // Category settings appear only when the DAILY report is available.
        if (!hasReport("DAILY")) return;
        detail.addView(new OwnerCategorySettings(this, categoryPreference(), (mode, done, failed) ->
                fetch("dashboard", "dashboardCategoryGrouping=NAME&dashboardCategoryMode=" + mode, data -> {
                    JSONObject analytics = data == null ? null : data.optJSONObject("analytics");
                    JSONObject board = analytics == null ? null : analytics.optJSONObject("dashboard");
                    done.accept(board == null ? null : board.optJSONArray("coreCategories"));
                }, failed), () -> {
                    // The home page and dashboard data are dropped so tab 0 rebuilds with the
                    // saved mode.
                    dashboardTicket++;
                    pages.remove(0);
                    dashboard = null;
                    showTab(0);
                }));
    }
    /**
     * Metrics are shown in this fixed order. Keys ending in "cents" are formatted as money, the
     * rest as numbers.
     */
    private void drawFacts(LinearLayout parent, JSONObject facts) {
        JSONObject summary = facts.optJSONObject("summary");
        if (summary != null) facts = summary;
        LinearLayout card = card();
        String[] keys = {"net_sales_cents", "gross_sales_cents", "gross_profit_cents", "sales_cost_cents",
            "net_received_cents", "received_cents", "refunded_cents", "order_count",
            "quantity_pcs", "inventory_value_cents", "stock_pcs"};
        int count = 0;
        for (String key : keys) if (facts.has(key)) {
            card.addView(text(metricLabel(key) + "   "
                    + format(facts, key, key.endsWith("cents") ? "money" : "number"), 15, green()));
            count++;
        }
        if (count > 0) parent.addView(card);
    }

}
