// Stand-in for Firebase Auth (not the real SDK): named apps that live as long as the process.
package com.google.firebase;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
  private static final Map<String, FirebaseApp> APPS = new HashMap<>();
  final FirebaseOptions options;

  private FirebaseApp(FirebaseOptions options) { this.options = options; }

  public static synchronized FirebaseApp getInstance(String name) {
    FirebaseApp app = APPS.get(name);
    if (app == null) throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
    return app;
  }

  /**
   * The context is ignored here, while Firebase's initializeApp keeps the application context.
   */
  public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
    if (APPS.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
    FirebaseApp app = new FirebaseApp(options);
    APPS.put(name, app);
    return app;
  }
}
