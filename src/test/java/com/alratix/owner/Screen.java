package com.alratix.owner;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.alratix.owner.server.StubServer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Reads and drives an activity's views under Robolectric; the app reads on worker threads, so waits poll. */
final class Screen {
    private static StubServer server;
    final ActivityController<? extends Activity> controller;

    Screen(ActivityController<? extends Activity> controller) { this.controller = controller; }

    Activity activity() { return controller.get(); }

    View root() { return activity().getWindow().getDecorView(); }

    static StubServer server() { return server; }

    /** Starts the stand-in where BuildConfig.API_ORIGIN points, or stops it (the app is then offline). */
    static void serve(boolean on) throws Exception {
        if (!on) { server.stop(); return; }
        server = StandIn.start();
        // Its clock stops at 15:00 of its today, so figures hold still while a test reads them.
        server.data.fixedNow = server.data.at(server.data.today(), 15, 0, 0);
    }

    /** OwnerActivity as a device shows it: created, resumed, visible and given the window focus. */
    static Screen launch() {
        return new Screen(Robolectric.buildActivity(OwnerActivity.class).setup().windowFocusChanged(true));
    }

    /** Runs the main looper until the value is there (not null, not false) and returns it; fails after 30 s. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T found = value.get();
            if (found != null && !Boolean.FALSE.equals(found)) return found;
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    Screen await(String what, BooleanSupplier condition) throws InterruptedException {
        try { await(condition::getAsBoolean); } catch (AssertionError timedOut) { fail("waited for " + what + " on " + texts()); }
        return this;
    }

    Screen await(String text) throws InterruptedException { return await(text, () -> find(text) != null); }

    /** Runs the main looper until the texts stay the same for a second, none telling of work in progress. */
    Screen settle() throws InterruptedException {
        List<String> last = null;
        long stable = System.currentTimeMillis(), end = stable + 30_000;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1_000) {
            shadowOf(Looper.getMainLooper()).idle();
            List<String> now = texts();
            if (!now.equals(last) || now.stream().anyMatch(t -> t.startsWith("正在"))) stable = System.currentTimeMillis();
            last = now;
            Thread.sleep(50);
        }
        return this;
    }

    /** The texts of the shown views, in drawing order; an empty field shows its hint in brackets. */
    List<String> texts() { return texts(root()); }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (View view : views(root, v -> v instanceof TextView)) {
            TextView text = (TextView) view;
            String value = text.getText().toString();
            if (value.isEmpty() && text instanceof EditText) value = "[" + text.getHint() + "]";
            if (!value.isEmpty()) out.add(value);
        }
        return out;
    }

    List<View> views(Predicate<View> wanted) { return views(root(), wanted); }

    /** The wanted views under the root that are shown (a hidden group hides its children), in drawing order. */
    static List<View> views(View root, Predicate<View> wanted) { return collect(root, wanted, true, new ArrayList<>()); }

    /** Every view under the root, the root first, shown or not. */
    static List<View> allViews(View root) { return collect(root, view -> true, false, new ArrayList<>()); }

    private static List<View> collect(View view, Predicate<View> wanted, boolean shownOnly, List<View> out) {
        if (shownOnly && view.getVisibility() != View.VISIBLE) return out;
        if (wanted.test(view)) out.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), wanted, shownOnly, out);
        return out;
    }

    /** The first wanted view under the root, shown or not, or null. */
    static View find(View root, Predicate<View> wanted) { return allViews(root).stream().filter(wanted).findFirst().orElse(null); }

    static View find(Activity activity, Predicate<View> wanted) { return find(activity.getWindow().getDecorView(), wanted); }

    static Predicate<View> withText(String text) { return view -> view instanceof TextView textView && text.contentEquals(textView.getText()); }

    /** The first shown view whose text or description is the given one, or null. */
    View find(String label) { return find(root(), label); }

    static View find(View root, String label) {
        for (View view : views(root, withText(label).or(v -> label.contentEquals(String.valueOf(v.getContentDescription())))))
            return view;
        return null;
    }

    Screen click(String label) {
        click(root(), label);
        return this;
    }

    /** Clicks the view of that text or description under the root (a dialog's or popup's too). */
    static void click(View root, String label) {
        View view = find(root, label);
        assertTrue(label + " not shown", view != null);
        assertTrue(label + " does not react", view.performClick());
    }

    Screen type(String hint, String value) {
        for (View view : views(v -> v instanceof EditText e && hint.contentEquals(e.getHint())))
            ((EditText) view).setText(value);
        return this;
    }

    /** Signs in through the login form. */
    Screen signIn(String organization, String user, String password) throws InterruptedException {
        await("登录 K1");
        type("企业代码", organization).type("员工账号", user).type("登录密码", password).click("登录");
        return await("the sign-in answer", () -> find("登录") == null || find("登录").isEnabled());
    }
}
