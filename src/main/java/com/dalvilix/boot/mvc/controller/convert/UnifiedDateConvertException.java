/*
 * Unchecked, so it can leave conversion code without a throws clause, and it keeps the underlying
 * failure as its cause.
 */
package com.dalvilix.boot.mvc.controller.convert;

/**
 * 前端传入的日期数据无法被 {@link UnifiedDateConverter} 转换时抛出
 */
public class UnifiedDateConvertException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnifiedDateConvertException(String message, Throwable cause) {
        super(message, cause);
    }
}
