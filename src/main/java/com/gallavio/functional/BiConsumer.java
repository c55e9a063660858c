/*
 * A callback that receives two values and returns nothing.
 */
package com.gallavio.functional;

public interface BiConsumer<T, U> {

    void accept(T t, U u);
}
