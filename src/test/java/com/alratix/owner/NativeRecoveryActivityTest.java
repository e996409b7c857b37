/*
 * Drives the password recovery screen under Robolectric against one stub server started for the
 * whole class. Helpers find views by their text, fill fields found by their label or hint, and
 * request an SMS code. The code is read back from the first log line tagged FirebaseStandIn. The
 * tests cover a recovery followed by a sign-in with the new password, an unknown account refused
 * before any SMS, and a wrong code refused while the resend cooldown continues after the activity
 * is recreated.
 */
package com.alratix.owner;

import static com.alratix.owner.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.alratix.owner.server.StubServer;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NativeRecoveryActivityTest {
  static StubServer server;

  @BeforeClass public static void start() throws Exception { server = StandIn.start(); }

  @AfterClass public static void stop() { server.stop(); }

  /** The TextView showing text (part: within its text), or null. */
  static TextView view(Activity a, String text, boolean part) {
    // When part is true the text only has to be contained in the view's text; otherwise it must
    // match exactly. contentEquals compares against the CharSequence without converting it first.
    return (TextView) find(a, v -> v instanceof TextView t && (part ? t.getText().toString().contains(text) : text.contentEquals(t.getText())));
  }

  static TextView view(Activity a, String text) { return view(a, text, false); }

  /** The EditText after the label, or with it as hint. */
  static EditText field(Activity a, String label) {
    // A label matches either a TextView whose EditText comes next in the flattened view list, or
    // an EditText whose hint is the label. String.valueOf turns a missing hint into "null", so
    // such a field never matches a real label.
    List<View> all = allViews(a.getWindow().getDecorView());
    for (int i = 0; i < all.size(); i++)
      if (all.get(i) instanceof TextView t && label.contentEquals(t instanceof EditText ? String.valueOf(t.getHint()) : t.getText()))
        return (EditText) (t instanceof EditText ? t : all.get(i + 1));
    // The failure names the label that could not be found.
    throw new AssertionError(label);
  }

  /** Opens recovery, asks for a code for the account and phone; waits for the account check's outcome. */
  static ActivityController<NativeRecoveryActivity> send(Intent intent, String user, String phone) throws Exception {
    ActivityController<NativeRecoveryActivity> c = Robolectric.buildActivity(NativeRecoveryActivity.class, intent).setup();
    Activity a = c.get();
    TextView send = view(a, "发送短信验证码");
    // The button is enabled before the fields are filled and clicked.
    await(send::isEnabled);
    field(a, "机构代码").setText("K1DEMO");
    field(a, "员工登录账号").setText(user);
    field(a, "备案手机号").setText(phone);
    send.performClick();
    // The check has finished when the button is enabled again, which is the refusal case, or when
    // an SMS has been logged.
    await(() -> send.isEnabled() || !ShadowLog.getLogsForTag("FirebaseStandIn").isEmpty());
    return c;
  }

  static void reset(Activity a, String code, String password) {
    field(a, "短信验证码").setText(code);
    field(a, "新密码（至少 8 位）").setText(password);
    field(a, "再次输入新密码").setText(password);
    view(a, "确认重设密码").performClick();
  }

  /**
   * The code is taken as the last six characters of the first logged SMS, so the message has to
   * end with the code.
   */
  static String code() { String sms = ShadowLog.getLogsForTag("FirebaseStandIn").get(0).msg; return sms.substring(sms.length() - 6); }

  @Test public void recoveredPasswordSignsIn() throws Exception {
    // Window focus is given as on a device, because the owner screen's refresh depends on focus.
    Activity owner = Robolectric.buildActivity(OwnerActivity.class).setup().windowFocusChanged(true).get();
    await(() -> view(owner, "首次激活 / 忘记密码") != null);
    view(owner, "首次激活 / 忘记密码").performClick();
    Activity rec = send(shadowOf(owner).getNextStartedActivity(), "clerk", "0412 345 678").get();
    // The phone typed as "0412 345 678" reaches the SMS as +61412345678.
    assertTrue(ShadowLog.getLogsForTag("FirebaseStandIn").get(0).msg.startsWith("SMS to +61412345678"));
    reset(rec, code(), "fresh-pass-1");
    await(() -> view(rec, "密码已重设，请返回登录。") != null);
    view(rec, "返回登录").performClick();
    // Tapping 返回登录 finishes the recovery activity, which returns the test to the owner screen that
    // is still open.
    assertTrue(rec.isFinishing());
    field(owner, "企业代码").setText("K1DEMO");
    field(owner, "员工账号").setText("clerk");
    field(owner, "登录密码").setText("fresh-pass-1");
    view(owner, "登录").performClick();
    await(() -> view(owner, "人民广场店", true) != null);
    assertNull(view(owner, "登录"));
  }

  @Test public void unknownAccountIsRefusedBeforeAnySms() throws Exception {
    Activity a = send(new Intent(), "nobody", "13800000009").get();
    assertNotNull(view(a, "机构代码或员工账号不存在"));
    // An empty log under the tag means no SMS was sent.
    assertTrue(ShadowLog.getLogsForTag("FirebaseStandIn").isEmpty());
  }

  @Test public void wrongCodeIsRefusedAndCooldownRunsOnAfterRecreation() throws Exception {
    ActivityController<NativeRecoveryActivity> c = send(new Intent(), "manager", "13800000002");
    // Adding one modulo 1,000,000 and padding to six digits always gives a different code. For
    // example 123456 becomes 123457, and 999999 becomes 000000.
    String wrong = String.format("%06d", (Integer.parseInt(code()) + 1) % 1_000_000);
    // The recreation happens after the code was sent, so the cooldown started before the new
    // activity existed.
    Activity a = c.recreate().get();
    await(() -> view(a, "请输入短信验证码及新密码。") != null);
    reset(a, wrong, "fresh-pass-2");
    await(() -> view(a, "手机号或短信验证码无效，请核对后重试") != null);
    // A refused code leaves the stored password unchanged.
    assertEquals("manager123", server.data.staff.get("manager").password);
    assertNotNull(view(a, " 秒后可重新发送", true)); // the cooldown runs on after recreation
  }
}
