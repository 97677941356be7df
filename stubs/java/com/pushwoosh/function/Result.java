/* Stand-in for Pushwoosh's Result (com.pushwoosh.function). */
package com.pushwoosh.function;

/**
 * The outcome of a push library call: data on success, otherwise the exception that stopped it.
 */
public class Result<T, E extends Exception> {
    private final T mData;
    private final E mException;

    public Result(T data, E exception) {
        mData = data;
        mException = exception;
    }

    public boolean isSuccess() {
        return mException == null;
    }

    public T getData() {
        return mData;
    }

    public E getException() {
        return mException;
    }
}
