package com.alratix.owner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONObject;

public final class OwnerActivity extends Activity {
	private final Map<Integer, ScrollView> pages = new HashMap<>();
	private final OwnerReadRequests<JSONObject> pending = new OwnerReadRequests<>();
	private JSONObject dashboard;
	private SalesCalendarView salesCalendar;
	private CategoryTableView categoryTable;
	private String day = "";
	private String through = "";
	private String today = "";
	private boolean scrollToSelectedDay;
	private boolean followsToday = true;
	private LinearLayout todayToolbar;
	private LinearLayout todayCards;
	private View todayOverview;
	private LinearLayout todayFacts;
	private LinearLayout todayWideSecondary;
	private LinearLayout todayWideFooter;
	private int dashboardTicket;
	private JSONObject bootstrap;
	private LocalCache cache;
	private OwnerChrome chrome;
	private boolean dashboardLoading;
	private volatile int epoch;
	private boolean forceRefresh;
	private LinearLayout renderedDashboardCards;
	private int selected;
	private String renderedDashboard = "";
	private String scope = "";
	private String store = "";
	private String comparisonHref = "";

	// Runs off the UI thread: performs the conditional read, stores the result and always releases the pending request.
	private void fetchResponse(int requestEpoch, String type, String requestDay, String requestThrough, String pendingKey, OwnerReadRequests.Request request, long queueStarted, String url, String requestScope, String cacheKey, JSONObject cached, String session, boolean useCalendarCache, String calendarKey) {
		// A request from an older epoch is dropped before any network work. The pending entry is
		// still released on the UI thread, so a later identical read is not blocked.
		if (requestEpoch != epoch) { runOnUiThread(() -> pending.finish(pendingKey, request)); return; }
		// A dashboard read is for one exact period. If the user has picked another day or range
		// while it was queued, the read is skipped.
		if (type.equals("dashboard")
			&& (!requestDay.equals(day) || !requestThrough.equals(through))) {
			runOnUiThread(() -> pending.finish(pendingKey, request));
			return;
		}
		OwnerReadTrace.end("network-queue", type, queueStarted, 0);
		try {
			LocalApi.Response response = LocalApi.get(
				url,
				cache.etag(requestScope, cacheKey)
			);
			// Auth failures and redirects, other than 304, clear state. Only 401 or a 3xx sends
			// the user to login; 403 re-checks the session instead. 304 is excluded because it is
			// the normal reply to the conditional read.
			if (response.status == 401
				|| response.status == 403
				|| response.status >= 300 && response.status < 304
				|| response.status > 304 && response.status < 400) {
				runOnUiThread(
					() -> {
						if (requestEpoch != epoch) { return; }
						invalidate();
						if (response.status == 401 || response.status >= 300 && response.status < 400) {
							showLogin();
						} else {
							validateSession();
						}
					}
				);
				return;
			}
			if (response.status == 304) {
				// A 304 is trusted only if the server confirms the same cache scope and the cached
				// entry has not expired. Otherwise the session is re-validated rather than reusing
				// the cached data.
				if (!requestScope.equals(response.cacheScope)
					|| response.expiresAt <= System.currentTimeMillis()) {
					runOnUiThread(
						() -> {
							if (requestEpoch != epoch) { return; }
							invalidate();
							validateSession();
						}
					);
					return;
				}
				// With no local copy there is nothing to revalidate. Returning here still runs the
				// finally block, which releases the pending request.
				if (cached == null) {
					return;
				}
				cached.put("receivedAt", Instant.now().toString());
				JSONObject saved;
				// Epoch and session are re-checked under the cache lock. This stops a sign-out or
				// scope change that lands during the request from being overwritten by this
				// response.
				synchronized (cache) {
					if (requestEpoch != epoch || !currentSession(session)) { return; }
					if (useCalendarCache) {
						saved = cache.saveCalendar(
							requestScope,
							cacheKey,
							cached,
							response.etag,
							calendarKey
						);
					} else {
						cache.save(
							requestScope,
							cacheKey,
							cached,
							response.etag
						);
						// A plain save stores the object as given, so the saved entry is the same
						// instance as the cached one.
						saved = cached;
					}
				}
				runOnUiThread(
					() ->
						applyFetchResult(
							requestEpoch,
							session,
							requestScope,
							saved,
							useCalendarCache,
							cached,
							request
						)
				);
				return;
			}
			if (response.status != 200 || response.body == null) {
				throw new IllegalStateException("Data unavailable");
			}
			// A 200 body for a different cache scope is never stored. It is handled like a scope
			// mismatch on 304.
			if (!requestScope.equals(response.body.optString("cacheScope"))) {
				runOnUiThread(
					() -> {
						if (requestEpoch != epoch) { return; }
						invalidate();
						validateSession();
					}
				);
				return;
			}
			// Calendar reads return partial data, which is merged onto the cached copy. Other
			// reads replace the cached copy whole.
			JSONObject fresh = useCalendarCache
				? CalendarSync.merge(cached, response.body)
				: response.body;
			synchronized (cache) {
				if (requestEpoch != epoch || !currentSession(session)) { return; }
				if (useCalendarCache) {
					fresh = cache.saveCalendar(
						requestScope,
						cacheKey,
						fresh,
						response.etag,
						calendarKey
					);
				} else {
					cache.save(requestScope, cacheKey, fresh, response.etag);
				}
			}
			JSONObject published = fresh;
			runOnUiThread(
				() -> {
					if (!requestActive(requestEpoch, session, requestScope)) { return; }
					syncStatus(published);
					request.publish(published.optJSONObject("data"));
				}
			);
		} catch (Exception e) {
			runOnUiThread(
				() -> {
					if (!requestActive(requestEpoch, session, requestScope)) { return; }
					String message = "暂时无法同步，请重试";
					// Without a local copy the request's own failure handler gets the message
					// first. The status line is used only if that handler declines it.
					if (cached == null && request.fail(message)) { return; }
					setStatus(cached == null
						? message
						: "同步未完成 · 正在显示本地数据"
					);
				}
			);
		} finally {
			// This runs on every path through the try, including the early returns inside the
			// lock.
			runOnUiThread(() -> pending.finish(pendingKey, request));
		}
	}

