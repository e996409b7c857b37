/*
 * Runs a staff password reset in three stages: the server checks the organization code and
 * username, phone verification sends an SMS code or completes on its own, and a fresh ID token is
 * posted to the server together with the new password. Every NativeHttp call runs on one
 * background executor. Each result comes back to the UI thread through runOnUiThread, where it is
 * dropped if the activity is finishing or destroyed. The fields busy, verificationId,
 * automaticCredential and resendAvailableAt are shared state that controls() reads, so every
 * change to them is followed by a controls() call. Nothing can be sent until loadConfiguration has
 * built auth from settings supplied by the server.
 */
package com.alratix.owner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class NativeRecoveryActivity extends Activity {
  /**
   * Name under which the secondary FirebaseApp is registered; loadConfiguration reuses an app
   * already registered under this name rather than initializing a second one with the same name,
   * which would throw.
   */
  private static final String APP_NAME = "K1_STAFF_RECOVERY";
  /**
   * A single thread, so requests run one at a time in the order they were submitted; it is shut
   * down in onDestroy.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  private EditText organization, username, phone, code, password, confirmation;
  private Button send, reset, restart;
  private TextView status;
  private FirebaseAuth auth;
  /**
   * The verified* values are captured when a code is requested, and they are what the reset
   * request sends, so later edits to the inputs do not change them.
   */
  private String verificationId, verifiedOrganization, verifiedUsername, verifiedPhone;
  private PhoneAuthCredential automaticCredential;
  /**
   * Wall-clock time in milliseconds before which sending is blocked; 0 means there is no wait.
   */
  private long resendAvailableAt;
  /**
   * True while a check, an SMS request or a reset is in flight; sendCode, resetPassword and
   * clearVerification return early while it is set.
   */
  private boolean busy;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(24), dp(20), dp(24));
    root.setBackgroundColor(0xfff5f7f8);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.addView(root);
    setContentView(scroll);
    TextView title = new TextView(this);
    title.setText("重设员工密码");
    title.setTextSize(24);
    title.setTextColor(0xff152b24);
    root.addView(title);
    organization = field(root, "机构代码", InputType.TYPE_CLASS_TEXT, false);
    organization.setText("K1");
    username = field(root, "员工登录账号", InputType.TYPE_CLASS_TEXT, false);
    phone = field(root, "备案手机号", InputType.TYPE_CLASS_PHONE, false);
    TextView privacy = new TextView(this);
    privacy.setText("发送验证码会通过 Google 验证手机号，并发送验证短信。");
    privacy.setTextSize(12);
    privacy.setPadding(0, dp(8), 0, dp(4));
    root.addView(privacy);
    send = button(root, "发送短信验证码", v -> sendCode());
    // Stays disabled until loadConfiguration creates auth and calls controls().
    send.setEnabled(false);
    code = field(root, "短信验证码", InputType.TYPE_CLASS_NUMBER, false);
    // Excluded from view-state saving, so a recreated activity starts with an empty code box.
    code.setSaveEnabled(false);
    password = field(root, "新密码（至少 8 位）", InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
    confirmation = field(root, "再次输入新密码", InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_PASSWORD, true);
    reset = button(root, "确认重设密码", v -> resetPassword());
    reset.setEnabled(false);
    restart = button(root, "重新选择账号", v -> clearVerification());
    button(root, "返回登录", v -> finish());
    status = new TextView(this);
    status.setTextSize(14);
    status.setPadding(0, dp(16), 0, 0);
    status.setText("正在读取短信验证配置…");
    root.addView(status);
    // Restores a verification that was in progress; the countdown resumes from the saved deadline,
    // so time spent away still counts toward the wait.
    if (saved != null) {
      verificationId = saved.getString("verificationId");
      verifiedOrganization = saved.getString("verifiedOrganization");
      verifiedUsername = saved.getString("verifiedUsername");
      verifiedPhone = saved.getString("verifiedPhone");
      resendAvailableAt = saved.getLong("resendAvailableAt");
      if (verifiedOrganization != null) organization.setText(verifiedOrganization);
      if (verifiedUsername != null) username.setText(verifiedUsername);
      if (verifiedPhone != null) phone.setText(verifiedPhone);
      if (resendAvailableAt > 0) countdown();
    }
    loadConfiguration();
  }

  /**
   * Converts density-independent units to pixels, e.g. 20 at density 2.625 gives Math.round(52.5)
   * = 53.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Adds a label and a full-width single-line input; secret inputs are excluded from view-state
   * saving, so typed passwords are not restored after recreation.
   */
  private EditText field(LinearLayout root, String label, int type, boolean secret) {
    TextView tv = new TextView(this);
    tv.setText(label);
    tv.setTextSize(14);
    tv.setPadding(0, dp(16), 0, dp(4));
    root.addView(tv);
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setInputType(type);
    input.setTextSize(16);
    input.setPadding(dp(12), dp(8), dp(12), dp(8));
    input.setBackgroundColor(Color.WHITE);
    input.setMinimumHeight(dp(48));
    if (secret) input.setSaveEnabled(false);
    root.addView(input, new LinearLayout.LayoutParams(-1, dp(50)));
    return input;
  }

  private Button button(LinearLayout root, String text, View.OnClickListener click) {
    Button button = new Button(this);
    button.setText(text);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    button.setOnClickListener(click);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(12);
    root.addView(button, params);
    return button;
  }

  /**
   * Fetches client settings off the UI thread. They are accepted only when appId contains
   * ":android:" and packageName equals this app's package; otherwise the exception reaches the
   * status line through showError.
   */
  private void loadConfiguration() {
    network.execute(() -> {
      try {
        JSONObject cfg = checked(NativeHttp.request("GET", "/api/retail-native/recovery-config",
                new JSONObject(), "/store/recover", ""));
        String appId = cfg.optString("appId");
        String packageName = cfg.optString("packageName");
        if (!appId.contains(":android:") || !getPackageName().equals(packageName)) {
          throw new IllegalStateException("当前安装版本尚未关联短信验证配置");
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApiKey(cfg.getString("apiKey"))
                .setApplicationId(appId)
                .setProjectId(cfg.getString("projectId"))
                .setGcmSenderId(cfg.getString("messagingSenderId"))
                .build();
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          FirebaseApp app;
          // getInstance throws IllegalStateException when no app has this name, as on the first
          // load; after recreation the existing app is reused.
          try {
            app = FirebaseApp.getInstance(APP_NAME);
          } catch (IllegalStateException missing) {
            app = FirebaseApp.initializeApp(this, options, APP_NAME);
          }
          auth = FirebaseAuth.getInstance(app);
          auth.useAppLanguage();
          status.setText(verificationId == null ? "" : "请输入短信验证码及新密码。");
          controls();
        });
      } catch (Exception error) {
        showError(error);
      }
    });
  }

  /**
   * Strips spaces, parentheses, dots and hyphens, then rewrites local forms: "0412 345 678"
   * becomes "0412345678", which matches 04 plus eight digits, so it becomes "+61412345678". An
   * 11-digit number starting with 13 to 19 gets "+86" prepended. The result must be "+" followed
   * by 8 to 15 digits with a non-zero first digit, or IllegalArgumentException is thrown.
   */
  static String normalizePhone(String input) {
    String value = input.trim().replaceAll("[\\s().-]", "");
    if (value.matches("04\\d{8}")) value = "+61" + value.substring(1);
    if (value.matches("1[3-9]\\d{9}")) value = "+86" + value;
    if (!value.matches("\\+[1-9]\\d{7,14}")) {
      throw new IllegalArgumentException("请输入澳洲、国内手机号或国际格式");
    }
    return value;
  }

  /**
   * Any status outside 200 to 299 is a failure. The exception message is the body's message field,
   * else its error field, else a generic text, and showError later displays it.
   */
  private JSONObject checked(NativeHttp.Result result) throws Exception {
    if (result.status < 200 || result.status >= 300) {
      throw new IllegalStateException(result.body.optString("message",
              result.body.optString("error", "密码验证服务暂时不可用")));
    }
    return result.body;
  }

  /**
   * Returns early while busy, before configuration has loaded, or before the resend deadline. The
   * phone number is normalized before the empty-field check, so a bad number is reported even when
   * the other fields are blank. Validation errors are shown without setting busy.
   */
  private void sendCode() {
    if (busy || auth == null || System.currentTimeMillis() < resendAvailableAt) return;
    try {
      verifiedOrganization = organization.getText().toString().trim();
      verifiedUsername = username.getText().toString().trim();
      verifiedPhone = normalizePhone(phone.getText().toString());
      if (verifiedOrganization.isEmpty() || verifiedUsername.isEmpty()) {
        throw new IllegalArgumentException("请填写机构代码和员工登录账号");
      }
    } catch (Exception error) {
      showError(error);
      return;
    }
    busy = true;
    controls();
    status.setText("正在核对账号…");
    // Local copies let the background task send the values as they were at click time, even if
    // clearVerification later nulls the fields.
    String preflightOrganization = verifiedOrganization;
    String preflightUsername = verifiedUsername;
    String preflightPhone = verifiedPhone;
    network.execute(() -> {
      try {
        // SMS is requested only after this preflight returns 2xx; a failure goes to showError,
        // which clears busy.
        checked(NativeHttp.request("POST", "/api/staff-recovery/check", new JSONObject()
                .put("organizationCode", preflightOrganization)
                .put("username", preflightUsername), "/store/recover", ""));
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) return;
          status.setText("正在发送验证码…");
          PhoneAuthOptions options = PhoneAuthOptions.newBuilder(auth)
                  .setPhoneNumber(preflightPhone)
                  .setTimeout(60L, TimeUnit.SECONDS)
                  .setActivity(this)
                  .setCallbacks(verificationCallbacks)
                  .build();
          PhoneAuthProvider.verifyPhoneNumber(options);
        });
      } catch (Exception error) {
        showError(error);
      }
    });
  }

  private final PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
          new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
    @Override public void onVerificationCompleted(PhoneAuthCredential credential) {
      automaticCredential = credential;
      // An instant verification can yield a credential without an SMS code, so the code box is
      // filled only when a code exists.
      if (credential.getSmsCode() != null) code.setText(credential.getSmsCode());
      busy = false;
      status.setText("手机号已验证，请填写新密码后确认重设。");
      controls();
    }

    @Override public void onVerificationFailed(FirebaseException error) {
      busy = false;
      showError(error);
    }

    @Override public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
      verificationId = id;
      // A newly sent code discards any earlier automatic credential, so the reset uses the typed
      // code.
      automaticCredential = null;
      busy = false;
      // Starts the 60-second resend lock that countdown displays.
      resendAvailableAt = System.currentTimeMillis() + 60_000L;
      status.setText("验证码已发送，请输入短信中的六码数字。");
      controls();
      countdown();
    }

    @Override public void onCodeAutoRetrievalTimeOut(String id) {
      // Automatic retrieval has ended, but the id still pairs with a manually typed code.
      verificationId = id;
      busy = false;
      controls();
    }
  };

  /**
   * Checks locally before any network work: 8 to 128 characters, a matching confirmation, and
   * either an automatic credential or a verificationId plus exactly six digits. It then signs in
   * with the credential, fetches an ID token and posts it with the new password. Every failure
   * path calls showError, which clears busy.
   */
  private void resetPassword() {
    if (busy || auth == null) return;
    String newPassword = password.getText().toString();
    if (newPassword.length() < 8 || newPassword.length() > 128) {
      status.setText("新密码须为 8 至 128 位");
      return;
    }
    if (!newPassword.equals(confirmation.getText().toString())) {
      status.setText("两次输入的新密码不一致");
      return;
    }
    PhoneAuthCredential credential = automaticCredential;
    if (credential == null) {
      String smsCode = code.getText().toString().trim();
      if (verificationId == null || !smsCode.matches("\\d{6}")) {
        status.setText("请先获取并填写六码短信验证码");
        return;
      }
      credential = PhoneAuthProvider.getCredential(verificationId, smsCode);
    }
    busy = true;
    controls();
    status.setText("正在核验短信…");
    auth.signInWithCredential(credential).addOnCompleteListener(this, task -> {
      if (!task.isSuccessful() || task.getResult() == null || task.getResult().getUser() == null) {
        showError(task.getException());
        return;
      }
      // Passing true forces a token refresh instead of returning a cached token.
      task.getResult().getUser().getIdToken(true).addOnCompleteListener(this, token -> {
        if (!token.isSuccessful() || token.getResult() == null || token.getResult().getToken() == null) {
          showError(token.getException());
          return;
        }
        String idToken = token.getResult().getToken();
        // Sends the values captured in sendCode, not the current text of the inputs.
        String finalOrganization = verifiedOrganization;
        String finalUsername = verifiedUsername;
        status.setText("正在保存新密码…");
        network.execute(() -> {
          try {
            checked(NativeHttp.request("POST", "/api/staff-recovery/reset", new JSONObject()
                    .put("organizationCode", finalOrganization)
                    .put("username", finalUsername)
                    .put("firebaseIdToken", idToken)
                    .put("newPassword", newPassword), "/store/recover", ""));
            runOnUiThread(() -> {
              if (isFinishing() || isDestroyed()) return;
              // Clearing verificationId and automaticCredential disables reset until a new code is
              // obtained; the verified* values and the resend deadline are kept.
              auth.signOut();
              busy = false;
              password.setText("");
              confirmation.setText("");
              code.setText("");
              verificationId = null;
              automaticCredential = null;
              status.setText("密码已重设，请返回登录。");
              controls();
            });
          } catch (Exception error) {
            showError(error);
          }
        });
      });
    });
  }

  /**
   * Returns to account entry and does nothing while busy. It wipes all verification state,
   * including the resend deadline, so sending is allowed at once, and controls() then re-enables
   * the identity inputs.
   */
  private void clearVerification() {
    if (busy) return;
    if (auth != null) auth.signOut();
    verificationId = null;
    automaticCredential = null;
    verifiedOrganization = null;
    verifiedUsername = null;
    verifiedPhone = null;
    resendAvailableAt = 0;
    code.setText("");
    password.setText("");
    confirmation.setText("");
    status.setText("");
    controls();
  }

  /**
   * Identity inputs lock while a request is in flight or a verification exists. For example, after
   * onCodeSent a non-null verificationId keeps organization, username and phone disabled until a
   * reset succeeds or clearVerification runs.
   */
  private void controls() {
    boolean verification = busy || verificationId != null || automaticCredential != null;
    organization.setEnabled(!verification);
    username.setEnabled(!verification);
    phone.setEnabled(!verification);
    // Depends on the clock as well, so countdown calls controls() every second to re-enable
    // sending at the deadline.
    send.setEnabled(!busy && auth != null && System.currentTimeMillis() >= resendAvailableAt);
    reset.setEnabled(!busy && auth != null && (verificationId != null || automaticCredential != null));
    restart.setEnabled(!busy);
    code.setEnabled(!busy);
    password.setEnabled(!busy);
    confirmation.setEnabled(!busy);
  }

  /**
   * Rounds the remaining time up to whole seconds: 1,001 ms left gives (1001 + 999) / 1000 = 2. A
   * deadline already passed gives 0 through Math.max. The method reposts itself each second until
   * zero, and onDestroy removes any pending post.
   */
  private void countdown() {
    if (isFinishing() || isDestroyed()) return;
    long seconds = Math.max(0, (resendAvailableAt - System.currentTimeMillis() + 999) / 1000);
    send.setText(seconds > 0 ? seconds + " 秒后可重新发送" : "重新发送验证码");
    controls();
    if (seconds > 0) main.postDelayed(this::countdown, 1000);
  }

  /**
   * Posts to the UI thread, so both background tasks and callbacks can call it. Rate-limit and
   * invalid-credential errors map to fixed texts, and a null error or an empty message falls back
   * to a generic text.
   */
  private void showError(Exception error) {
    runOnUiThread(() -> {
      if (isFinishing() || isDestroyed()) return;
      busy = false;
      String message;
      if (error instanceof FirebaseTooManyRequestsException) {
        message = "短信发送次数过多，请稍后重试";
      } else if (error instanceof FirebaseAuthInvalidCredentialsException) {
        message = "手机号或短信验证码无效，请核对后重试";
      } else {
        message = error == null ? "密码验证未完成，请重试" : error.getMessage();
      }
      status.setText(message == null || message.isEmpty() ? "密码验证未完成，请重试" : message);
      controls();
    });
  }

  /**
   * automaticCredential is not saved, so after recreation a reset needs verificationId and a typed
   * code.
   */
  @Override protected void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    if (verificationId != null) state.putString("verificationId", verificationId);
    state.putString("verifiedOrganization", verifiedOrganization);
    state.putString("verifiedUsername", verifiedUsername);
    state.putString("verifiedPhone", verifiedPhone);
    state.putLong("resendAvailableAt", resendAvailableAt);
  }

  @Override protected void onDestroy() {
    main.removeCallbacksAndMessages(null);
    // Signs out only when the activity is really closing, not when it is recreated for a
    // configuration change.
    if (isFinishing() && auth != null) auth.signOut();
    network.shutdown();
    super.onDestroy();
  }
}
