/*
 * Static lookup tables for presenting report rows. NAME_KEYS and AMOUNT_KEYS list candidate row
 * field names, FIELDS pairs raw field keys with Chinese column labels, and sections chooses which
 * data groups a report type shows and the heading of each. Nothing here reads a row; it only
 * supplies keys and labels.
 */
package com.alratix.owner;

final class OwnerReportPresentation {
    /**
     * Holds alternative spellings of one idea, such as order_no, order_number and order_code, and
     * both displayName and display_name.
     */
    static final String[] NAME_KEYS = {"displayName", "name", "product_name", "order_no", "order_number",
        "order_code", "return_no", "display_name", "store_short_name", "store_name", "date", "code"};
    /**
     * Every candidate money key carries the _cents suffix, matching the amount entries in FIELDS.
     */
    static final String[] AMOUNT_KEYS = {"net_cents", "net_sales_cents", "sales_cents", "total_cents",
        "amount_cents", "gross_profit_cents", "value_cents", "inventory_value_cents"};
    /**
     * Each entry is a two-element pair of field key and label. Several keys share a label:
     * stockPcs, current_stock_pcs and stock_pcs all show the stock label.
     */
    static final String[][] FIELDS = {
        {"gross_margin_bps", "毛利率"}, {"cost_coverage_bps", "成本覆盖率"}, {"cashier_name", "收银员"},
        {"register_name", "收银机"}, {"order_no", "销售单号"}, {"order_number", "销售单号"}, {"order_code", "单号"},
        {"productCode", "商品代码"}, {"product_code", "商品代码"}, {"barcode", "条码"},
        {"payment_method", "支付方式"}, {"event_type", "类型"}, {"occurred_at", "时间"},
        {"created_at", "时间"}, {"actor_name", "员工"}, {"store_short_name", "门店"},
        {"store_name", "门店"}, {"supplier_name", "供应商"}, {"stockPcs", "库存"}, {"quantity_pcs", "数量"},
        {"current_stock_pcs", "库存"}, {"stock_pcs", "库存"}, {"order_count", "订单数"},
        {"net_sales_cents", "净销售"}, {"sales_cents", "净销售"}, {"gross_sales_cents", "销售额"},
        {"net_cents", "净实收"}, {"total_cents", "金额"}, {"amount_cents", "金额"},
        {"received_cents", "收款"}, {"refunded_cents", "退款"}, {"refund_cents", "退款"},
        {"net_received_cents", "实收"}, {"transaction_count", "笔数"}, {"gross_profit_cents", "销售毛利"},
        {"sales_cost_cents", "销售成本"}, {"value_cents", "库存金额"},
        {"inventory_value_cents", "库存金额"}, {"unit_price_cents", "售价"}, {"selling_price_cents", "售价"},
        {"outstanding_cents", "未付金额"}, {"paid_cents", "已付金额"}, {"credit_cents", "抵扣金额"},
        {"overdue_cents", "逾期金额"}, {"known_amount_cents", "已知金额"}, {"known_cost_cents", "已知成本"},
        {"unknown_cost_count", "成本未知笔数"}, {"return_no", "退货单号"}, {"cost_status", "成本状态"},
        {"movement_type", "变动类型"}, {"reason", "原因"}, {"reference", "参考号"}};

    /**
     * Returns pairs of data key and heading, built fresh on each call, so callers may modify them.
     * Switching on a null type throws NullPointerException, so a type must always be supplied.
     */
    static String[][] sections(String reportType) {
        switch (reportType) {
            case "DAILY": return new String[][] {{"store_comparison", "门店概况"}, {"categories", "分类汇总"}, {"products", "商品销售"}};
            case "PRODUCTS": return new String[][] {{"products", "商品销售"}};
            case "STORES": return new String[][] {{"store_comparison", "门店对比"}};
            case "TRANSACTIONS": return new String[][] {{"rows", "订单明细"}};
            case "INVENTORY": return new String[][] {{"valuation", "库存估值"}, {"movements", "库存变动"}};
            // A key's heading depends on the type: products is product sales under DAILY but cost
            // and margin here.
            case "PROFIT": return new String[][] {{"products", "商品成本与毛利"}, {"rows", "成本明细"}};
            case "PAYMENTS": return new String[][] {{"summary", "支付方式汇总"}, {"rows", "收款与退款明细"}};
            case "STAFF_REGISTERS": return new String[][] {{"staff", "员工统计"}, {"registers", "收银机统计"}};
            // PURCHASING is the only type with four sections, two of them using dotted keys under
            // supplier_payables.
            case "PURCHASING": return new String[][] {
                {"purchases", "采购订单"}, {"receipts", "到货记录"},
                {"supplier_payables.summary", "供应商应付"}, {"supplier_payables.invoices", "应付单据"}};
            case "PRODUCT_FLOW": return new String[][] {{"rows", "销售流水"}};
            case "TIME": return new String[][] {{"time.hours", "时段统计"}, {"time.days", "逐日统计"}, {"time.months", "逐月统计"}};
            // Any other type, including a lowercase spelling of a known one since matching is
            // case-sensitive, gets seven generic sections.
            default: return new String[][] {{"rows", "明细"}, {"products", "商品"}, {"categories", "分类"}, {"store_comparison", "门店"}, {"payments", "支付方式"}, {"staff", "员工"}, {"registers", "收银机"}};
        }
    }
}
