// Stand-in for Firebase Auth (not the real SDK). It "sends" a six-digit SMS code by logging it:
// tag FirebaseStandIn, line "SMS to <E.164 phone> [<language>]: code <code>". Only that code signs in;
// the user's ID token is "standin:<E.164 phone>" (see FirebaseUser). Callbacks and tasks complete on the
// main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class FirebaseAuth {
  private static final Map<FirebaseApp, FirebaseAuth> INSTANCES = new HashMap<>();
  private final SecureRandom random = new SecureRandom();
  /** verificationId -> {phone, code}; touched on the main thread only. */
  private final Map<String, String[]> sent = new HashMap<>();
  private String language = "en";
  private FirebaseUser user;

  public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
    return INSTANCES.computeIfAbsent(app, a -> new FirebaseAuth());
  }

  public void useAppLanguage() { language = Locale.getDefault().toLanguageTag(); }

  public void signOut() { user = null; }

  public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
    TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
    onMain(() -> {
      String[] phoneAndCode = sent.get(credential.verificationId);
      if (phoneAndCode == null || !phoneAndCode[1].equals(credential.getSmsCode())) {
        result.setException(new FirebaseAuthInvalidCredentialsException("The SMS verification code is invalid."));
        return;
      }
      FirebaseUser signedIn = user = new FirebaseUser(phoneAndCode[0]);
      result.setResult(() -> signedIn);
    }, 0);
    return result.getTask();
  }

  void verify(PhoneAuthOptions options) {
    PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks = options.callbacks;
    onMain(() -> {
      String id = UUID.randomUUID().toString(), code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
      sent.put(id, new String[] {options.phone, code});
      Log.i("FirebaseStandIn", "SMS to " + options.phone + " [" + language + "]: code " + code);
      callbacks.onCodeSent(id, new PhoneAuthProvider.ForceResendingToken());
      onMain(() -> callbacks.onCodeAutoRetrievalTimeOut(id), options.timeoutMillis);
    }, 0);
  }

  private static void onMain(Runnable work, long delayMillis) {
    new Handler(Looper.getMainLooper()).postDelayed(work, delayMillis);
  }
}
