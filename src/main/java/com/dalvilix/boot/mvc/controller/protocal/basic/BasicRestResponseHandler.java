/*
 * Turns each controller outcome into a body plus an HTTP status set on the servlet response: a
 * thrown exception, a normal return value, or a bare status as int or HttpStatus. Exception
 * statuses come from ErrorCodeException itself or from the ExceptionErrorCodes type table, with a
 * default for unmapped types; success statuses and wrapping follow MvcProperties flags read on
 * every call.
 */
package com.dalvilix.boot.mvc.controller.protocal.basic;

import com.dalvilix.autoconfigure.mvc.MvcProperties;
import com.dalvilix.boot.mvc.controller.errcode.ErrorCode;
import com.dalvilix.boot.mvc.controller.errcode.ErrorCodeException;
import com.dalvilix.boot.mvc.controller.errcode.ExceptionErrorCodes;
import com.dalvilix.boot.mvc.controller.protocal.RestResponseHandler;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * 将返回值、异常与HTTP状态包装为 {@link ServerResponse}，并设置对应的HTTP状态码
 */
public class BasicRestResponseHandler implements RestResponseHandler {

    private static final Logger slfLog = LoggerFactory.getLogger(BasicRestResponseHandler.class);

    private final MvcProperties properties;

    public BasicRestResponseHandler(MvcProperties properties) {
        this.properties = properties;
    }

    @Override
    public Object handleResult(Throwable throwable, HttpServletRequest request, HttpServletResponse response) {
        // 已知错误码异常，使用其预设的HTTP状态码与返回结构
        if (throwable instanceof ErrorCodeException) {
            ErrorCodeException e = (ErrorCodeException) throwable;
            response.setStatus(e.getHttpCode());
            return e.response();
        }
        Integer code = ExceptionErrorCodes.getHttpCode(throwable.getClass());
        // Only unmapped exceptions are logged with their stack trace; mapped ones are treated as
        // expected and answered quietly.
        if (code == null) {
            slfLog.error("请求处理失败：{}", request.getRequestURI(), throwable);
            code = ErrorCode.DEFAULT_EXCEPTION_TYPE_HTTP_STATUS;
        }
        response.setStatus(code);
        return new ServerResponse(code, throwable.getMessage());
    }

    @Override
    public Object handleResult(Object body, HttpServletRequest request, HttpServletResponse response) {
        if (body instanceof ServerResponse) {
            // Already in protocol form, so it is passed through and the response status is left as
            // it was.
            return body;
        }
        // post请求创建资源时返回201，以搜索后缀结尾的post请求视为搜索，返回200
        int status = HttpStatus.OK.value();
        // With return201WhenPost on and suffix "_search": POST /demo/items gives 201, POST
        // /demo/items_search gives 200, and any GET gives 200.
        if (properties.isReturn201WhenPost() && HttpMethod.POST.matches(request.getMethod())
                && !request.getRequestURI().endsWith(properties.getPostSearchUriSuffix())) {
            status = HttpStatus.CREATED.value();
        }
        response.setStatus(status);
        return properties.isNoPackagingWhenSuccess() ? body : new ServerResponse(status, "", body);
    }

    @Override
    public Object handleResult(int status, HttpServletRequest request, HttpServletResponse response) {
        // resolve gives null for codes HttpStatus does not define, such as 299, which then get an
        // empty message.
        HttpStatus httpStatus = HttpStatus.resolve(status);
        response.setStatus(status);
        return new ServerResponse(status, httpStatus == null ? "" : httpStatus.getReasonPhrase());
    }

    @Override
    public Object handleResult(HttpStatus status, HttpServletRequest request, HttpServletResponse response) {
        return handleResult(status.value(), request, response);
    }
}
