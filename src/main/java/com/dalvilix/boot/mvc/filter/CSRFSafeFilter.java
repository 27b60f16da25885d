/*
 * Servlet filter that enforces a double-submit CSRF check. After its settings are bound,
 * afterPropertiesSet compiles the ignore pattern. For each request, doFilterInternal first lets
 * URIs matching that pattern through. It then compares the token sent in a header or parameter
 * with the token in a cookie. On a mismatch it hands the response to an optional error processor,
 * or else sends 412.
 */
package com.dalvilix.boot.mvc.filter;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.WebUtils;

/**
 * The bean exists only when the property is literally "true"; the enabled field below is bound but
 * never read by the filter.
 */
@ConditionalOnProperty(value = "dalvilix.mvc.filter.csrf.enabled", havingValue = "true")
@EnableConfigurationProperties(CSRFSafeFilter.CSRFSafeProperties.class)
@Order(Ordered.LOWEST_PRECEDENCE)
public class CSRFSafeFilter extends OncePerRequestFilter {

	/**
	 * One shared default, so the cookie, the header and the parameter all use the same name unless
	 * each is configured separately.
	 */
	public static final String DEFAULT_CSRF_COOKIE_HEADER_NAME = "x-csrf-token";
	
	/**
	 * Matched with find() and anchored by $, so only the end of the URI counts: "/static/app.js"
	 * is skipped, "/app.js/save" is not.
	 */
	public static final String DEFAULT_IGNORE_REGEX =
			"(\\.js|\\.css|\\.png|\\.jpg|\\.jpeg|\\.bmp|\\.gif|\\.ico|\\.woff|\\.woff2|\\.svg|\\.eof|\\.map|\\.html|\\.htm)$";

	/**
	 * 忽略的地址正则校验
	 */
	private Pattern pattern;

	@Autowired
	private CSRFSafeProperties csrfSafeProperties;

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {

		/* 如果请求是忽略的，则直接放行 */
		if(pattern.matcher(request.getRequestURI()).find()) {
			// getRequestURI excludes the query string, so "/save?f=a.js" is still checked, while
			// "/LOGO.PNG" matches because the pattern ignores case.
			filterChain.doFilter(request, response);
			return;
		}

		if(verifyCsrf(request)) {
			filterChain.doFilter(request, response);
		}else {
			if(logger.isDebugEnabled()) {
				logger.debug("CSRF验证失败，请求地址为："+ request.getRequestURI());
			}
			// A processor that returns false still gets the default 412 response, so it may act
			// partly and still leave the error to this filter.
			if(csrfSafeProperties.csrfErrorProcessor == null ||
					!csrfSafeProperties.csrfErrorProcessor.handle(request, response)) {
				HttpStatus status = HttpStatus.PRECONDITION_FAILED;
				response.sendError(status.value(), status.getReasonPhrase());
			}
		}
	}

	/**
	 * CSRF 验证，将请求头（不存在时取请求参数）中的值与 Cookie 中的值对比，存在空值时验证失败
	 */
	private boolean verifyCsrf(HttpServletRequest request) {
		// Without the cookie the check fails at once. The header wins over the parameter, and the
		// parameter is read only when the header is entirely absent. The comparison is exact and
		// case-sensitive, so "abc" against "ABC" fails.
		Cookie csrfCookie = WebUtils.getCookie(request, csrfSafeProperties.csrfCookieName);
		String csrfValue = request.getHeader(csrfSafeProperties.csrfHeaderName);
		if(csrfCookie == null) {
			return false;
		}else {
			if(csrfValue == null) {
				csrfValue = request.getParameter(csrfSafeProperties.csrfParamName);
			}
			if(csrfValue == null) {
				return false;
			}else {
				return csrfValue.equals(csrfCookie.getValue());
			}
		}
	}

	/**
	 * Must run before any request is filtered, because pattern stays null until here; an invalid
	 * ignoreRegex throws PatternSyntaxException at startup.
	 */
	@Override
	public void afterPropertiesSet() throws ServletException {
		/* 编译跳过访问的路径 */
		pattern = Pattern.compile(csrfSafeProperties.ignoreRegex, Pattern.CASE_INSENSITIVE);
		
		logger.info("====> 以启用 CSRFSafeFilter 安全过滤器，用于处理 CSRF 安全问题。");
		super.afterPropertiesSet();
	}

	/**
	 * Settings bound from the dalvilix.mvc.filter.csrf prefix; the error processor is an object,
	 * so it is supplied through its setter rather than from text properties.
	 */
	@ConfigurationProperties("dalvilix.mvc.filter.csrf")
	static class CSRFSafeProperties {

		/**
		 * 是否启用 csrf 防护
		 */
		private boolean enabled = false;
		
		/**
		 * csrf防护值在cookie中存储的名称
		 */
		private String csrfCookieName = DEFAULT_CSRF_COOKIE_HEADER_NAME;
		
		/**
		 * csrf防护值在请求头部中存在的名称
		 */
		private String csrfHeaderName = DEFAULT_CSRF_COOKIE_HEADER_NAME;
		
		/**
		 * csrf防护值在请求参数中存在的名称
		 */
		private String csrfParamName = DEFAULT_CSRF_COOKIE_HEADER_NAME;
		
		/**
		 * 将忽略掉匹配该正则的请求地址，不受过滤器保护
		 */
		private String ignoreRegex = DEFAULT_IGNORE_REGEX;
		
		/**
		 * csrf校验失败时的处理方案，如果为null将直接返回412错误状态码（预处理失败）。
		 */
		private CSRFErrorProcessor csrfErrorProcessor;

		public CSRFErrorProcessor getCsrfErrorProcessor() {
			return csrfErrorProcessor;
		}

		public void setCsrfErrorProcessor(CSRFErrorProcessor csrfErrorProcessor) {
			this.csrfErrorProcessor = csrfErrorProcessor;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		public String getCsrfCookieName() {
			return csrfCookieName;
		}

		public void setCsrfCookieName(String csrfCookieName) {
			this.csrfCookieName = csrfCookieName;
		}

		public String getCsrfHeaderName() {
			return csrfHeaderName;
		}

		public void setCsrfHeaderName(String csrfHeaderName) {
			this.csrfHeaderName = csrfHeaderName;
		}

		public String getCsrfParamName() {
			return csrfParamName;
		}

		public void setCsrfParamName(String csrfParamName) {
			this.csrfParamName = csrfParamName;
		}

		public String getIgnoreRegex() {
			return ignoreRegex;
		}

		public void setIgnoreRegex(String ignoreRegex) {
			this.ignoreRegex = ignoreRegex;
		}
		
	}
	
}
