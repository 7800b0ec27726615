/*
 * Generic holder for the server envelope; the payload type T is chosen by the caller.
 */
package com.aldanix.nav.http;

/**
 * The server's envelope: {"code":200,"msg":"","data":...}. Only code 200 is a success; 415 means
 * the login is no longer valid and 416 that the account logged in elsewhere.
 */
public class ApiResponse<T> {
    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Any other code, such as 0, 415 or 416, is a failure, whatever data holds.
     */
    public boolean isSuccess() {
        return code == 200;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
