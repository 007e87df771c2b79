/*
 * Keeps the most recently added values, newest first, up to a fixed capacity, and drops the oldest
 * value once that capacity is reached. Every method that touches the backing list, except
 * toString, is synchronized on the instance.
 */
package com.belraro.common.utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class MaxSizeList<V> {

    private final LinkedList<V> q;
    private final int maxSize;

    public MaxSizeList(int maxSize) {
        this.maxSize = maxSize;
        this.q = new LinkedList<>();
    }

    public synchronized void add(V newval) {
        // When the list is full, the oldest entry at the tail is removed before the new one goes
        // on the head, so size never exceeds maxSize. For example, with maxSize 2, adding a, b and
        // then c leaves [c, b].
        if (q.size() == maxSize) {
            q.removeLast();
        }
        q.addFirst(newval);
    }

    public synchronized void removeIf(Predicate<V> predicate) {
        q.removeIf(predicate);
    }

    public synchronized Stream<V> immutableStream() {
        // The copy is taken while the lock is held, so the returned stream never sees later add or
        // removeIf calls.
        List<V> immutable = Collections.unmodifiableList(new LinkedList<>(q));
        return immutable.stream();
    }

    public synchronized int size() {
        return q.size();
    }

    @Override
    public String toString() {
        return q.toString() + " (max: " + maxSize + ")";
    }

}
