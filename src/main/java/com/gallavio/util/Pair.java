/*
 * Immutable holder of two values, either of which may be null, compared by value so that pairs
 * work as map keys and set elements.
 */
package com.gallavio.util;

/**
 * Two values.
 */
public class Pair<L, R> {

    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) {
            return false;
        }
        Pair<?, ?> p = (Pair<?, ?>) o;
        // A null part equals only null. The instanceof test also makes a null argument unequal.
        return (left == null ? p.left == null : left.equals(p.left))
                && (right == null ? p.right == null : right.equals(p.right));
    }

    @Override
    public int hashCode() {
        // The hash is left hash times 31 plus right hash, with null counting as 0; for example,
        // hashes 1 and 2 give 33.
        return (left == null ? 0 : left.hashCode()) * 31 + (right == null ? 0 : right.hashCode());
    }

    @Override
    public String toString() {
        return "(" + left + ", " + right + ")";
    }
}
