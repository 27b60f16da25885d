/*
 * Wraps each response so that redirects made downstream go to the injected interceptor instead of
 * the client. The wrapper catches sendRedirect, a Location header, or a 302 status in either
 * order: it remembers a Location seen before the status, or raises a flag when the status comes
 * first. The interceptor then receives the unwrapped response, so what it writes is not
 * intercepted again.
 */
package com.dalvilix.boot.mvc.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 目前此过滤器存在以下功能：<br>
 * 将重定向location数据转换为ServerResponse数据，并再将location数据保存到响应头中。
 * 默认开启，可配置dalvilix.mvc.only-rest=false来关闭！
 * 
 */
@Order(-2146483648)
@ConditionalOnProperty(value = "dalvilix.mvc.only-rest", havingValue = "true", matchIfMissing = true)
public class RestRequestHandleFilter extends OncePerRequestFilter {

	/**
	 * Request attribute checked only by sendRedirect; header and status redirects are intercepted
	 * whether or not it is set.
	 */
	public static final String DO_NOT_PROCESS_REDIRECT_REQUEST_KEY = "RestRequestHandleFilter:ignore-redirect-to-rest-body";
	
	private class RestResponseWrapper extends HttpServletResponseWrapper{

		private static final String LOCATION_HEADER_NAME = "Location";
		
		/** 
		 * 是否需要实行重定向操作
		 * 
		 * 先调用setStatus(302)而location尚未设置时为true，
		 * 之后设置location时需要直接进行重定向处理！
		 */
		private boolean doRedirect = false;

		private String location;
		
		private final HttpServletRequest request;

		public RestResponseWrapper(HttpServletResponse response,
				HttpServletRequest request) {
			super(response);
			this.request = request;
		}
		
		/**
		 * The underlying response is passed, so the interceptor's own status and header calls
		 * bypass this wrapper's overrides.
		 */
		@Override
		public void sendRedirect(String location) throws IOException {
			if(request.getAttribute(DO_NOT_PROCESS_REDIRECT_REQUEST_KEY) != null)
				super.sendRedirect(location);
			else
				interceptor.response(location, (HttpServletResponse) super.getResponse(), request);
		}
		
		@Override
		public void addHeader(String name, String value) {
			// Header names are matched case-insensitively. After a 302 the Location value goes to
			// the interceptor instead of the header; before it, the value is stored and also
			// passed through.
			if(LOCATION_HEADER_NAME.equalsIgnoreCase(name)) {
				if(doRedirect)
					interceptor.response(value, (HttpServletResponse) super.getResponse(), request);
				else {
					location = value;
					super.addHeader(name, value);
				}
			}
			else
				super.addHeader(name, value);
		}
		
		@Override
		public void setHeader(String name, String value) {
			if(LOCATION_HEADER_NAME.equalsIgnoreCase(name)) {
				if(doRedirect)
					interceptor.response(value, (HttpServletResponse) super.getResponse(), request);
				else {
					location = value;
					super.setHeader(name, value);
				}
			}
			else
				super.setHeader(name, value);
		}
		
		@Override
		public void setStatus(int sc) {
			// Only 302 is intercepted, and it never reaches the container; 301, 303 and 307 pass
			// through. For setHeader("Location", "/a") then setStatus(302), the interceptor
			// receives "/a".
			if(sc == HttpStatus.FOUND.value()) {
				// Both null and the empty string count as no location yet.
				if(StringUtils.isEmpty(location)) {
					doRedirect = true;
					return;
				}
				else
					interceptor.response(location, (HttpServletResponse) super.getResponse(), request);
			}
			else
				super.setStatus(sc);
		}
	}
	
	/**
	 * 表明忽略将重定向请求转换为rest请求
	 */
	public static void setIgnoreRedirectToRestBodyHandle(HttpServletRequest request) {
		request.setAttribute(DO_NOT_PROCESS_REDIRECT_REQUEST_KEY, true);
	}
	
	/**
	 * Injected strategy shared by all wrappers this filter creates.
	 */
	private final RestRedirectResponseInterceptor interceptor;
	
	public RestRequestHandleFilter(RestRedirectResponseInterceptor interceptor) {
		// A missing interceptor fails construction with IllegalArgumentException rather than
		// failing later on the first redirect.
		Assert.notNull(interceptor, "重定向返回值拦截器对象不存在！请检查是否存在RestRedirectResponseInterceptor接口子类bean！");
		this.interceptor = interceptor;
		logger.info("====> 以启用 RestRequestHandleFilter 将对rest请求中存在的特殊问题进行处理！");
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		
		// A new wrapper is created per request, so the doRedirect flag and the stored location
		// never leak between requests.
		filterChain.doFilter(request, new RestResponseWrapper(response, request));
		
	}

}
