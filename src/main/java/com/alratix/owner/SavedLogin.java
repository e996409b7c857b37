package com.alratix.owner;

import android.content.Context;
import android.content.SharedPreferences;

/** The last accepted sign-in, kept in app-private preferences to fill the login form. */
final class SavedLogin {
    static final class Account {
        final String organization, username, password;

        Account(String organization, String username, String password) {
            this.organization = organization;
            this.username = username;
            this.password = password;
        }
    }

    private final SharedPreferences storage;

    SavedLogin(Context context) {
        storage = context.getSharedPreferences("saved-login", Context.MODE_PRIVATE);
    }

    /** Null until an account has been saved. */
    Account read() {
        String username = storage.getString("username", null);
        String password = storage.getString("password", null);
        if (username == null || password == null) return null;
        return new Account(storage.getString("organization", ""), username, password);
    }

    /** Written synchronously (the caller is a worker thread); any failure answers false. */
    boolean save(String organization, String username, String password) {
        try {
            return storage.edit().putString("organization", organization)
                    .putString("username", username).putString("password", password).commit();
        } catch (RuntimeException failure) {
            return false;
        }
    }
}
