/*
 * Two mutable values compared by value, so Pairs with equal parts are interchangeable as map keys
 * or set members, such as the dot (a, 2).
 */
package org.syrorio.crdt.basic;

import java.util.Objects;

// A mutable 2-tuple, equal and hashed by value: used as a dot (nodeId, counter) and as a value pair
public class Pair<A, B> {
    private A first;
    private B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    public void setFirst(A first) {
        this.first = first;
    }

    public void setSecond(B second) {
        this.second = second;
    }

    /**
     * Generics are erased, so equality ignores type arguments. Changing a part of a Pair already
     * stored in a hash set changes its hash.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> pair = (Pair<?, ?>) o;
        return Objects.equals(first, pair.first) && Objects.equals(second, pair.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
