/*
 * Builds a scrollable product picker: one card per JSON product, stacked or two per row, each with
 * a checkbox, a title that toggles a detail section, a barcode/stock line, a three-cell price
 * strip and a "更多" link to an actions dialog. Selection is the set of checked cards plus
 * extraSelection, which holds chosen ids that have no card on this page. Every selection change
 * ends in updateSelection, which redraws the counter and both pills and reports the id set through
 * onSelection. Saved selection and expansion are restored only when the bundle's context string
 * equals the presentation key passed in. The changing flag batches bulk checkbox changes into one
 * update.
 */
package com.alratix.owner;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All content is built in the constructor. The maps below are keyed by product id in card order,
 * and a later card with the same id replaces the earlier entry.
 */
final class NativeProductCatalogView extends LinearLayout {
    /**
     * When true, attachCard puts cards two to a horizontal row instead of one per row.
     */
    private final boolean twoColumns;

    /**
     * Receives the chosen operation label and its product when a row in the actions dialog is
     * tapped.
     */
    private final BiConsumer<String, JSONObject> open;

    private final TextView selection;

    /**
     * Caption counts the raw array length. Painted active only when every page checkbox is
     * checked.
     */
    private final Pill pagePill;

    /**
     * Painted active when page plus extra selections reach categoryTotal.
     */
    private final Pill catPill;

    /**
     * Holds every card's checkbox, including cards whose id came out empty, so page counts and
     * togglePage cover them even though the id maps below do not.
     */
    private final List<CheckBox> checks = new ArrayList<>();

    private final Map<String, CheckBox> productChecks = new LinkedHashMap<>();

    private final Map<String, View> productCards = new LinkedHashMap<>();

    private final Map<String, String> productNames = new LinkedHashMap<>();

    /** 每个商品的 [现金, 刷卡, 进价] 价格单元，供 applyPrices 回填。 */
    private final Map<String, TextView[]> priceSlots = new LinkedHashMap<>();
    /**
     * Filled only for products whose category value is present, so it can hold fewer entries than
     * productNames.
     */
    private final Map<String, String> productCategories = new LinkedHashMap<>();

    /**
     * Saved ids that also belong to a product on this page. Empty when the bundle is absent or its
     * context does not match.
     */
    private final Set<String> restoredSelection;

    /**
     * Ids the caller wants checked. Ids with a card here are checked in addProduct, and the rest
     * move to extraSelection.
     */
    private final Set<String> preselected;

    private final Set<String> restoredExpansion;

    /**
     * Selected ids with no checkbox on this page. They count toward totals and are reported with
     * the checked ids. Cleared by applyCategorySelection, and an id leaves it when a card with
     * that id is unchecked.
     */
    private final Set<String> extraSelection = new LinkedHashSet<>();

    private final String categoryLabel;

    /**
     * Clamped to zero or more. Zero disables the category pill's action and keeps it unpainted.
     */
    private final int categoryTotal;

    private final BiConsumer<String, Set<String>> onSelection;

    private final Map<String, View> productDetails = new LinkedHashMap<>();

    private Runnable categorySelectHandler;

    /**
     * While true, checkbox listeners still recolor cards but skip updateSelection, so a bulk
     * change produces a single recount and a single callback.
     */
    private boolean changing;

    /**
     * Current row in two-column mode. gridCount is how many cards it already holds, 0 to 2.
     */
    private LinearLayout gridRow;

    private int gridCount;

