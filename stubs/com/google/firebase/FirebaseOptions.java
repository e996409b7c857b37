// Stand-in for Firebase Auth (not the real SDK): the options a FirebaseApp is built from.
package com.google.firebase;

public final class FirebaseOptions {
  final String apiKey, applicationId, projectId, gcmSenderId;

  private FirebaseOptions(Builder b) {
    apiKey = b.apiKey; applicationId = b.applicationId; projectId = b.projectId; gcmSenderId = b.gcmSenderId;
  }

  public static final class Builder {
    private String apiKey, applicationId, projectId, gcmSenderId;
    public Builder setApiKey(String value) { apiKey = value; return this; }
    public Builder setApplicationId(String value) { applicationId = value; return this; }
    public Builder setProjectId(String value) { projectId = value; return this; }
    public Builder setGcmSenderId(String value) { gcmSenderId = value; return this; }
    /**
     * Builds with no check, while Firebase's build throws when no application ID is set.
     */
    public FirebaseOptions build() { return new FirebaseOptions(this); }
  }
}
