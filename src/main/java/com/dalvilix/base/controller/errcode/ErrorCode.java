/*
 * Shared error constants: a status value of 422 and two ready-made exceptions, for bad parameters
 * and missing authority.
 */
package com.dalvilix.base.controller.errcode;

public interface ErrorCode {

	int DEFAULT_EXCEPTION_TYPE_HTTP_STATUS = 422;

	ErrorCodeException PARAM_INCORRECT = new ErrorCodeException(400, 400, "参数错误！");

	ErrorCodeException NO_AUTHORITY = new ErrorCodeException(403, 403, "没有权限！");

}
