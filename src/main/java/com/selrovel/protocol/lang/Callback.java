package com.selrovel.protocol.lang;

/** Receives the result of a command; null means no result. */
public interface Callback<T> {
    void on(T result);
}
