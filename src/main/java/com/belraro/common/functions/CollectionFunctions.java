package com.belraro.common.functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Functions to manipulate collections.
 */
public class CollectionFunctions {

    private CollectionFunctions() {
    }

    /**
     * Helper static method to get the last element out of a list
     */
    public static <T> T last(List<T> elems) {
        // An empty list gives null; the list itself must be non-null.
        if (elems.size() == 0)
            return null;
        return elems.get(elems.size() - 1);
    }

    /**
     * Helper static method to get the first element out of an array
     */
    public static <T> T first(T[] elems) {
        return elementAt(elems, 0);
    }

    /**
     * Helper static method to get the element at the given index out of an array
     */
    public static <T> T elementAt(T[] elems, int index) {
        // A null array or an index at or past the end gives null.
        if (elems != null && index < elems.length)
            return elems[index];
        return null;
    }

    /**
     * Helper static method to translate varargs into a set.
     *
     * @param elems the varargs
     * @return A set corresponding to the elements passed (if any).
     */
    public static <T> Set<T> asSet(T... elems) {
        // A null array or a single null argument gives an empty set. Results are mutable HashSets,
        // so duplicates collapse and order is lost.
        if (elems == null || elems.length == 1 && elems[0] == null)
            return new HashSet<>();
        return new HashSet<>(Arrays.asList(elems));
    }

    /**
     * Helper static method that returns an empty set if the collection is
     * <code>null</code> or empty, otherwise the collection itself.
     *
     * @see #isEmpty(Collection)
     */
    public static <T> Collection<T> parseNull(Collection<T> elems) {
        // The empty result is immutable; a non-empty input is returned as the same instance.
        if (isEmpty(elems))
            return Collections.emptySet();
        return elems;
    }

    /**
     * Helper static method to get the last element out of a collection
     */
    public static <T> T last(Collection<T> elems) {
        if (elems.isEmpty())
            return null;
        return elementAt(elems, elems.size() - 1);
    }

    /**
     * Helper static method to get the first element out of a collection
     */
    public static <T> T first(Collection<T> elems) {
        return elementAt(elems, 0);
    }

    /**
     * Helper method that returns the element at the given index in a collection <code>elems</code>.
     */
    public static <T> T elementAt(Collection<T> elems, int index) {
        // Walks the stream, so the cost grows with the index. For unordered collections such as a
        // HashSet no particular element is implied. An index past the end gives null.
        return isEmpty(elems) ? null
                : elems.stream()
                .skip(index).findAny().orElse(null);
    }

    /**
     * Helper static method that checks if a collection is <code>null</code> or if it
     * is empty ({@link Collection#size}==0).
     *
     * @param elems the collection of elements
     * @return <code>true</code> if <code>null</code> or empty
     */
    public static boolean isEmpty(Collection<?> elems) {
        return elems == null || elems.size() == 0;
    }

    /**
     * Helper static method to translate a collection into a sorted list.
     *
     * @param elems the collection
     * @return The elements in a list, sorted.
     */
    public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> elems) {
        // Sorts a copy; the input is left untouched.
        List<T> result = new ArrayList<>(elems);
        Collections.sort(result);
        return result;
    }

    /**
     * Helper static method to translate a collection into a list sorted using the passed <code>Comparator</code>
     *
     * @param elems      the collection
     * @param comparator the comparator
     * @return The elements in a list, sorted, or an empty list if the collection is <code>null</code>.
     */
    public static <T> List<T> asSortedList(Collection<T> elems, Comparator<T> comparator) {
        // Unlike the single-argument form, a null collection yields an empty immutable list.
        if (elems != null) {
            List<T> result = new ArrayList<>(elems);
            Collections.sort(result, comparator);
            return result;
        } else
            return Collections.emptyList();
    }

    public static final <K extends Object, V extends Object> Map<K, V> asFinalMap(Object... keyvals) {
        // Unmodifiable view over a fresh map built by asMap.
        return Collections.unmodifiableMap(asMap(keyvals));
    }

    public static final <K extends Object, V extends Object> Map<K, V> asMap(Object... keyvals) {
        Map<K, V> map = new HashMap<>();
        // Arguments alternate key, value. A later duplicate key overwrites an earlier one, and an
        // odd count throws ArrayIndexOutOfBoundsException on the last key. Casts are unchecked, so
        // wrong types surface only where entries are used.
        for (int i = 0; i < keyvals.length; i += 2)
            map.put((K) keyvals[i], (V) keyvals[i + 1]);
        return map;
    }

    public static int length(Collection<?> elems) {
        return elems == null ? 0 : elems.size();
    }

    public static <T> int length(T[] elems) {
        return elems == null ? 0 : elems.length;
    }
}
