/*
 * Global error handling for REST controllers: a missing route gets a fixed JSON 404 built here,
 * while any other thrown error is marked as JSON and handed to the injected response handler to
 * build the reply.
 */
package com.dalvilix.boot.mvc.controller.protocal.basic;

import com.dalvilix.boot.mvc.controller.protocal.RestResponseHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.NoHandlerFoundException;

@RestControllerAdvice
public class DalviLixControllerAdvice {

	@Autowired
	private RestResponseHandler restResponseHandler;

	@ExceptionHandler(NoHandlerFoundException.class)
	@ResponseBody
	public Object noHandleFoundException(HttpServletRequest request, HttpServletResponse response, Throwable e) {

		response.setContentType("application/json;charset=UTF-8");

		// 处理404异常的http 状态
		response.setStatus(HttpStatus.NOT_FOUND.value());

		// The body carries 404 and the reason phrase "Not Found" without consulting the shared
		// handler.
		return new ServerResponse(HttpStatus.NOT_FOUND.value(), HttpStatus.NOT_FOUND.getReasonPhrase());
	}

	@ExceptionHandler(Throwable.class)
	@ResponseBody
	public Object handleException(HttpServletRequest request, HttpServletResponse response, Throwable e) {

		response.setContentType("application/json;charset=UTF-8");

		// The status code is left to the handler; only the content type is set here.
		return restResponseHandler.handleResult(e, request, response);
	}

}
