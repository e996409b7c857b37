// Stand-in for Firebase Auth (not the real SDK): the code is "sent" by FirebaseAuth, which logs it.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public final class PhoneAuthProvider {
  public static void verifyPhoneNumber(PhoneAuthOptions options) { options.auth.verify(options); }

  public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
    return new PhoneAuthCredential(verificationId, smsCode);
  }

  public static class ForceResendingToken {
    ForceResendingToken() {}
  }

  public abstract static class OnVerificationStateChangedCallbacks {
    public abstract void onVerificationCompleted(PhoneAuthCredential credential);
    public abstract void onVerificationFailed(FirebaseException error);
    public void onCodeSent(String verificationId, ForceResendingToken token) {}
    public void onCodeAutoRetrievalTimeOut(String verificationId) {}
  }
}
