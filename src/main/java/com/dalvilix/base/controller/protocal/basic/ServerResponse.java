/*
 * Serializable response body holding a status, a message and data, with status defaulting to 200.
 * The getters normalise values: a negative status reads as 500 and a null message reads as an
 * empty string, while data may stay null. The unmodifiableBody factories return a subclass whose
 * setters do nothing, so shared instances such as those held by ErrorCodeException cannot be
 * altered through this API.
 */
package com.dalvilix.base.controller.protocal.basic;

import java.io.Serializable;

import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;

/**
 * 一次性返回结果。
 */
public class ServerResponse implements Serializable {

	private int status = HttpStatus.OK.value();
	@Nullable
	private String message;
	@Nullable
	private Object data;

	public ServerResponse() {
	}

	public ServerResponse(int status, @Nullable String message) {
		this(status, message, null);
	}

	public ServerResponse(int status, @Nullable String message, @Nullable Object data) {
		this.status = status;
		this.message = message;
		this.data = data;
	}

	public int getStatus() {
		// For example, a stored status of -1 reads as 500, while 0 and positive values pass
		// through unchanged.
		return status < 0 ? HttpStatus.INTERNAL_SERVER_ERROR.value() : status;
	}

	public void setStatus(int status) {
		this.status = status;
    }

	public void setMessage(@Nullable String message) {
		this.message = message;
	}

	/**
	 * 返回消息，不允许为null
	 */
	public String getMessage() {
		return (this.message == null ? "" : this.message);
	}

	public void setData(@Nullable Object data) {
		this.data = data;
	}

	/**
	 * 返回body具体数据，可以为null
	 */
	@Nullable
	public Object getData() {
		return this.data;
	}

	public static ServerResponse unmodifiableBody(int status, String message, Object data) {
		return new UnmodifiableServerResponse(status, message, data);
	}

	public static ServerResponse unmodifiableBody(int status, String message) {
		return new UnmodifiableServerResponse(status, message);
	}

	static class UnmodifiableServerResponse extends ServerResponse {

		public UnmodifiableServerResponse(int status, String message, Object data) {
			super(status, message, data);
		}

		public UnmodifiableServerResponse(int status, String message) {
			super(status, message);
		}

		/**
		 * Writes are dropped without an error, so a caller gets no sign that the value stayed the
		 * same.
		 */
		@Override
		public void setData(Object data) {
			// 什么也不做，不支持修改
		}

		@Override
		public void setMessage(String message) {
			// 什么也不做，不支持修改
		}

		@Override
		public void setStatus(int status) {
			// 什么也不做，不支持修改
		}
	}
}
