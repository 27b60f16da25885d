/*
 * Fills a caller-supplied map from exception type to HTTP status with default entries, mapping
 * NoHandlerFoundException to 404.
 */
package com.dalvilix.base.controller.errcode;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.NoHandlerFoundException;

class DefaultExceptionErrorCode {
	
	private DefaultExceptionErrorCode(){}

	static void loadDefault(Map<Class<? extends Throwable>, Integer> map) {
		
		map.put(NoHandlerFoundException.class, HttpStatus.NOT_FOUND.value());
		
	}

	
}
