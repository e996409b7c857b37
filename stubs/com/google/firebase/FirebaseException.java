// Stand-in for Firebase Auth (not the real SDK).
package com.google.firebase;

public class FirebaseException extends Exception {
  public FirebaseException(String message) { super(message); }
}
