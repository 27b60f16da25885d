/*
 * Turns an intercepted redirect into a JSON body plus a custom location header, so a script can
 * decide whether to navigate. This is the default interceptor, used only when no other interceptor
 * bean exists and only-rest is "true" or unset. A request can opt out through a request attribute,
 * set by ignoreRestInterceptor on the current request before the redirect happens.
 */
package com.dalvilix.boot.mvc.filter;

import com.dalvilix.boot.mvc.controller.protocal.basic.ServerResponse;
import com.dalvilix.context.spring.AppContext;
import com.dalvilix.util.JsonUtils;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;

@ConditionalOnMissingBean(RestRedirectResponseInterceptor.class) // 如果存在RestRedirectResponseInterceptor类的bean继承类，优先使用。
@ConditionalOnProperty(value = "dalvilix.mvc.only-rest", havingValue = "true", matchIfMissing = true)
public class DefaultRestRedirectInterceptor implements RestRedirectResponseInterceptor {
	
	private static final Logger logger = LoggerFactory.getLogger(DefaultRestRedirectInterceptor.class);
	
	/**
	 * 默认的重定向拦截后，改变请求响应头中{@code location}字段的名字。
	 */
	public static final String LOCATION_HEADRE_NAME = "rest-location";
	
	/**
	 * Only the presence of this attribute is checked; its value is never read.
	 */
	public static final String IGNORE_INTERCEPTOR_FALG_ATTR_NAME = "RestRedirectInterceptor:ignore";
	
	/**
	 * Marks the request bound to the current context as one whose redirect is skipped, and throws
	 * IllegalStateException when no request is bound, such as off a request thread.
	 */
	public static void ignoreRestInterceptor() {
		HttpServletRequest request = AppContext.getRequest();
		if(request == null)
			throw new IllegalStateException("当前上下文不存在HttpServletRequest请求对象！");
		
		request.setAttribute(IGNORE_INTERCEPTOR_FALG_ATTR_NAME, true);
	}
	
	public DefaultRestRedirectInterceptor() {
		logger.info("====> 已启用 DefaultRestRedirectInterceptor 重定向拦截器，"
				+ "以便于将其转换为rest响应结果返回。"
				+ "同时也会将location值保存到{}响应头中，可通过ajax获取！",
				LOCATION_HEADRE_NAME);
	}

	/**
	 * When the ignore flag is present, it returns without setting a status, a header or a body, so
	 * nothing about the redirect reaches the client from here.
	 */
	@Override
	public void response(String location, HttpServletResponse response, HttpServletRequest request) {
		
		// 检查是否需要忽略本次重定向
		if(request.getAttribute(IGNORE_INTERCEPTOR_FALG_ATTR_NAME) != null)
			return;
		
		// Body carries 302 as its code, an empty message and the target location as data.
		String data = JsonUtils.writeValueOrNull(
				ServerResponse.unmodifiableBody(HttpStatus.FOUND.value(), "", location));
		
		// 重定向响应代码使用{@link HttpStatus#PRECONDITION_REQUIRED}
		response.setStatus(HttpStatus.PRECONDITION_REQUIRED.value());
		// A non-3xx status such as 428 stops browsers and XHR from following the redirect on their
		// own, so the script can read the body and header instead.
		response.setContentType("application/json;charset=UTF-8");
		
		// 由于跨域问题，需要暴露location属性名称
		response.addHeader("Access-Control-Expose-Headers", LOCATION_HEADRE_NAME);
		// setHeader replaces any earlier value, so repeated redirects in one response leave only
		// the last location.
		response.setHeader(LOCATION_HEADRE_NAME, location);
		
		// The stream is closed after writing, which ends the response; an IOException is logged
		// with the body and not rethrown.
		try {
			ServletOutputStream out = response.getOutputStream();
			out.print(data);
			out.flush();
			out.close();
		} catch (IOException e) {
			logger.error("rest请求，重定向信息返回失败：{}", data, e);
		}
		
	}

}
