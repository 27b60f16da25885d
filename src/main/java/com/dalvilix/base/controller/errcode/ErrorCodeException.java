/*
 * Unchecked exception that carries a business error code, an HTTP status and a prebuilt response
 * body made from the same code and message. fillInStackTrace returns this without recording
 * frames, so instances are cheap to keep as shared constants and throw again. exception(message)
 * builds a fresh instance with another message and keeps both codes. response() hands out the
 * shared unmodifiable body, while response(message) builds a new, modifiable one.
 */
package com.dalvilix.base.controller.errcode;

import com.dalvilix.base.controller.protocal.basic.ServerResponse;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

/**
 * 对应错误码<br>
 * 只是用来抛出异常的，不记录调用栈。
 */
public class ErrorCodeException extends RuntimeException {

	private static final long serialVersionUID = -6567387863493481232L;

	/** 返回前端业务码 */
	private final int errorCode;

	/** http 返回的状态码 */
	private final int httpCode;

	private final ServerResponse defaultResponse;

	public ErrorCodeException(int errorCode, String msg) {
		// When only the business code is given, the HTTP status defaults to 417.
		this(errorCode, HttpStatus.EXPECTATION_FAILED.value(), msg);
	}

	public ErrorCodeException(int errorCode, int httpCode, String msg) {
		super(msg);
		this.httpCode = httpCode;
		this.errorCode = errorCode;
		this.defaultResponse = ServerResponse.unmodifiableBody(errorCode, msg);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getHttpCode() {
		return httpCode;
	}

	public final ServerResponse response() {
		return defaultResponse;
	}

	public final ServerResponse response(String message) {
		return new ServerResponse(errorCode, message);
	}

	public final ErrorCodeException exception(@Nullable String message) {
		return new ErrorCodeException(errorCode, httpCode, message);
	}

	@Override
	public Throwable getCause() {
		return null;
	}

	@Override
	public Throwable fillInStackTrace() {
		return this;
	}

}
