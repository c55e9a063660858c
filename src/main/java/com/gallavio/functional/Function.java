/*
 * Maps one value to another; Optional.map applies it to the held value.
 */
package com.gallavio.functional;

public interface Function<T, R> {

    R apply(T t);
}
