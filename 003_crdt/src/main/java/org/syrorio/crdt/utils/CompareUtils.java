package org.syrorio.crdt.utils;

import java.util.Set;

// Orders arbitrary values: Comparable values by compareTo, sets by inclusion (a proper subset is
// smaller); anything else compares equal
public class CompareUtils {
    @SuppressWarnings("unchecked")
    public static <T> int compare(T a, T b) {
        // Only a is checked for Comparable; if b is of another type, compareTo may throw
        // ClassCastException. A null on either side falls through to 0.
        if (a instanceof Comparable && b != null) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        if (a instanceof Set && b instanceof Set) {
            Set<?> l = (Set<?>) a;
            Set<?> r = (Set<?>) b;
            // {1} vs {1,2} gives -1, but {1} vs {2} gives 0: sets that do not contain one another
            // compare as equal.
            if (l.size() < r.size() && r.containsAll(l)) return -1;
            if (l.size() > r.size() && l.containsAll(r)) return 1;
        }
        return 0;
    }
}
