// Stand-in for Firebase Realtime Database's DatabaseError, not the real library; the in-memory
// stand-in never cancels a listener, so none is made.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    public DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
