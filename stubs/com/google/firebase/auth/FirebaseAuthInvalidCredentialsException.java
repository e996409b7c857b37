// Stand-in for Firebase Auth (not the real SDK).
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthInvalidCredentialsException extends FirebaseException {
  public FirebaseAuthInvalidCredentialsException(String message) { super(message); }
}
