/*
 * Static table from exception type to HTTP status, filled once from DefaultExceptionErrorCode when
 * the class loads.
 */
package com.dalvilix.boot.mvc.controller.errcode;

import java.util.HashMap;
import java.util.Map;

import org.springframework.lang.Nullable;

/**
 * 异常类型与HTTP状态码的对应关系，预置 {@link DefaultExceptionErrorCode} 中的错误码
 */
public class ExceptionErrorCodes {

    private static final Map<Class<? extends Throwable>, Integer> HTTP_CODES = new HashMap<>();

    static {
        DefaultExceptionErrorCode.loadDefault(HTTP_CODES);
    }

    private ExceptionErrorCodes() {

    }

    /**
     * 获得异常类型（含父类）对应的HTTP状态码，未配置时返回null
     */
    @Nullable
    public static Integer getHttpCode(Class<?> type) {
        // Nearest mapped class wins: with B mapped to 400 and an unmapped C extending B, C gets
        // 400; interfaces are not consulted.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            Integer code = HTTP_CODES.get(c);
            if (code != null) {
                return code;
            }
        }
        return null;
    }
}
