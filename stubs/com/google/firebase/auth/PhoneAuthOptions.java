// Stand-in for Firebase Auth (not the real SDK).
package com.google.firebase.auth;

import android.app.Activity;
import java.util.concurrent.TimeUnit;

public final class PhoneAuthOptions {
  final FirebaseAuth auth;
  final String phone;
  final long timeoutMillis;
  final PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

  private PhoneAuthOptions(Builder b) { auth = b.auth; phone = b.phone; timeoutMillis = b.timeoutMillis; callbacks = b.callbacks; }

  public static Builder newBuilder(FirebaseAuth auth) { return new Builder(auth); }

  public static final class Builder {
    private final FirebaseAuth auth;
    private String phone;
    private long timeoutMillis;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private Builder(FirebaseAuth auth) { this.auth = auth; }
    public Builder setPhoneNumber(String value) { phone = value; return this; }
    public Builder setTimeout(Long value, TimeUnit unit) { timeoutMillis = unit.toMillis(value); return this; }
    // The stand-in runs no app verification, so it needs no activity.
    public Builder setActivity(Activity activity) { return this; }
    public Builder setCallbacks(PhoneAuthProvider.OnVerificationStateChangedCallbacks value) { callbacks = value; return this; }
    /**
     * Builds with no null checks, so an unset timeout stays 0; Firebase's build rejects a missing
     * timeout or missing callbacks.
     */
    public PhoneAuthOptions build() { return new PhoneAuthOptions(this); }
  }
}
