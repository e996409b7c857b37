// Stand-in for Firebase Auth (not the real SDK). A user signed in by phone; its ID token is the
// unsigned text "standin:" + the verified E.164 phone, e.g. "standin:+61412345678".
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseUser {
  private final String phone;

  FirebaseUser(String phone) { this.phone = phone; }

  public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
    return Tasks.forResult(new GetTokenResult("standin:" + phone));
  }
}
