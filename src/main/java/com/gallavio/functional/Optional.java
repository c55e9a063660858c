/*
 * Holds one value or none, with null standing for none throughout: of and ofNullable both turn
 * null into the shared empty instance, and every accessor tests the value against null.
 */
package com.gallavio.functional;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {

    /**
     * One empty instance serves every type, since it holds no value that could conflict with T.
     */
    private static final Optional<?> EMPTY = new Optional<Object>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * Callers pass values that may be null (a renderer with nothing to show, a callback not
     * given): null gives the empty value.
     */
    public static <T> Optional<T> of(T value) {
        return ofNullable(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? Optional.<T>empty() : new Optional<T>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    /**
     * A mapper that returns null yields empty, e.g. mapping to a missing field gives
     * Optional.empty rather than a holder of null.
     */
    public <U> Optional<U> map(Function<? super T, ? extends U> mapper) {
        if (value == null) {
            return empty();
        }
        return ofNullable(mapper.apply(value));
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Optional)) {
            return false;
        }
        Object other = ((Optional<?>) obj).value;
        // Equality follows the held values, so any two empties are equal and Optional.of("a")
        // equals another Optional.of("a").
        return value == null ? other == null : value.equals(other);
    }

    @Override
    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
