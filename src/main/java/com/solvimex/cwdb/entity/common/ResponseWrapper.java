package com.solvimex.cwdb.entity.common;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of every reply: a result code (network.ResultCode), a message and the payload,
 * which is read only when the code is SUCCESS_CODE.
 */
@SuppressWarnings("unused")
public class ResponseWrapper<T> {

    @SerializedName("code")
    private int code;
    @SerializedName("message")
    private String message;
    @SerializedName("data")
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