    NativeProductCatalogView(
            Context context,
            JSONArray products,
            BiConsumer<LinearLayout, JSONObject> bindExpanded,
            BiConsumer<String, JSONObject> open,
            Set<String> preselected,
            String categoryLabel,
            int categoryTotal,
            boolean twoColumns,
            BiConsumer<String, Set<String>> onSelection,
            Bundle savedState,
            String presentationKey
    ) {
        super(context);
        this.open = open;
        this.twoColumns = twoColumns;
        this.preselected = preselected == null
                ? new LinkedHashSet<>()
                : preselected;
        this.categoryLabel = categoryLabel == null
                ? ""
                : categoryLabel;
        this.categoryTotal = Math.max(categoryTotal, 0);
        this.onSelection = onSelection;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Set before any card exists so the initial setChecked calls in addProduct do not report
        // selection before extraSelection has been filled.
        changing = true;
        // Only ids from productIdentity are gathered, so a card whose id falls back to its title
        // or product code is never restored. Empty identities are dropped by restoredIds.
        List<String> identities = new ArrayList<>();
        for (int index = 0; index < products.length(); index++) {
            if (products.optJSONObject(index) != null) {
                identities.add(productIdentity(products.optJSONObject(index)));
            }
        }
        // With no bundle, both restored sets come out empty, because restoredIds then has no saved
        // ids to add.
        String key = savedState == null ? null : savedState.getString("context");
        restoredSelection = restoredIds(
                key,
                presentationKey,
                savedState == null
                        ? null
                        : savedState.getStringArrayList("selected"),
                identities
        );
        restoredExpansion = restoredIds(
                key,
                presentationKey,
                savedState == null
                        ? null
                        : savedState.getStringArrayList("expanded"),
                identities
        );
        LinearLayout topBar = new LinearLayout(context);
        topBar.setOrientation(HORIZONTAL);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(1), dp(2), dp(5), dp(3));
        pagePill = new Pill("本页 " + products.length(), this::togglePage);
        catPill = new Pill("本分类 " + this.categoryTotal, this::toggleCategory);
        topBar.addView(pagePill.view);
        LinearLayout.LayoutParams catP =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        catP.leftMargin = dp(5);
        topBar.addView(catPill.view, catP);
        selection = label("已选 0/" + this.categoryTotal, 10.5f, 0xff64748b);
        selection.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        selection.setSingleLine(true);
        // Zero width with weight 1 lets the counter take the space left after both pills, and END
        // gravity pushes its text to the right edge.
        LinearLayout.LayoutParams selectionParams = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1
        );
        topBar.addView(selection, selectionParams);
        addView(topBar);

        for (int index = 0; index < products.length(); index++) {
            JSONObject product = products.optJSONObject(index);
            if (product != null) {
                addProduct(product, bindExpanded);
            }
        }
        // 奇数商品数：右列补一个透明占位，避免左卡铺满整行，列宽保持一致。
        if (twoColumns && gridCount == 1 && gridRow != null) {
            View spacer = new View(context);
            LinearLayout.LayoutParams spacerParams =
                    new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            gridRow.addView(spacer, spacerParams);
        }
        // Keyed to the raw length, so an array holding only null entries shows neither cards nor
        // this message.
        if (products.length() == 0) {
            TextView empty = label("没有符合条件的商品", 14, 0xff64748b);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(0, dp(32), 0, dp(32));
            addView(empty);
        }
        // Runs after all cards exist so productChecks is complete. Example: preselected {A, Z}
        // with only A on the page checks A and puts Z in extraSelection, giving a count of 2.
        for (String productId : this.preselected) {
            if (!productChecks.containsKey(productId)) {
                extraSelection.add(productId);
            }
        }
        changing = false;
        // The one update for the whole construction: sets the counter and pills and sends the
        // first onSelection callback.
        updateSelection();
    }

    /** 按商品标识用 [现金,刷卡,进价] 回填当前页的价格单元。 */
    void applyPrices(Map<String, String[]> byProduct) {
        if (byProduct == null || byProduct.isEmpty()) {
            return;
        }
        for (Map.Entry<String, TextView[]> entry : priceSlots.entrySet()) {
            String[] prices = byProduct.get(entry.getKey());
            if (prices == null) {
                continue;
            }
            TextView[] slots = entry.getValue();
            if (slots.length > 0 && slots[0] != null) slots[0].setText(prices[0]);
            if (slots.length > 1 && slots[1] != null) slots[1].setText(prices[1]);
            if (slots.length > 2 && slots[2] != null) slots[2].setText(prices[2]);
        }
    }

    /** 注册"本分类"未全选时点击所调用的处理器。 */
    void setCategorySelectHandler(Runnable handler) {
        categorySelectHandler = handler;
    }

    /** 把给定的商品标识写进选择并刷新勾选视觉。 */
    void applyCategorySelection(Collection<String> ids) {
        Set<String> target = new LinkedHashSet<>();
        if (ids != null) {
            target.addAll(ids);
        }
        // Listeners fired by setChecked below skip their recount, and the single updateSelection
        // at the end reports the final state.
        changing = true;
        extraSelection.clear();
        for (Map.Entry<String, CheckBox> entry : productChecks.entrySet()) {
            boolean checked = target.contains(entry.getKey());
            entry.getValue().setChecked(checked);
            View card = productCards.get(entry.getKey());
            if (card != null) {
                card.setBackgroundColor(checked ? 0xfff4fbf8 : Color.WHITE);
            }
        }
        for (String id : target) {
            if (!productChecks.containsKey(id)) {
                extraSelection.add(id);
            }
        }
        changing = false;
        updateSelection();
    }

    /**
     * Example: with 3 boxes and 2 checked, all 3 become checked. With 3 of 3 checked, all become
     * unchecked. extraSelection is left alone.
     */
    private void togglePage() {
        if (checks.isEmpty()) {
            return;
        }
        // 本页已全选则点击取消本页；否则全选本页。
        boolean allPage = pageSelected() == checks.size();
        changing = true;
        for (CheckBox box : checks) {
            box.setChecked(!allPage);
        }
        changing = false;
        updateSelection();
    }

    private void toggleCategory() {
        if (categoryTotal <= 0) {
            return;
        }
        // 分类已全选则点击"全不选"：清空勾选和额外标识。
        if (categoryAll()) {
            applyCategorySelection(Collections.emptyList());
            Toast.makeText(getContext(), "已取消本分类", Toast.LENGTH_SHORT).show();
            return;
        }
        if (categorySelectHandler != null) {
            categorySelectHandler.run();
        } else {
            Toast.makeText(getContext(), "暂时取不到本分类商品", Toast.LENGTH_SHORT).show();
        }
    }

    private int pageSelected() {
        int count = 0;
        for (CheckBox box : checks) {
            if (box.isChecked()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Uses >= so a count above the total still counts as full. Example: total 10 with 4 checked
     * here and 6 extra gives true.
     */
    private boolean categoryAll() {
        return categoryTotal > 0
                && pageSelected() + extraSelection.size() >= categoryTotal;
    }

    /**
     * The id comes from productIdentity, then the title, then productCode. If all three are empty
     * the card is still shown and its checkbox counts on the page, but it gets no price slot, no
     * detail entry, no name and no restore.
     */
    private void addProduct(JSONObject product, BiConsumer<LinearLayout, JSONObject> bindExpanded) {
        String productId = productIdentity(product);
        if (productId.isEmpty()) {
            productId = product.optString("title");
        }
        if (productId.isEmpty()) {
            productId = product.optString("productCode");
        }
        LinearLayout card = column();
        card.setBackgroundColor(Color.WHITE);
        card.setPadding(dp(4), dp(4), dp(4), dp(3));
        LinearLayout headRow = new LinearLayout(getContext());
        headRow.setOrientation(HORIZONTAL);
        headRow.setGravity(Gravity.CENTER_VERTICAL);
        CheckBox check = new CheckBox(getContext());
        check.setText("");
        check.setMinWidth(0);
        check.setMinimumWidth(0);
        check.setMinHeight(0);
        check.setMinimumHeight(0);
        check.setPadding(0, 0, 0, 0);
        check.setContentDescription("选择 " + product.optString("title"));
        checks.add(check);
        LinearLayout.LayoutParams checkParams = new LinearLayout.LayoutParams(dp(26), dp(30));
        headRow.addView(check, checkParams);
        TextView title = label(product.optString("title"), 13.0f, 0xff152027);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setIncludeFontPadding(false);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1
        );
        headRow.addView(title, titleParams);
        String costPrice = unitPrice(product);
        // value() returns "—" when the label is absent. The barcode chain below uses that marker
        // to try the next label in order.
        String stock = value(product, "库存");
        String barcode = value(product, "单件条码");
        if ("—".equals(barcode)) {
            barcode = value(product, "条码");
        }
        if ("—".equals(barcode)) {
            barcode = value(product, "商品编码");
        }
        if ("—".equals(barcode)) {
            barcode = value(product, "编码");
        }
        // The raw code field is tried last. If it is missing or empty the subtitle is used, and
        // "—" if that is missing too.
        if ("—".equals(barcode)) {
            barcode = product.optString("code");
        }
        if (barcode.isEmpty()) {
            barcode = product.optString("subtitle", "—");
        }
        // Keeps only the text before the first '·'. Example: "6901234 · 箱" becomes "6901234". A
        // separator at position 0 leaves the string whole.
        int separator = barcode.indexOf('·');
        if (separator > 0) {
            barcode = barcode.substring(0, separator).trim();
        }
        LinearLayout infoRow = new LinearLayout(getContext());
        infoRow.setOrientation(HORIZONTAL);
        infoRow.setGravity(Gravity.CENTER_VERTICAL);
        infoRow.setPadding(dp(24), dp(1), dp(6), 0);
        TextView barcodeLabel = label("条码 " + barcode, 9.5f, 0xff8a9a94);
        barcodeLabel.setSingleLine();
        barcodeLabel.setEllipsize(TextUtils.TruncateAt.END);
        barcodeLabel.setIncludeFontPadding(false);
        LinearLayout.LayoutParams barcodeParams = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1
        );
        infoRow.addView(barcodeLabel, barcodeParams);
        TextView stockLabel = label("库存 " + stock, 9.5f, 0xff8fa19b);
        stockLabel.setSingleLine();
        stockLabel.setIncludeFontPadding(false);
        LinearLayout.LayoutParams stockParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        stockParams.leftMargin = dp(10);
        infoRow.addView(stockLabel, stockParams);
        TextView more = label("更多 >", 10.0f, 0xff00705c);
        more.setTypeface(null, Typeface.BOLD);
        more.setSingleLine();
        more.setIncludeFontPadding(false);
        more.setPadding(dp(2), dp(1), dp(5), dp(1));
        more.setContentDescription(product.optString("title") + " 更多操作");
        // The product object is captured here, so the dialog always shows this card's data.
        more.setOnClickListener(view -> showProductActions(product));
        LinearLayout.LayoutParams moreParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        moreParams.leftMargin = dp(10);
        infoRow.addView(more, moreParams);
        LinearLayout prices = new LinearLayout(getContext());
        prices.setOrientation(HORIZONTAL);
        prices.setGravity(Gravity.CENTER_VERTICAL);
        prices.setPadding(dp(8), dp(2), dp(8), dp(2));
        GradientDrawable priceBg = new GradientDrawable();
        priceBg.setColor(0xfff5f8f6);
        priceBg.setCornerRadius(dp(8));
        prices.setBackground(priceBg);
        // Each cell starts as "—" and is filled later by applyPrices through priceSlots, in the
        // order cash, card, cost.
        TextView cashVal = priceCell(prices, "现金", 0);
        TextView cardVal = priceCell(prices, "刷卡", 1);
        TextView supplyVal = priceCell(prices, "进价", 2);
        if (!productId.isEmpty()) {
            priceSlots.put(productId, new TextView[] {cashVal, cardVal, supplyVal});
        }
        card.addView(headRow);
        card.addView(infoRow);
        LinearLayout.LayoutParams pricesParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        pricesParams.leftMargin = dp(24);
        pricesParams.topMargin = dp(3);
        pricesParams.rightMargin = dp(4);
        card.addView(prices, pricesParams);
        LinearLayout details = column();
        // The caller fills the detail section. It stays hidden unless its id was saved as expanded
        // in a matching presentation.
        bindExpanded.accept(details, product);
        details.setVisibility(restoredExpansion.contains(productId) ? VISIBLE : GONE);
        card.addView(details);
        if (!productId.isEmpty()) productDetails.put(productId, details);
        // expandedProductIds reads this visibility, so toggling here is what gets saved.
        title.setOnClickListener(view -> details.setVisibility(details.getVisibility() == VISIBLE ? GONE : VISIBLE));
        if (!productId.isEmpty()) {
            productChecks.put(productId, check);
            productCards.put(productId, card);
            productNames.put(productId, product.optString("title"));
            String catName = value(product, "分类");
            if (!"—".equals(catName)) {
                productCategories.put(productId, catName);
            }
        }
        final String rowId = productId;
        // Recolors the card on every change. Unchecking removes this id from extraSelection so it
        // cannot be counted twice. The recount is skipped during bulk changes.
        check.setOnCheckedChangeListener((buttonView, checked) -> {
            card.setBackgroundColor(checked ? 0xfff4fbf8 : Color.WHITE);
            if (!checked) {
                extraSelection.remove(rowId);
            }
            if (!changing) {
                updateSelection();
            }
        });
        // The listener is attached before the initial setChecked, so a restored or preselected
        // card is tinted at once. changing is still true, so no recount happens yet.
        attachCard(card);
        check.setChecked(
                restoredSelection.contains(productId)
                        || preselected.contains(productId)
        );
    }

    /**
     * Example in two-column mode: five cards give rows [1,2], [3,4], [5], and the constructor then
     * pads the last row with a spacer.
     */
    private void attachCard(LinearLayout card) {
        if (!twoColumns) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            );
            params.bottomMargin = dp(4);
            addView(card, params);
            return;
        }
        if (gridRow == null || gridCount >= 2) {
            gridRow = new LinearLayout(getContext());
            gridRow.setOrientation(HORIZONTAL);
            gridRow.setGravity(Gravity.TOP);
            addView(gridRow, new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
            ));
            gridCount = 0;
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1
        );
        params.bottomMargin = dp(4);
        // Only the second card in a row gets the gap, so the left edges line up down the grid.
        if (gridCount == 1) {
            params.leftMargin = dp(6);
        }
        gridRow.addView(card, params);
        gridCount++;
    }

    /** 加入一个等分价格格子(caption 小字 + value 价格),非首格前插竖线。返回 value(供 applyPrices 回填)。 */
    private TextView priceCell(LinearLayout row, String caption, int index) {
        if (index > 0) {
            View divider = new View(getContext());
            divider.setBackgroundColor(0xffe4ebe7);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), dp(16));
            dividerParams.leftMargin = dp(5);
            dividerParams.rightMargin = dp(5);
            row.addView(divider, dividerParams);
        }
        LinearLayout col = column();
        TextView cap = label(caption, 8.5f, 0xff9aa7a2);
        cap.setIncludeFontPadding(false);
        col.addView(cap);
        TextView value = label("—", 11.5f, 0xff26332f);
        value.setTypeface(null, Typeface.BOLD);
        value.setIncludeFontPadding(false);
        value.setSingleLine();
        value.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(value);
        // Zero width with weight 1 gives the three cells equal widths whatever their text length.
        row.addView(col, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return value;
    }

    /**
     * Labels come from form titles, then action labels, in order. The set drops duplicates, so
     * equal text appears once and sends that one label to open. A product with only an href gets a
     * single default label. With no labels, only a toast is shown.
     */
    private void showProductActions(JSONObject product) {
        LinkedHashSet<String> labels = new LinkedHashSet<>();
        String href = product.optString("href");
        JSONArray forms = product.optJSONArray("forms");
        for (int i = 0; forms != null && i < forms.length(); i++) {
            JSONObject form = forms.optJSONObject(i);
            String title = form == null ? "" : form.optString("title");
            if (!title.isEmpty()) {
                labels.add(title);
            }
        }
        JSONArray actions = product.optJSONArray("actions");
        for (int i = 0; actions != null && i < actions.length(); i++) {
            JSONObject action = actions.optJSONObject(i);
            String label = action == null ? "" : action.optString("label");
            if (!label.isEmpty()) {
                labels.add(label);
            }
        }
        if (labels.isEmpty() && !href.isEmpty()) {
            labels.add("查看明细");
        }
        if (labels.isEmpty()) {
            Toast.makeText(getContext(), "该商品没有可执行的操作", Toast.LENGTH_SHORT).show();
            return;
        }
        // Computed inline and truncated to an int, whereas dp() rounds, so the two can differ by
        // one pixel.
        int p16 = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable sheetBg = new GradientDrawable();
        sheetBg.setColor(Color.WHITE);
        sheetBg.setCornerRadius(p16);
        box.setBackground(sheetBg);
        // Three quarters of p16, used for vertical padding on the sheet and its rows. Example: p16
        // = 48 gives 36.
        int vPad = p16 * 3 / 4;
        box.setPadding(p16, p16, p16, vPad);

        TextView titleView = new TextView(getContext());
        titleView.setText(product.optString("title"));
        titleView.setTextSize(15f);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setTextColor(0xff152027);
        titleView.setPadding(0, 0, 0, p16 / 2);
        box.addView(titleView);

        TextView detailLabel = new TextView(getContext());
        detailLabel.setText("商品详情");
        detailLabel.setTextSize(11f);
        detailLabel.setTextColor(0xff64748b);
        detailLabel.setPadding(0, 0, 0, p16 / 4);
        box.addView(detailLabel);

        String subtitle = product.optString("subtitle");
        if (!subtitle.isEmpty()) {
            TextView subView = new TextView(getContext());
            subView.setText(subtitle);
            subView.setTextSize(12f);
            subView.setTextColor(0xff475569);
            subView.setPadding(0, 0, 0, p16 / 4);
            box.addView(subView);
        }

        // 商品详情字段，排在副标题之下，只读展示。
        JSONArray detailValues = product.optJSONArray("values");
        // A row is added only when both label and value are non-empty. The rows are read-only and
        // have no click handler.
        for (int vi = 0; detailValues != null && vi < detailValues.length(); vi++) {
            JSONObject pair = detailValues.optJSONObject(vi);
            if (pair == null) {
                continue;
            }
            String fLabel = pair.optString("label");
            String fValue = pair.optString("value");
            if (fLabel.isEmpty() || fValue.isEmpty()) {
                continue;
            }
            LinearLayout drow = new LinearLayout(getContext());
            drow.setOrientation(LinearLayout.HORIZONTAL);
            drow.setPadding(0, p16 / 8, 0, p16 / 8);
            TextView dl = new TextView(getContext());
            dl.setText(fLabel);
            dl.setTextSize(12f);
            dl.setTextColor(0xff64748b);
            drow.addView(dl, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            TextView dv = new TextView(getContext());
            dv.setText(fValue);
            dv.setTextSize(12f);
            dv.setTextColor(0xff152027);
            dv.setGravity(Gravity.END);
            drow.addView(dv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            box.addView(drow);
        }

        View dSep = new View(getContext());
        dSep.setBackgroundColor(0xffeef2f0);
        LinearLayout.LayoutParams dSepLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        dSepLp.topMargin = p16 / 2;
        dSepLp.bottomMargin = p16 / 2;
        box.addView(dSep, dSepLp);

        TextView opsLabel = new TextView(getContext());
        opsLabel.setText("可执行操作");
        opsLabel.setTextSize(11f);
        opsLabel.setTextColor(0xff64748b);
        opsLabel.setPadding(0, 0, 0, p16 / 4);
        box.addView(opsLabel);

        // A one-element array lets the click lambdas built below reach the dialog before it
        // exists. It is filled just before show(), so a tap can never see null.
        AlertDialog[] hold = new AlertDialog[1];
        for (String op : labels) {
            TextView row = new TextView(getContext());
            row.setText(op);
            row.setTextSize(14f);
            row.setTextColor(0xff1f2937);
            row.setPadding(0, vPad, 0, vPad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setOnClickListener(v -> {
                hold[0].dismiss();
                // The dialog is dismissed first, then the label and product are passed to open.
                open.accept(op, product);
            });
            box.addView(row);
            View line = new View(getContext());
            line.setBackgroundColor(0xffeef2f0);
            box.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // 操作列表之后追加"取消"，点击关闭弹框。
        TextView cancel = new TextView(getContext());
        cancel.setText("取消");
        cancel.setTextSize(13f);
        cancel.setTextColor(0xff64748b);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(0, vPad, 0, p16 / 4);
        cancel.setOnClickListener(v -> hold[0].dismiss());
        box.addView(cancel);

        // 包一层容器，加左右边距。
        FrameLayout wrap = new FrameLayout(getContext());
        wrap.setPadding(p16, 0, p16, 0);
        wrap.addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog = new AlertDialog.Builder(getContext(),
                android.R.style.Theme_DeviceDefault_Dialog_NoActionBar)
                .setView(wrap).create();
        if (dialog.getWindow() != null) {
            // Makes the window background transparent so the rounded white sheet shows its
            // corners.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        hold[0] = dialog;
        dialog.show();
    }

    /**
     * Returns the live map, not a copy. It is filled only during construction.
     */
    Map<String, String> nameIndex() {
        return productNames;
    }

    Map<String, String> categoryIndex() {
        return productCategories;
    }

    /**
     * Checked cards come first in card order, then extras. Names fall back to the raw id. Unlike
     * selectedProductIds, this list is not de-duplicated.
     */
    ArrayList<String> selectedTitles() {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, CheckBox> entry : productChecks.entrySet()) {
            if (entry.getValue().isChecked()) {
                result.add(productNames.getOrDefault(entry.getKey(), entry.getKey()));
            }
        }
        for (String id : extraSelection) {
            result.add(productNames.getOrDefault(id, id));
        }
        return result;
    }

    /**
     * Page ids first in card order, then extras not already listed. This is the set that
     * notifySelection sends.
     */
    ArrayList<String> selectedProductIds() {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, CheckBox> entry : productChecks.entrySet()) {
            if (entry.getValue().isChecked()) {
                result.add(entry.getKey());
            }
        }
        for (String id : extraSelection) {
            if (!result.contains(id)) result.add(id);
        }
        return result;
    }

    ArrayList<String> expandedProductIds() {
        ArrayList<String> result = new ArrayList<>();
        for (Map.Entry<String, View> entry : productDetails.entrySet()) {
            if (entry.getValue().getVisibility() == View.VISIBLE) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    /**
     * Each part is prefixed with its length and a colon so that neighboring parts cannot blur
     * together. Example: ("ab","c",…) gives "2:ab1:c…" while ("a","bc",…) gives "1:a2:bc…". A null
     * part is written as "0:".
     */
    static String presentationKey(
            String view,
            String searchText,
            String filterId,
            String sortId,
            String scopeId
    ) {
        StringBuilder key = new StringBuilder();
        for (String part : new String[] {
                view,
                searchText,
                filterId,
                sortId,
                scopeId
        }) {
            String safe = part == null ? "" : part;
            key.append(safe.length()).append(':').append(safe);
        }
        return key.toString();
    }

    /**
     * A null saved key never matches, even when the current key is null.
     */
    static boolean samePresentation(String saved, String current) {
        return saved != null && saved.equals(current);
    }

    /**
     * True only when both the selection pair and the expansion pair match.
     */
    static boolean sameProductParent(
            String selectedOwner,
            String selectedContext,
            String expandedOwner,
            String expandedContext
    ) {
        return samePresentation(selectedOwner, selectedContext)
                && samePresentation(expandedOwner, expandedContext);
    }

    /**
     * Example: saved context equals current, saved [A, B, ""], current [A, C] gives {A}. A context
     * mismatch or null saved ids gives an empty set. Order follows the saved list.
     */
    static Set<String> restoredIds(
            String savedContext,
            String currentContext,
            Collection<String> savedIds,
            Collection<String> currentIds
    ) {
        Set<String> restored = new LinkedHashSet<>();
        if (samePresentation(savedContext, currentContext) && savedIds != null) {
            restored.addAll(savedIds);
        }
        restored.retainAll(currentIds);
        restored.remove("");
        return restored;
    }

    /**
     * Returns the first candidate that is neither null nor empty, in order direct, route, form.
     * Returns "" when all fail.
     */
    static String stableIdentity(
            String directId,
            String routeId,
            String formId
    ) {
        for (String id : new String[] {directId, routeId, formId}) {
            if (id != null && !id.isEmpty()) {
                return id;
            }
        }
        return "";
    }

    /**
     * The route id is the href's productId query parameter. The form id is the first segment after
     * /api/products/ in the first form action path that has one, URL-decoded. Example:
     * "/api/products/A%2F1/edit" gives "A/1".
     */
    private static String productIdentity(JSONObject product) {
        String href = product.optString("href");
        String routeId = href.isEmpty()
                ? ""
                : Uri.parse(href).getQueryParameter("productId");
        String formId = "";
        JSONArray forms = product.optJSONArray("forms");
        for (int index = 0; forms != null && index < forms.length(); index++) {
            JSONObject action = forms.optJSONObject(index) == null
                    ? null
                    : forms.optJSONObject(index).optJSONObject("action");
            String path = action == null ? "" : action.optString("path");
            if (path.startsWith("/api/products/")) {
                String tail = path.substring("/api/products/".length())
                        .split("/", 2)[0];
                if (!tail.isEmpty()) {
                    formId = Uri.decode(tail);
                    break;
                }
            }
        }
        return stableIdentity(
                product.optString("productId"),
                routeId,
                formId
        );
    }

    private void notifySelection() {
        if (onSelection != null) {
            // Sends a fresh set each time, so the receiver's copy does not change with later
            // selections.
            onSelection.accept(categoryLabel, new LinkedHashSet<>(selectedProductIds()));
        }
    }

    /**
     * The total counts checked boxes plus extras. Example: 2 checked, 3 extra, categoryTotal 8
     * shows "已选 5/8", and the category pill stays inactive.
     */
    private void updateSelection() {
        int pageSelected = pageSelected();
        int total = pageSelected + extraSelection.size();
        selection.setText("已选 " + total + "/" + categoryTotal);
        pagePill.paint(!checks.isEmpty() && pageSelected == checks.size());
        catPill.paint(categoryTotal > 0 && total >= categoryTotal);
        notifySelection();
    }

    /**
     * Returns the first pair whose label matches. The "—" default applies when no pair matches or
     * when the matching pair has no value key.
     */
    private String value(JSONObject product, String label) {
        JSONArray values = product.optJSONArray("values");
        for (int index = 0; values != null && index < values.length(); index++) {
            JSONObject pair = values.optJSONObject(index);
            if (pair != null && label.equals(pair.optString("label"))) {
                return pair.optString("value", "—");
            }
        }
        return "—";
    }

    /**
     * Takes the text after the last " · ", strips everything but digits, dots and minus signs, and
     * rounds half-up to two places. Example: "… · A$12.345" gives "$12.35". No separator, or text
     * that will not parse (including empty text), gives "—".
     */
    private String unitPrice(JSONObject product) {
        String packages = value(product, "PCS 条码 / 售价 AUD");
        int separator = packages.lastIndexOf(" · ");
        if (separator < 0) {
            return "—";
        }
        try {
            BigDecimal price = new BigDecimal(packages.substring(separator + 3)
                            .replaceAll("[^0-9.\\-]", ""))
                    .setScale(2, RoundingMode.HALF_UP);
            return "$" + price.toPlainString();
        } catch (NumberFormatException error) {
            return "—";
        }
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(VERTICAL);
        return layout;
    }

    private TextView label(String text, float size, int color) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        return view;
    }

    /**
     * Rounds to the nearest pixel. Example: density 2.75 turns dp(13) = 35.75 into 36.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** 选择药丸：方框复选 + 文案，点整颗切换。 */
    private final class Pill {
        final LinearLayout view;
        final TextView box;
        final TextView text;

        Pill(String caption, Runnable toggle) {
            view = new LinearLayout(getContext());
            view.setOrientation(HORIZONTAL);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(dp(7), 0, dp(8), 0);
            box = new TextView(getContext());
            box.setTextSize(9f);
            box.setTextColor(Color.WHITE);
            box.setGravity(Gravity.CENTER);
            box.setIncludeFontPadding(false);
            LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(dp(13), dp(13));
            boxParams.rightMargin = dp(5);
            view.addView(box, boxParams);
            text = new TextView(getContext());
            text.setText(caption);
            text.setTextSize(10.5f);
            text.setIncludeFontPadding(false);
            text.setSingleLine(true);
            view.addView(text);
            view.setOnClickListener(v -> toggle.run());
            // Starts in the inactive look. updateSelection repaints it at the end of construction.
            paint(false);
        }

        /**
         * Builds new drawables on each call. Active fills the square and draws a check mark.
         * Inactive shows an empty outlined square.
         */
        void paint(boolean active) {
            GradientDrawable pill = new GradientDrawable();
            pill.setCornerRadius(dp(13));
            pill.setStroke(dp(1), active ? 0xffbfe3d6 : 0xffdfe8e4);
            pill.setColor(active ? 0xffeef7f3 : Color.WHITE);
            view.setBackground(pill);
            GradientDrawable square = new GradientDrawable();
            square.setCornerRadius(dp(4));
            if (active) {
                square.setColor(0xff00705c);
            } else {
                square.setColor(Color.WHITE);
                square.setStroke(dp(2), 0xffb9c7c1);
            }
            box.setBackground(square);
            box.setText(active ? "✓" : "");
            text.setTextColor(active ? 0xff00705c : 0xff45564f);
            text.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
        }
    }
}
