/*
 * An SDK failure carrying an ErrorCode's number and message, or a free code and message.
 */
package com.dravatra.impl;

public class ImplException extends Exception {
    private final int code;

    public ImplException(ErrorCode errorCode) {
        this(errorCode.getCode(), errorCode.getMessage());
    }

    public ImplException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ImplException{code=" + code + ", message=" + getMessage() + "}";
    }
}
