/*
 * Receives the outcome of an asynchronous SDK request, either success or failure.
 */
package com.quaretec;

public interface OperationCallback<T> {
    void onComplete(T result);

    void onFailure(QuaretecException exception);
}