	// Publishes a revalidated cache entry only when the calendar merge produced a new object.
	private void applyFetchResult(int requestEpoch, String session, String requestScope, JSONObject body, boolean useCalendarCache, JSONObject cached, OwnerReadRequests.Request request) {
		if (!requestActive(requestEpoch, session, requestScope)) { return; }
		syncStatus(body);
		if (useCalendarCache && body != cached) {
			request.publish(body.optJSONObject("data"));
		}
	}

	private static final int TODAY_WIDE_MIN_DP = 600;

	private void renderToday(LinearLayout parent) {
		if (isWarehouseMode()) {
			renderWarehouseWorkspace(parent);
			return;
		}
		String serverHref = bootstrap.optString("storeComparisonHref", "");
		comparisonHref =
			serverHref.equals("null") ? "" : serverHref;
		chrome.setCompareAction(null);
		todayToolbar = row();
		parent.addView(todayToolbar);
		todayOverview = todayToolbar;
		drawTodayToolbar();
		boolean wide = windowWidthDp() >= TODAY_WIDE_MIN_DP;
		todayCards = column();
		todayFacts = column();
		// The calendar is built once and reused across re-renders, which keeps its loaded months.
		if (salesCalendar == null) {
			salesCalendar = new SalesCalendarView(
				this,
				today,
				(query, force, success, failure) ->
					fetch(
						"calendar",
						query,
						data -> {
							success.accept(data);
							finishFirstReadIfReady();
						},
						message -> {
							failure.accept(message);
							finishFirstReadIfReady();
						},
						force
					),
				this::selectCalendarRange,
				this::choosePeriod
			);
		}
		// A view can have only one parent. The calendar must be detached from the previous layout
		// before it is added again.
		if (salesCalendar.getParent() instanceof ViewGroup group) {
			group.removeView(salesCalendar);
		}
		salesCalendar.setSelectedRange(day, through);
		// The wide layout puts cards and footer on the left and facts on the right, with the
		// calendar below at full width.
		if (wide) {
			LinearLayout shell = row();
			shell.setGravity(Gravity.TOP);
			LinearLayout leftSide = column();
			LinearLayout rightSide = column();
			shell.addView(leftSide, new LinearLayout.LayoutParams(0, -2, 1));
			LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
				0,
				-2,
				1
			);
			right.leftMargin = dp(12);
			shell.addView(rightSide, right);
			parent.addView(shell);
			todayWideSecondary = column();
			todayWideFooter = column();
			leftSide.addView(todayCards);
			leftSide.addView(todayWideFooter);
			rightSide.addView(todayFacts);
			parent.addView(salesCalendar);
			parent.addView(todayWideSecondary);
		} else {
			todayWideSecondary = null;
			todayWideFooter = null;
			parent.addView(todayCards);
			parent.addView(salesCalendar);
			parent.addView(todayFacts);
		}
		fetchDashboard(todayFacts);
	}

	private void drawTodayToolbar() {
		todayToolbar.removeAllViews();
		// The stacked threshold grows with font scale. At 1.3 it becomes 468dp. Scales below 1
		// never lower it under 360dp.
		boolean stacked = windowWidthDp() <
			360 * Math.max(1, getResources().getConfiguration().fontScale);
		boolean wide = !stacked && windowWidthDp() >= TODAY_WIDE_MIN_DP;
		todayToolbar.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		todayToolbar.setPadding(0, 0, 0, dp(4));
		boolean singleDay = day.equals(through);
		LinearLayout actions = stacked ? row() : todayToolbar;
		if (singleDay) {
			Button previous = button(
				"‹",
				v -> {
					String target = LocalDate.parse(day).minusDays(1).toString();
					selectPeriod(target, target);
				}
			);
			previous.setContentDescription("前一天");
			previous.setTextSize(10);
			previous.setPadding(dp(2), dp(2), dp(2), dp(2));
			previous.setMinimumWidth(dp(40));
			previous.setMinimumHeight(dp(42));
			previous.setTextSize(18);
			actions.addView(
				previous,
				new LinearLayout.LayoutParams(-2, -2)
			);
		}
		String[] week = OwnerDashboardPeriod.currentWeek(today);
		LinearLayout shortcuts = row();
		shortcuts.addView(dashboardPeriodShortcut(
			"今日销量",
			day.equals(today) && through.equals(today),
			() -> selectDashboardPeriod(false)
		), new LinearLayout.LayoutParams(0, -2, 1f));
		shortcuts.addView(dashboardPeriodShortcut(
			"本周销量",
			day.equals(week[0]) && through.equals(week[1]),
			() -> selectDashboardPeriod(true)
		), new LinearLayout.LayoutParams(0, -2, 1f));
		LinearLayout.LayoutParams overviewParams = stacked
			? new LinearLayout.LayoutParams(-1, -2)
			: new LinearLayout.LayoutParams(0, -2, 1f);
		if (wide) {
			overviewParams.rightMargin = dp(12);
		}
		todayToolbar.addView(shortcuts, overviewParams);
		if (stacked) {
			todayToolbar.addView(
				actions,
				new LinearLayout.LayoutParams(-1, -2)
			);
		}
		// substring(5) drops the "yyyy-" prefix of ISO dates, leaving MM-dd. If a range starts on
		// or before today and ends after it, the label ends at today.
		String label = singleDay
			? day.substring(5)
			: day.substring(5)
				+ " – "
				+ (through.compareTo(today) > 0 && day.compareTo(today) <= 0
					? today
					: through)
					.substring(5);
		Button period = button(label, v -> choosePeriod());
		period.setTextSize(11);
		period.setMinimumHeight(dp(42));
		period.setPadding(dp(2), dp(4), dp(2), dp(4));
		LinearLayout.LayoutParams periodParams = stacked
			? new LinearLayout.LayoutParams(0, -2, 1)
			: new LinearLayout.LayoutParams(dp(singleDay ? 68 : 112), -2);
		periodParams.rightMargin = dp(4);
		actions.addView(period, periodParams);
		Button settings = button("设置", v -> chooseDailySettings());
		settings.setTextSize(11);
		settings.setMinimumWidth(dp(42));
		settings.setMinimumHeight(dp(42));
		settings.setPadding(dp(4), dp(4), dp(4), dp(4));
		LinearLayout.LayoutParams settingsParams = new LinearLayout.LayoutParams(-2, -2);
		settingsParams.rightMargin = dp(4);
		actions.addView(settings, settingsParams);
		if (singleDay) {
			Button next = button(
				"›",
				v -> {
					String target = LocalDate.parse(day).plusDays(1).toString();
					selectPeriod(target, target);
				}
			);
			next.setContentDescription("后一天");
			next.setTextSize(10);
			next.setPadding(dp(2), dp(2), dp(2), dp(2));
			next.setMinimumWidth(dp(36));
			next.setMinimumHeight(dp(42));
			// Stepping forward is allowed only while the selected day is before today.
			next.setEnabled(day.compareTo(today) < 0);
			actions.addView(next, new LinearLayout.LayoutParams(-2, -2));
		}
	}

	private void chooseDailySettings() {
		// The settings menu appears only for staff managers with a real store id. A store of
		// "null" counts as missing.
		if (bootstrap != null
			&& bootstrap.optBoolean("canManageStaff")
			&& !store.isEmpty()
			&& !store.equals("null")) {
			new AlertDialog.Builder(this)
				.setTitle("经营日报设置")
				.setItems(
					new String[]{"指标卡设置", "经营日设置"},
					(dialog, choice) -> {
						if (choice == 0) {
							chooseCards();
						} else {
							openOnline("/retail/reports?view=DAILY&businessDaySettings=1&storeId=" + encode(store));
						}
					}
				)
				.show();
			return;
		}
		chooseCards();
	}

	private Button dashboardPeriodShortcut(
		String label,
		boolean selected,
		Runnable action
	) {
		Button button = button(label, v -> action.run());
		boolean wide = windowWidthDp() >= TODAY_WIDE_MIN_DP;
		if (wide) {
			GradientDrawable background =
				shape(selected ? Color.rgb(233, 247, 241) : Color.WHITE, 9);
			if (!selected) {
				background.setStroke(dp(1), Color.rgb(224, 232, 228));
			}
			button.setBackground(background);
			button.setStateListAnimator(null);
			button.setElevation(0);
		} else {
			button.setBackgroundColor(Color.TRANSPARENT);
		}
		button.setPadding(dp(2), 0, dp(2), 0);
		button.setTextColor(selected ? green() : gray());
		button.setTextSize(wide ? 13 : 12);
		button.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
		button.setMinimumHeight(dp(wide ? 44 : 42));
		button.setGravity(Gravity.CENTER);
		button.setSelected(selected);
		button.setContentDescription(label);
		if (selected) {
			button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
		return button;
	}

	private void selectDashboardPeriod(boolean week) {
		String[] range = week ? OwnerDashboardPeriod.currentWeek(today) : new String[] {today, today};
		if (salesCalendar != null) {
			salesCalendar.showCurrentWeek();
		}
		selectPeriod(range[0], range[1], false, !week);
	}

	private void fetchDashboard(LinearLayout panel) {
		fetchDashboard(panel, forceRefresh);
	}

	private void fetchDashboard(LinearLayout panel, boolean force) {
		// Every fetch takes a new ticket. Callbacks whose ticket, period or category mode no
		// longer match the current ones are discarded, so a slow reply cannot overwrite a newer
		// selection.
		int ticket = ++dashboardTicket;
		String selectedDay = day;
		String selectedThrough = through;
		String category = categoryPreference().mode();
		LinearLayout cards = todayCards;
		dashboardLoading = true;
		if (dashboard == null) {
			setDashboardWaiting(false);
		}
		fetch(
			"dashboard",
			"dashboardCategoryGrouping=NAME&dashboardCategoryMode=" + category,
			data -> {
				long renderStarted = OwnerReadTrace.start();
				if (
					ticket != dashboardTicket
					|| !selectedDay.equals(day)
					|| !selectedThrough.equals(through)
					|| !category.equals(categoryPreference().mode())
				) return;
				// A null result means nothing was published for this read. The waiting state is
				// shown only if no earlier dashboard is on screen.
				if (data == null) {
					dashboardLoading = false;
					if (dashboard == null) {
						setDashboardWaiting(true);
					}
					finishFirstRead();
					return;
				}
				dashboard = data;
				dashboardLoading = false;
				// The fingerprint covers scope, period, category mode and the full payload.
				// Identical data is not redrawn. A new card container, created by each
				// renderToday, always forces a redraw.
				String fingerprint =
					scope + ":" + selectedDay + ":" + selectedThrough + ":" +
						category + ":" + data.toString();
				if (cards != renderedDashboardCards || !fingerprint.equals(renderedDashboard)) {
					cards.removeAllViews();
					drawDashboardCards(cards, data);
					panel.removeAllViews();
					drawDashboardAnalytics(panel, data);
					renderedDashboardCards = cards;
					renderedDashboard = fingerprint;
				}
				setDashboardInteraction(cards, true);
				setDashboardInteraction(panel, true);
				scrollToTodayOverview();
				finishFirstReadIfReady();
				OwnerReadTrace.end("render", "dashboard", renderStarted, 1);
			},
			failure -> {
				if (ticket != dashboardTicket
					|| !selectedDay.equals(day)
					|| !selectedThrough.equals(through)) return;
				dashboardLoading = false;
				if (dashboard == null) {
					setDashboardWaiting(true);
				}
				finishFirstRead();
			},
			force
		);
	}

	private void setDashboardWaiting(boolean failed) {
		if (failed) setStatus("暂时无法同步，请重试");
		setDashboardInteraction(todayCards, false);
		setDashboardInteraction(todayFacts, false);
	}

	private void setDashboardInteraction(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (!(view instanceof ViewGroup group)) return;
		for (int index = 0; index < group.getChildCount(); index++) {
			setDashboardInteraction(group.getChildAt(index), enabled);
		}
	}

	private void scrollToTodayOverview() {
		// The scroll request is one-shot; the flag is cleared before the page check.
		if (!scrollToSelectedDay) return;
		scrollToSelectedDay = false;
		ScrollView scroll = pages.get(0);
		View overview = todayOverview;
		String selectedDay = day;
		String selectedThrough = through;
		if (scroll == null || overview == null) return;
		// Posted so the overview has been laid out and getTop is valid. The tab and period are
		// checked again because they may have changed by then.
		scroll.post(() -> {
			if (pages.get(0) != scroll
				|| selected != 0
				|| !selectedDay.equals(day)
				|| !selectedThrough.equals(through)) return;
			scroll.smoothScrollTo(0, overview.getTop());
		});
	}

	private void selectCalendarRange(String start, String end) {
		selectPeriod(start, end, start.equals(end));
	}

	private void selectPeriod(String start, String end) {
		selectPeriod(start, end, false);
	}

	private void selectPeriod(String start, String end, boolean singleDay) {
		selectPeriod(start, end, singleDay, false);
	}

	private void selectPeriod(
		String start,
		String end,
		boolean singleDay,
		boolean followToday
	) {
		// Choosing the period already shown forces a refresh instead of resetting the views.
		boolean same = start.equals(day)
			&& end.equals(through);
		scrollToSelectedDay = singleDay;
		followsToday = followToday;
		if (same && pages.containsKey(0)) {
			scrollToTodayOverview();
			fetchDashboard(todayFacts, true);
			if (salesCalendar != null) {
				salesCalendar.setSelectedRange(day, through, true);
			}
			return;
		}
		day = start;
		through = end;
		// A new period drops the loaded dashboard, the category table and the cached page 2, so
		// each is rebuilt for the new range.
		dashboard = null;
		categoryTable = null;
		pages.remove(2);
		// If the first tab has not been built yet, building it fetches the dashboard for the new
		// period.
		if (!pages.containsKey(0)) {
			showTab(0, false);
			return;
		}
		drawTodayToolbar();
		fetchDashboard(todayFacts, true);
		salesCalendar.setSelectedRange(day, through, true);
		scrollToTodayOverview();
	}

	private void choosePeriod() {
		String[] labels = {
			"今天",
			"昨天",
			"本周",
			"上周",
			"本月",
			"上月",
			"自定义",
		};
		new AlertDialog.Builder(this)
			.setTitle("选择时期")
			.setItems(
				labels,
				(dialog, choice) -> {
					// The last label is the custom picker. The remaining labels map one-to-one, by
					// index, onto the preset keys below.
					if (choice == labels.length - 1) {
						chooseCustomPeriod();
						return;
					}
					String[] keys = {
						"TODAY",
						"YESTERDAY",
						"THIS_WEEK",
						"LAST_WEEK",
						"THIS_MONTH",
						"LAST_MONTH",
					};
					String[] range =
						OwnerDashboardPeriod.preset(today, keys[choice]);
					selectPeriod(
						range[0],
						range[1],
						false,
						choice == 0
					);
				}
			)
			.setNegativeButton("取消", null)
			.show();
	}

	private void chooseCustomPeriod() {
		pickPeriodDate(
			"开始日期",
			day,
			start ->
				pickPeriodDate(
					"结束日期",
					through,
					end -> {
						// An end date earlier than the start is rejected first. Otherwise the
						// range is limited by validRange.
						if (end.compareTo(start) < 0) {
							toast("结束日期不能早于开始日期");
						} else if (OwnerDashboardPeriod.validRange(start, end)) {
							selectPeriod(start, end);
						} else {
							toast("日期范围最多 367 天");
						}
					}));
	}

	private void pickPeriodDate(String title, String value, Consumer<String> chosen) {
		LocalDate date = LocalDate.parse(value);
		DatePickerDialog picker = new DatePickerDialog(
			this,
			(view, year, month, pickedDay) ->
				chosen.accept(LocalDate.of(year, month + 1, pickedDay).toString()),
			date.getYear(),
			date.getMonthValue() - 1,
			date.getDayOfMonth()
		);
		picker.setTitle(title);
		picker.show();
	}

}
