// Stand-in for Firebase Realtime Database's DataSnapshot, not the real library: the value that
// was set in memory.
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> type) {
        return type.cast(value);
    }
}
