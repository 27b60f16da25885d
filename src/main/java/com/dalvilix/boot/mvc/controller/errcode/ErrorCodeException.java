/*
 * Carries a business error code, an HTTP status and a message, plus a prebuilt response whose
 * setters do nothing, so one instance can be shared as a constant and rethrown repeatedly. The
 * two-argument constructor falls back to the 422 default from ErrorCode. Stack capture and causes
 * are suppressed, which keeps throwing shared instances cheap but records nothing about where they
 * were thrown.
 */
package com.dalvilix.boot.mvc.controller.errcode;

import com.dalvilix.boot.mvc.controller.protocal.basic.ServerResponse;

import org.springframework.lang.Nullable;

/**
 * <p>已知错误异常，可预先设置返回的错误码、HTTP状态码和消息内容。</p>
 *
 * <p><b>此类的对象的异常抛出时不填充StackTrace</b>，且{@link #getCause()}始终返回null。</p>
 */
public class ErrorCodeException extends RuntimeException {

    private static final long serialVersionUID = -6567387863493481232L;

    /**
     * 错误码
     */
    private final int errorCode;

    /**
     * HTTP status for the reply, kept apart from errorCode, which becomes the status inside the
     * response body.
     */
    private final int httpCode;

    /**
     * 默认的返回结构，不可修改
     */
    private final ServerResponse defaultResponse;

    /**
     * {@link ErrorCodeException}专用的{@link ServerResponse}，所有属性均不可修改。
     */
    class ErrorCodeServerResponse extends ServerResponse {

        public ErrorCodeServerResponse() {}

        public ErrorCodeServerResponse(int status, String message, Object data) {
            super(status, message, data);
        }

        public ErrorCodeServerResponse(int status, String message) {
            super(status, message);
        }

        public boolean isKnownError() {
            return true;
        }

        /**
         * Overriding all three setters keeps the shared defaultResponse from being changed by any
         * code that receives it.
         */
        @Override
        public void setData(Object data) {
            // 此值不可修改
        }

        @Override
        public void setMessage(String message) {
            // 此值不可修改
        }

        @Override
        public void setStatus(int status) {
            // 此值不可修改
        }
    }

    public ErrorCodeException(int errorCode, String msg) {
        this(errorCode, ErrorCode.DEFAULT_EXCEPTION_TYPE_HTTP_STATUS, msg);
    }

    public ErrorCodeException(int errorCode, int httpCode, String msg) {
        super(msg);
        this.httpCode = httpCode;
        this.errorCode = errorCode;
        // Built once here, and response() hands back this same object every time.
        this.defaultResponse = new ErrorCodeServerResponse(errorCode, msg);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    /**
     * 返回与此对象绑定的一个不可修改的{@link ServerResponse}
     */
    public final ServerResponse response() {
        return defaultResponse;
    }

    /**
     * 使用此错误码和指定消息创建一个新的返回对象
     */
    public final ServerResponse response(String message) {
        // Returns an ordinary modifiable ServerResponse, unlike response(), and the HTTP status is
        // not carried into it.
        return new ServerResponse(errorCode, message);
    }

    /**
     * 使用此错误码、HTTP状态码和指定消息创建一个新的异常
     */
    public final ErrorCodeException exception(@Nullable String message) {
        // Derives a fresh exception, e.g. PARAM_INCORRECT.exception("name missing") keeps codes
        // 400/400 with the new message and leaves the shared constant untouched.
        return new ErrorCodeException(errorCode, httpCode, message);
    }

    @Override
    public Throwable getCause() {
        return null;
    }

    /**
     * 重写此方法，不填充栈信息
     */
    @Override
    public Throwable fillInStackTrace() {
        // Returning this without calling super skips capturing the call stack.
        return this;
    }

}
