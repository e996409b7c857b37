// Stand-in for Firebase Auth (not the real SDK).
package com.google.firebase.auth;

public final class PhoneAuthCredential {
  final String verificationId;
  private final String smsCode;

  PhoneAuthCredential(String verificationId, String smsCode) { this.verificationId = verificationId; this.smsCode = smsCode; }

  public String getSmsCode() { return smsCode; }
}
