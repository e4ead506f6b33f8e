// Stand-in for Firebase Realtime Database's DatabaseReference, not the real library: it holds its
// value in memory and calls its listeners when the value is set; no network call.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final List<ValueEventListener> listeners = new ArrayList<>();
    private Object value;
    private boolean hasValue;

    /** A value already set is delivered at once. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        listeners.add(listener);
        if (hasValue)
            listener.onDataChange(new DataSnapshot(value));
        return listener;
    }

    public void setValue(Object value) {
        this.value = value;
        hasValue = true;
        for (ValueEventListener listener : new ArrayList<>(listeners))
            listener.onDataChange(new DataSnapshot(value));
    }
}
