/*
 * The answer to one SDK request: success with the data or failure with an ImplException. The done
 * flag lets the first of several reporters (worker, countdown, fetch) claim the answer.
 */
package com.dravatra.impl;

public abstract class Callback<T> {
    private volatile boolean done;

    public abstract void onSuccess(T data);

    public abstract void onFailure(ImplException e);

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
