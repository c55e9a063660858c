/*
 * A callback that receives one value and returns nothing; Optional.ifPresent takes one.
 */
package com.gallavio.functional;

public interface Consumer<T> {

    void accept(T t);
}
