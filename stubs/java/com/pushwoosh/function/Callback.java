/* Stand-in for Pushwoosh's Callback (com.pushwoosh.function). */
package com.pushwoosh.function;

/**
 * Receives the result of an asynchronous push library call.
 */
public interface Callback<T, E extends Exception> {
    void process(Result<T, E> result);
}
