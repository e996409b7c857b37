// Stand-in for Firebase Auth (not the real SDK). The stand-in sets no quota, so it never raises this.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {
  public FirebaseTooManyRequestsException(String message) { super(message); }
}
