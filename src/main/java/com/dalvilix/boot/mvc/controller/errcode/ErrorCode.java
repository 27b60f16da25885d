package com.dalvilix.boot.mvc.controller.errcode;

/**
 * 内置预配置的部分简单错误码
 */
public interface ErrorCode {

    /**
     * 未配置错误码的异常，返回的HTTP状态码，默认为422。此状态码适用于请求参数不正确，
     * 但没有提前知晓的或者未提前配置的消息内容
     */
    int DEFAULT_EXCEPTION_TYPE_HTTP_STATUS = 422;

    /**
     * 参数不正确
     */
    ErrorCodeException PARAM_INCORRECT = new ErrorCodeException(400, 400, "参数错误！");

    /**
     * 没权限
     */
    ErrorCodeException NO_AUTHORITY = new ErrorCodeException(403, 403, "没有权限！");

}
