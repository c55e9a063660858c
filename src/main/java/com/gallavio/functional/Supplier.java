/*
 * Produces a value on each call to get, taking no input.
 */
package com.gallavio.functional;

public interface Supplier<T> {

    T get();
}
