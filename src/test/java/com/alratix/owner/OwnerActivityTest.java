package com.alratix.owner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import com.alratix.owner.server.Data;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.function.ToLongFunction;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The owner app's jobs through OwnerActivity as Robolectric launches it, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OwnerActivityTest {
    /**
     * These are the store ids that the headquarters view adds together.
     */
    private static final List<String> ALL = List.of("store-main", "store-1", "store-2", "store-3");

    @BeforeClass public static void start() throws Exception { Screen.serve(true); }

    @AfterClass public static void stop() throws Exception { Screen.serve(false); }

    private static Data data() throws Exception { return Screen.server().data; }

    private static LocalDate today() throws Exception { return data().today(); }

    /** The stores' documents from the start of one day to the end of another, or now if sooner. */
    private static List<Data.Doc> docs(List<String> stores, LocalDate from, LocalDate through) throws Exception {
        // The end is the start of the day after through. It is cut back to now when that is
        // sooner, so documents later today are not counted. For example, with through equal to
        // today the end becomes now.
        Instant end = data().startOf(through.plusDays(1));
        return data().docs(stores, data().startOf(from), end.isAfter(data().now()) ? data().now() : end);
    }

    private static long sum(List<Data.Doc> docs, ToLongFunction<Data.Doc> value) {
        return docs.stream().mapToLong(value).sum();
    }

    /**
     * The received amount of a document is the sum of its two payment slots.
     */
    private static long received(List<Data.Doc> docs) { return sum(docs, d -> d.pay[0] + d.pay[1]); }

    /**
     * For example, 123456 cents gives "1,234.56".
     */
    private static String money(long cents) { return String.format(Locale.US, "%,.2f", cents / 100.0); }

    private static Screen owner() throws Exception { return signedIn("owner"); }

    private static Screen signedIn(String user) throws Exception {
        CookieManager.getInstance().removeAllCookies(done -> {});
        // The demo password is the user name plus "123", so owner signs in with owner123.
        return today(Screen.launch().signIn("K1DEMO", user, user + "123"));
    }

    private static Screen today(Screen screen) throws InterruptedException {
        // Today's screen counts as loaded once "更多分析" is shown and the loading text is gone.
        return screen.await("Today", () -> screen.find("更多分析") != null && screen.find("正在读取数据中…") == null);
    }

    /** Waits for a text starting with the given one (an amount followed by its rate). */
    private static Screen shows(Screen screen, String start) throws InterruptedException {
        // Callers pass an amount followed by two spaces, so "1,234.56  " matches the card text
        // that goes on with the rate.
        return screen.await(start, () -> screen.texts().stream().anyMatch(t -> t.startsWith(start)));
    }

    /** The offline fallback's status, or, shown over the cached data, a later read's failure. */
    private static Screen offline(Screen screen) throws InterruptedException {
        return screen.await("the offline fallback", () -> screen.texts().stream()
                .anyMatch(t -> t.endsWith("正在显示本地数据") || t.equals("暂时无法同步，请重试")));
    }

    private static String after(Screen screen, String label) {
        List<String> texts = screen.texts();
        // Returns the text shown right after the label, in the order of Screen.texts.
        return texts.get(texts.indexOf(label) + 1);
    }

    private static JSONArray points(Screen screen, int chart) throws Exception {
        // The chart's private points field is read by reflection. Chart 0 holds the hourly points
        // and chart 1 the daily points.
        Field points = SalesChartView.class.getDeclaredField("points");
        points.setAccessible(true);
        return (JSONArray) points.get(screen.views(v -> v instanceof SalesChartView).get(chart));
    }

    private static AlertDialog dialog() {
        // The looper runs first so that a dialog still being posted exists before the latest one
        // is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog; the dialog answers through the main looper. */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Gives null when no popup has been shown or the latest popup has been dismissed.
        return popup == null || !popup.isShowing() ? null : popup.getContentView();
    }

    /** Picks a row of the workspace switcher that the store button drops down. */
    private static Screen choose(Screen screen, String button, String row) throws InterruptedException {
        // Waits until the opened popup holds the row, then clicks the row inside the popup's
        // content.
        screen.click(button).await(row, () -> popup() != null && Screen.find(popup(), row) != null);
        Screen.click(popup(), row);
        return screen;
    }

    /** The server ends the signed-in session. */
    private static void dropSession() {
        String cookie = CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN);
        // Pulls the session value out of the cookie header. For example, "a=1;
        // k1_staff_session=xyz; b=2" gives "xyz".
        Screen.server().sessions.drop(cookie.replaceAll(".*k1_staff_session=([^;]*).*", "$1"));
    }

    /**
     * Moves the main looper's clock forward, which runs the callbacks that were due in that time.
     */
    private static void idle(Duration time) { shadowOf(Looper.getMainLooper()).idleFor(time); }

    @Test public void signInShowsTodayAndTheSavedAccountFillsTheFormNextTime() throws Exception {
        assertNotNull(owner().find("K1 演示总部  ⌄"));
        // Only the session is removed. The saved account stays and refills the form, password
        // included.
        CookieManager.getInstance().removeAllCookies(done -> {});
        Screen again = Screen.launch().await("登录 K1");
        assertTrue(again.texts().containsAll(List.of("K1DEMO", "owner", "owner123")));
        again.click("首次激活 / 忘记密码");
        assertEquals(NativeRecoveryActivity.class.getName(),
                shadowOf(again.activity()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void anEmptyPasswordIsRefusedInTheForm() throws Exception {
        Screen.launch().await("登录 K1").type("企业代码", "K1DEMO").type("员工账号", "owner").click("登录")
                .await("请填写员工账号和密码");
        // No cookie means no sign-in took place.
        assertNull(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN));
    }

    @Test public void theServersRefusalIsShownThroughLoginFailure() throws Exception {
        Screen.launch().signIn("K1DEMO", "owner", "wrong").await("账号或密码错误");
        Screen.launch().signIn("NOPE", "owner", "owner123").await("企业代码不存在");
    }

    @Test public void todaysCardsAndHourlyPointsAreTheDaysFigures() throws Exception {
        Screen screen = owner();
        List<Data.Doc> day = docs(ALL, today(), today()), before = docs(ALL, today().minusDays(1), today().minusDays(1));
        shows(screen, money(received(day)) + "  ");
        // The 总实收 card counts payments of sale documents only, while the top card counts every
        // document.
        assertEquals(money(sum(day, d -> d.sale() ? d.pay[0] + d.pay[1] : 0)), after(screen, "总实收"));
        assertEquals(money(sum(day, Data.Doc::cost)), after(screen, "成本"));
        assertEquals(money(received(docs(List.of("store-2"), today(), today()))), after(screen, "徐汇"));
        JSONArray hours = points(screen, 0);
        assertTrue(hours.length() > 0);
        for (int i = 0; i < hours.length(); i++) {
            JSONObject point = hours.getJSONObject(i);
            int hour = point.getInt("hour");
            // Hours without net sales are skipped. The others must equal today's net for that
            // hour, and the prior-day value must equal yesterday's.
            if (point.isNull("net_sales_cents")) continue;
            assertEquals(sum(day, d -> d.hour == hour ? d.net() : 0), point.getLong("net_sales_cents"));
            assertEquals(sum(before, d -> d.hour == hour ? d.net() : 0), point.getLong("prior_day_sales_cents"));
        }
    }

    @Test public void aChosenPeriodShowsItsCardsHoursAndDays() throws Exception {
        Screen screen = owner().click("本周销量");
        // Monday has the value 1 and Sunday the value 7, so a Wednesday (3) goes back 2 days.
        LocalDate monday = today().minusDays(today().getDayOfWeek().getValue() - 1);
        List<Data.Doc> week = docs(ALL, monday, today());
        shows(screen, money(received(week)) + "  ");
        JSONArray hours = points(screen, 0), days = points(screen, 1);
        for (int i = 0; i < hours.length(); i++) {
            int hour = hours.getJSONObject(i).getInt("hour");
            if (hours.getJSONObject(i).isNull("net_sales_cents")) continue;
            assertEquals(sum(week, d -> d.hour == hour ? d.net() : 0), hours.getJSONObject(i).getLong("net_sales_cents"));
        }
        // The daily chart ends on today.
        assertEquals(today().toString(), days.getJSONObject(days.length() - 1).getString("date"));
        for (int i = 0; i < days.length(); i++) {
            LocalDate date = LocalDate.parse(days.getJSONObject(i).getString("date"));
            assertEquals(sum(docs(ALL, date, date), Data.Doc::net), days.getJSONObject(i).getLong("net_sales_cents"));
            LocalDate month = date.minusMonths(1);
            // The prior-month value is compared with the same date one month earlier. minusMonths
            // clamps to the month's last day, so March 31 becomes the end of February.
            assertEquals(sum(docs(ALL, month, month), Data.Doc::net), days.getJSONObject(i).getLong("prior_month_cents"));
        }
    }

    @Test public void theCalendarShowsEachDaysReceiptsOfTheChosenMonth() throws Exception {
        Screen screen = owner().click("上个月");
        // This is the last day of the previous month.
        LocalDate last = today().withDayOfMonth(1).minusDays(1);
        String cell = last + " 净实收 " + money(received(docs(ALL, last, last)));
        screen.await(cell);
        List<View> days = screen.views(v -> String.valueOf(v.getContentDescription()).matches("\\d{4}-\\d\\d-\\d\\d 净实收 .*"));
        assertEquals(28, days.size());
        for (View day : days) {
            // The first ten characters of each cell's description are its ISO date.
            LocalDate date = LocalDate.parse(day.getContentDescription().subSequence(0, 10));
            assertEquals(date + " 净实收 " + money(received(docs(ALL, date, date))), day.getContentDescription());
        }
        // Clicking a calendar cell shows that day's figures.
        shows(screen.click(cell), money(received(docs(ALL, last, last))) + "  ");
    }

    @Test public void chosenCardsAndComparisonAreSentAndShown() throws Exception {
        Screen screen = owner().click("设置");
        // The settings dialog toggles items 2 and 3, and the positive button confirms the choice.
        // A second dialog then takes item 0.
        shadowOf(dialog()).clickOnItem(2);
        shadowOf(dialog()).clickOnItem(3);
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(dialog()).clickOnItem(0);
        screen.await("cards without 成本", () -> screen.find("成本") == null && screen.find("更多分析") != null);
        // The chosen cards are kept in the k1_report_cards cookie.
        assertTrue(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN).contains("k1_report_cards="));
        assertNotNull(screen.find("毛利率"));
        assertTrue(screen.texts().stream().noneMatch(t -> t.endsWith("环比")));
    }

    @Test public void theCategoryTableShowsBothSystemsAndKeepsItsSelectionAcrossARestart() throws Exception {
        Screen screen = owner().click("招牌口味 查看分类详情").await("查看与维护商户分类").await("招牌口味");
        assertNull(screen.find("设备与配件"));
        // The activity is recreated and given focus again. The category selection must survive
        // this, so 设备与配件 stays hidden.
        screen.controller.recreate().windowFocusChanged(true);
        screen.await("查看与维护商户分类").await("招牌口味").settle();
        assertNull(screen.find("设备与配件"));
        assertNull(screen.find("正在读取数据中…"));
        // The system categories can be opened down to 一次性, which shows its subcategories.
        screen.click("系统分类").await("一次性 ›").click("一次性 ›").await("一次性果味");
        assertNull(screen.find("配件 ›"));
    }

    @Test public void workspacesSwitchToAStoreAndHeadquartersAndARefusalRestoresThePrevious() throws Exception {
        // The owner switches headquarters to a store, then to a profit centre that adds together
        // store-1 and store-2, and then back.
        Screen screen = choose(owner(), "K1 演示总部  ⌄", "切换到门店 人民广场店");
        shows(today(screen.await("人民广场店  ⌄")), money(received(docs(List.of("store-1"), today(), today()))) + "  ");
        choose(screen, "人民广场店  ⌄", "汇总查看 上海 利润中心");
        List<Data.Doc> center = docs(List.of("store-1", "store-2"), today(), today());
        shows(today(screen.await("上海 利润中心  ⌄")), money(received(center)) + "  ");
        today(choose(screen, "上海 利润中心  ⌄", "切换到总部").await("K1 演示总部  ⌄"));
        // The manager starts at 人民广场店, moves to a warehouse, and then picks a store the manager
        // may not see.
        Screen manager = choose(signedIn("manager"), "人民广场店  ⌄", "切换到仓库 上海中心仓");
        manager.await("切换到门店 杭州湖滨店").click("切换到门店 杭州湖滨店");
        manager.await("refusal", () -> "该工作区没有权限查看".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the header still shows the warehouse, and the store row is offered
        // again.
        manager.await("上海中心仓  ⌄").await("切换到门店 杭州湖滨店");
    }

    @Test public void warehouseModeShowsTheFlowAndOpensItsDetails() throws Exception {
        Screen screen = choose(owner(), "K1 演示总部  ⌄", "切换到仓库 上海中心仓").await("今日进货");
        long in = 0, out = 0;
        // Movements after now are skipped. INBOUND counts as incoming and every other type as
        // outgoing.
        for (Data.Movement m : data().movements("wh-1", today()))
            if (!m.at.isAfter(data().now())) { if (m.type.equals("INBOUND")) in += m.total(); else out += m.total(); }
        assertEquals(String.format(Locale.US, "%,d", in), after(screen, "今日进货"));
        assertEquals(String.format(Locale.US, "%,d", out), after(screen, "今日出货"));
        // The flow page opens as its own activity, built from the intent that the click started.
        Intent flow = shadowOf(screen.click("报表").click("进出货流水").activity()).getNextStartedActivity();
        Screen details = new Screen(Robolectric.buildActivity(WarehouseFlowActivity.class, flow).setup()).await("当前库存");
        // The expected stock adds up each product's wh-1 stock, with 0 where a product has none
        // there.
        long stock = data().products.values().stream().mapToLong(p -> p.stock.getOrDefault("wh-1", 0)).sum();
        assertEquals(String.format(Locale.US, "%,d 件", stock), after(details, "当前库存"));
    }

    @Test public void workbenchItemsOpenBusinessPagesWhoseAnswersTheAppFollows() throws Exception {
        Screen screen = owner().click("工作台").click("商品资料");
        Intent page = shadowOf(screen.activity()).peekNextStartedActivityForResult().intent;
        assertEquals(NativeBusinessActivity.class.getName(), page.getComponent().getClassName());
        // The page is opened with an href carrying a _ts parameter, plus a cache scope and a
        // session fingerprint.
        assertTrue(page.getStringExtra("href").startsWith("/retail/products?_ts="));
        assertFalse(page.getStringExtra("cacheScope").isEmpty());
        assertFalse(page.getStringExtra("sessionFingerprint").isEmpty());
        // An answer with storeId store-2 and nativeTab 0 switches the workspace to 徐家汇店 and shows
        // Today.
        answer(screen, new Intent().putExtra("storeId", "store-2").putExtra("nativeTab", 0));
        shows(today(screen.await("徐家汇店  ⌄")), money(received(docs(List.of("store-2"), today(), today()))) + "  ");
        // With the session dropped on the server, a sessionExpired answer leads back to the login
        // form.
        dropSession();
        answer(screen.click("工作台").click("商品资料"), new Intent().putExtra("sessionExpired", true));
        screen.await("登录 K1");
    }

    /** The business page finishes with an answer: the app pauses, gets it, then resumes. */
    private static void answer(Screen screen, Intent result) {
        // The intent is taken from the started-for-result queue. The result is delivered between
        // stop and restart, as it would be when returning from another activity.
        Intent page = shadowOf(screen.activity()).getNextStartedActivityForResult().intent;
        screen.controller.pause().stop();
        shadowOf(screen.activity()).receiveResult(page, Activity.RESULT_OK, result);
        screen.controller.restart().resume().windowFocusChanged(true);
    }

    @Test public void aReportAndPagesOfTransactionsShowTheirFigures() throws Exception {
        Screen screen = owner().click("查看营业净实收明细").await("收款与退款明细");
        List<Data.Doc> day = docs(ALL, today(), today());
        assertEquals(money(received(day)), after(screen, "实收"));
        screen.click("‹ 返回").click("报表").click("订单明细").await("下一页");
        // Newest documents come first. The second page is expected to start with the 21st newest
        // document.
        List<Data.Doc> newest = day.stream().sorted((a, b) -> b.at.compareTo(a.at)).toList();
        assertEquals(String.valueOf(day.size()), after(screen, "笔数"));
        assertNotNull(screen.find(newest.get(0).number));
        // A tap on a sale opens its order page: the first line's product and the total's net sales.
        Data.Doc order = newest.stream().filter(Data.Doc::sale).findFirst().orElseThrow();
        Intent tapped = shadowOf(screen.click("查看订单 " + order.number).activity()).getNextStartedActivityForResult().intent;
        Activity page = Robolectric.buildActivity(NativeBusinessActivity.class, tapped).setup().get();
        View table = Screen.await(() -> Screen.find(page, NativeReportTableView.class::isInstance));
        assertNotNull(Screen.find(page, Screen.withText("订单 " + order.number)));
        // The number of payment rows is the number of non-zero payment slots.
        int payments = (order.pay[0] != 0 ? 1 : 0) + (order.pay[1] != 0 ? 1 : 0);
        // Cells are numbered from 1, row by row: the header, 时间, the lines, the payments, then 合计.
        assertEquals("商品，" + order.lines.get(0).product.name, node(table, 9));
        // With four cells per row, the header takes ids 1–4 and 时间 takes 5–8, so id 9 is the first
        // line's product. 合计 is row lines + payments + 3, and its last cell is 4 times that. For
        // example, 2 lines and 1 payment give 24.
        assertEquals("净销售，" + money(order.net()), node(table, 4 * (order.lines.size() + payments + 3)));
        screen.click("下一页").await(newest.get(20).number);
        assertNull(screen.find(newest.get(0).number));
        View chart = today(screen.click("‹ 返回").click("今日")).views(v -> v instanceof SalesChartView).get(0);
        JSONArray hours = points(screen, 0);
        int hour = hours.getJSONObject(1).getInt("hour");
        // This x is the middle of the second slot when the width is split evenly over the points.
        // For example, a width of 240 with 24 points gives 15.
        float x = 1.5f * chart.getWidth() / hours.length();
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        screen.await(String.format("%02d:00 交易明细", hour)).await("笔数");
        // The hour's detail count must equal the number of today's documents in that hour.
        assertEquals(String.valueOf(day.stream().filter(d -> d.hour == hour).count()), after(screen, "笔数"));
    }

    private static String node(View table, int id) {
        // Reads a table cell through the view's accessibility node provider.
        return table.getAccessibilityNodeProvider().createAccessibilityNodeInfo(id).getText().toString();
    }

    @Test public void messagesArePagedReadAndSent() throws Exception {
        // Adds 50 old store-1 messages dated 30 days ago, with i seconds subtracted so each has
        // its own time and old-0 is the newest.
        for (int i = 0; i < 50; i++) {
            Data.Message old = new Data.Message();
            old.id = "old-" + i;
            old.title = old.body = "旧通知 " + i;
            old.sender = "总部";
            old.createdAt = data().now().minus(Duration.ofDays(30)).minusSeconds(i);
            old.storeIds = List.of("store-1");
            data().messages.add(old);
        }
        // The first page reaches 旧通知 44 and 加载更多 brings in up to 49. The badge is expected to show
        // 55 unread.
        Screen screen = owner().click("消息").await("今日早会要点").await("旧通知 44");
        screen.await("badge 55", () -> screen.find("55") != null);
        screen.click("加载更多").await("旧通知 49");
        ((View) screen.find("今日早会要点").getParent()).performClick();
        // Opening 今日早会要点 by its row marks it read, so the badge drops to 54.
        screen.await("badge 54", () -> screen.find("54") != null);
        screen.click("发送信息");
        View form = dialog().getWindow().getDecorView();
        // Every text field of the form, the title included, gets the same text.
        Screen.views(form, v -> v instanceof EditText).forEach(v -> ((EditText) v).setText("盘点通知"));
        ((CheckBox) Screen.find(form, "人民广场店")).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        screen.await("已发送", () -> "已发送".equals(ShadowToast.getTextOfLatestToast())).await("盘点通知");
        // The server must hold the sent message addressed only to store-1.
        assertTrue(data().messages.stream().anyMatch(m -> m.title.equals("盘点通知") && m.storeIds.equals(List.of("store-1"))));
    }

    @Test public void mySettingsChooseTheCategoriesAndLogoutSignsOut() throws Exception {
        // Unchecking 其他 and saving removes it from the Today screen.
        Screen screen = owner().click("我的").click("设置").await("我的分类").click("系统分类").await("其他");
        ((CheckBox) screen.find("其他")).setChecked(false);
        today(screen.click("保存")).await("电子烟");
        assertNull(screen.find("其他"));
        screen.click("我的").click("退出账号").await("登录 K1");
        // Logging out removes the session cookie.
        assertNull(CookieManager.getInstance().getCookie(BuildConfig.API_ORIGIN));
    }

    @Test public void refreshFollowsTheButtonTheTimerAndTheFocus() throws Exception {
        Screen screen = owner();
        // Moving the server clock an hour forward makes more of today's documents visible, so a
        // refresh shows a new amount.
        data().fixedNow = data().now().plusSeconds(3600);
        shows(screen.click("↻"), money(received(docs(ALL, today(), today()))) + "  ");
        screen.await(today() + " 净实收 " + money(received(docs(ALL, today(), today()))));
        data().fixedNow = data().now().plusSeconds(3600);
        // 120 seconds without any input must be enough for the timed refresh.
        idle(Duration.ofSeconds(120));
        shows(screen, money(received(docs(ALL, today(), today()))) + "  ");
        data().fixedNow = data().now().plusSeconds(3600);
        // Without window focus, the same wait must leave the old amount on screen. Regaining focus
        // brings the new amount.
        screen.controller.windowFocusChanged(false);
        idle(Duration.ofSeconds(120));
        String now = money(received(docs(ALL, today(), today()))) + "  ";
        assertTrue(screen.settle().texts().stream().noneMatch(t -> t.startsWith(now)));
        screen.controller.windowFocusChanged(true);
        shows(screen, now);
    }

    @Test public void aReadRefusedForAGoneSessionSignsOut() throws Exception {
        Screen screen = owner();
        dropSession();
        screen.click("报表").click("订单明细").await("登录 K1");
    }

    @Test public void offlineTheCachedDataIsShownOnceTheServerStopsAndItReconnects() throws Exception {
        Screen screen = owner();
        String amount = money(received(docs(ALL, today(), today()))) + "  ";
        choose(screen, "K1 演示总部  ⌄", "切换到仓库 上海中心仓").await("今日进货").settle();
        Screen.serve(false);
        // down records whether the server is stopped, so the finally block restarts it if the test
        // fails partway.
        boolean down = true;
        try {
            offline(screen.click("↻")).await("上海中心仓  ⌄").await("今日进货");
            // Cached data is shown, so the "can't connect" notice does not appear.
            assertNull(screen.find("暂时无法连接 K1，正在自动重试"));
            screen.controller.pause().stop().destroy();
            // A fresh launch with the server down falls back to the cached Today figures.
            shows(offline(today(Screen.launch())), amount);
            // Once the cache is cleared there is nothing to show, so the app waits and retries.
            // After the server restarts, five seconds are enough for a retry to reach the login
            // form.
            new LocalCache(RuntimeEnvironment.getApplication()).clear();
            Screen again = Screen.launch().await("暂时无法连接 K1，正在自动重试");
            Screen.serve(true);
            down = false;
            idle(Duration.ofSeconds(5));
            again.await("登录 K1");
        } finally {
            if (down) Screen.serve(true);
        }
    }

    @Test public void timesAreShownInTheChosenZone() throws Exception {
        Data.Message message = data().messages.stream().filter(m -> m.title.equals("本周促销安排")).findFirst().get();
        Screen screen = owner().click("消息").await("本周促销安排");
        DateTimeFormatter format = DateTimeFormatter.ofPattern("MM-dd HH:mm");
        // Before any zone is chosen, times are shown in Melbourne time. Choosing 中国 switches them
        // to Shanghai time.
        screen.await(message.sender + " · " + message.createdAt.atZone(ZoneId.of("Australia/Melbourne")).format(format));
        screen.click("我的").click("设置").click("中国").click("消息");
        screen.await(message.sender + " · " + message.createdAt.atZone(ZoneId.of("Asia/Shanghai")).format(format));
    }

    @Test public void localApiSignsInAndReadsTheBootstrapAndAPeriodsDashboard() throws Exception {
        LocalApi.LoginResponse login = LocalApi.login("K1DEMO", "manager", "manager123");
        assertTrue(login.accepted);
        // The login's cookies go into the CookieManager, and LocalApi.get reads them from there.
        for (String cookie : login.cookies) CookieManager.getInstance().setCookie(BuildConfig.API_ORIGIN, cookie);
        LocalApi.Response bootstrap = LocalApi.get("resource=bootstrap", null);
        assertEquals(1, bootstrap.body.getInt("contractVersion"));
        assertEquals("store-1", bootstrap.body.getJSONObject("data").getString("activeStoreId"));
        LocalDate from = today().minusDays(6);
        String query = "resource=dashboard&storeId=store-2&from=" + from + "&through=" + today();
        LocalApi.Response dashboard = LocalApi.get(query, null);
        assertEquals(bootstrap.body.getString("cacheScope"), dashboard.body.getString("cacheScope"));
        JSONObject card = dashboard.body.getJSONObject("data").getJSONArray("cards").getJSONObject(0);
        assertEquals("BUSINESS_RECEIVED", card.getString("key"));
        assertEquals(received(docs(List.of("store-2"), from, today())), card.getLong("value"));
        // Sending the etag back gives a 304. The response still carries the same cache scope and
        // session expiry as the full response.
        LocalApi.Response unchanged = LocalApi.get(query, dashboard.etag);
        assertEquals(304, unchanged.status);
        assertEquals(dashboard.body.getString("cacheScope"), unchanged.cacheScope);
        assertEquals(dashboard.body.getJSONObject("session").getLong("expiresAt"), unchanged.expiresAt);
    }

    @Test public void localApiRefusesAWrongPasswordWithItsErrorCode() throws Exception {
        LocalApi.LoginResponse login = LocalApi.login("K1DEMO", "owner", "wrong");
        assertFalse(login.accepted);
        // A refused login is a 302 redirect with the message in its error parameter, and it sets
        // no cookies.
        assertEquals(302, login.status);
        assertEquals("账号或密码错误", Uri.parse(login.location).getQueryParameter("error"));
        assertTrue(login.cookies.isEmpty());
    }
}
