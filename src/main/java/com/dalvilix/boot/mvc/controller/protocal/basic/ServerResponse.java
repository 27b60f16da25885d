/*
 * General reply body with a status, a message and optional data, changeable through setters.
 * UnmodifiableServerResponse, built by the static unmodifiableBody factories, gives a variant
 * whose setters silently do nothing, so one body can be shared.
 */
package com.dalvilix.boot.mvc.controller.protocal.basic;

import java.io.Serializable;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

/**
 * <p>通用请求返回结构</p>
 */
public class ServerResponse implements Serializable {

    /**
     * 状态码，默认为200
     */
    private int status = HttpStatus.OK.value();

    /**
     * 返回消息，可能是错误消息
     */
    @Nullable
    private String message;

    @Nullable
    private Object data;

    public ServerResponse() {}

    public ServerResponse(int status, @Nullable String message) {
        this(status, message, null);
    }

    public ServerResponse(int status, @Nullable String message, @Nullable Object data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    /**
     * 负数状态码按500返回
     */
    public int getStatus() {
        // The stored value is kept and only the read maps it, e.g. -1 reads as 500 while 0 or 999
        // pass through unchanged.
        return status < 0 ? HttpStatus.INTERNAL_SERVER_ERROR.value() : status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    public String getMessage() {
        // A null message reads as an empty string, so callers never receive null here.
        return message == null ? "" : message;
    }

    public void setData(@Nullable Object data) {
        this.data = data;
    }

    @Nullable
    public Object getData() {
        return data;
    }

    public static ServerResponse unmodifiableBody(int status, String message, Object data) {
        return new UnmodifiableServerResponse(status, message, data);
    }

    public static ServerResponse unmodifiableBody(int status, String message) {
        return new UnmodifiableServerResponse(status, message);
    }

    /**
     * Setters are overridden as no-ops rather than throwing, so code that tries to change a shared
     * body runs without error and without effect.
     */
    static class UnmodifiableServerResponse extends ServerResponse {

        public UnmodifiableServerResponse(int status, String message, Object data) {
            super(status, message, data);
        }

        public UnmodifiableServerResponse(int status, String message) {
            super(status, message);
        }

        @Override
        public void setData(Object data) {}

        @Override
        public void setMessage(String message) {}

        @Override
        public void setStatus(int status) {}
    }

}
