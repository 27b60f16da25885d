/*
 * Seeds a caller-owned map from exception class to HTTP status, so that NoHandlerFoundException is
 * answered with 404.
 */
package com.dalvilix.boot.mvc.controller.errcode;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.NoHandlerFoundException;

/**
 * 为了更好的响应操作，将看起来是错误请求的Exception进行错误码包装
 */
class DefaultExceptionErrorCode {

    private DefaultExceptionErrorCode() {

    }

    /**
     * Mutates the given map in place, and an existing entry for the same class is replaced.
     */
    static void loadDefault(Map<Class<? extends Throwable>, Integer> map) {

        map.put(NoHandlerFoundException.class, HttpStatus.NOT_FOUND.value());

    }

}
