/*
 * Immutable value pairing an id with a start and an end.
 */
package com.taldavik.trbuilder.map;

public class Span {
    public final int id;
    public final long start;
    public final long end;

    public Span(int id, long start, long end) {
        this.id = id;
        this.start = start;
        this.end = end;
    }
}
