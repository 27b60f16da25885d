/*
 * Static helper returning the servlet request Spring has bound to the current thread, for code
 * that has no request parameter.
 */
package com.dalvilix.context.spring;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.Nullable;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Spring 上下文工具
 */
public class AppContext {

    private AppContext() {
    }

    /**
     * 当前线程的请求对象，不在请求中时返回null
     */
    @Nullable
    public static HttpServletRequest getRequest() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        // Null on threads with no bound request, such as scheduled tasks, and for non-servlet
        // request attributes.
        return attributes instanceof ServletRequestAttributes ? ((ServletRequestAttributes) attributes).getRequest() : null;
    }
}
