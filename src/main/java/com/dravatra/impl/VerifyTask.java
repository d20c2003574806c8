/*
 * Holds the last outcome (LoginData or ImplException) of one kind of request.
 */
package com.dravatra.impl;

public class VerifyTask {
    private final String name;
    private volatile Object result;

    public VerifyTask(String name) {
        this.name = name;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public void reset() {
        DuidUtils.log("reset " + name);
        result = null;
    }
}
