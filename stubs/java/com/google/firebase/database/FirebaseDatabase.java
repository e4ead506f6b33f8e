// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), not the real
// library: values live in memory only and no network call is ever made.
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final Map<String, DatabaseReference> references = new HashMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null)
            instance = new FirebaseDatabase();
        return instance;
    }

    public synchronized DatabaseReference getReference(String path) {
        DatabaseReference reference = references.get(path);
        if (reference == null) {
            reference = new DatabaseReference();
            references.put(path, reference);
        }
        return reference;
    }
}
