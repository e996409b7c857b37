// Stand-in for Firebase Auth (not the real SDK).
package com.google.firebase.auth;

public interface AuthResult {
  FirebaseUser getUser();
}
