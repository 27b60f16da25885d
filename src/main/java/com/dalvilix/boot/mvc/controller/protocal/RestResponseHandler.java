/*
 * Contract for turning a thrown error, a result body or an HTTP status into the reply object for a
 * request.
 */
package com.dalvilix.boot.mvc.controller.protocal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;

public interface RestResponseHandler {

	/**
	 * The controller advice routes errors other than missing routes here.
	 */
	Object handleResult(Throwable throwable, HttpServletRequest request, HttpServletResponse response);

	Object handleResult(Object body, HttpServletRequest request, HttpServletResponse response);
	
	Object handleResult(int status, HttpServletRequest request, HttpServletResponse response);
	
	Object handleResult(HttpStatus status, HttpServletRequest request, HttpServletResponse response);
	
	
}
