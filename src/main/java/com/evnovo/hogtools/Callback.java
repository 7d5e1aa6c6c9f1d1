/*
 * Result hook for asynchronous calls: success with a typed response, otherwise failure with an
 * error.
 */
package com.evnovo.hogtools;

public interface Callback<T> {
    public void success(T response);
    public void failure(Object error);
}
