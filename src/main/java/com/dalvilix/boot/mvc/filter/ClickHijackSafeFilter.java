/*
 * Adds an X-Frame-Options: SAMEORIGIN header to every response that passes through the filter, so
 * browsers refuse to show the pages in frames from other origins. The filter is on by default and
 * is left out only when click-hijack.enabled is set to something other than "true".
 */
package com.dalvilix.boot.mvc.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.core.annotation.Order;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 点击劫持防护，默认开启。<br><br>
 * 可以通过配置：dalvilix.mvc.filter.click-hijack.enabled = false关闭过滤器
 */
@ConditionalOnProperty(value = "dalvilix.mvc.filter.click-hijack.enabled", havingValue = "true", matchIfMissing = true)
@EnableConfigurationProperties(ClickHijackSafeFilter.ClickHijackSafeProperties.class)
@Order(2147383648)
public class ClickHijackSafeFilter extends OncePerRequestFilter {

	/**
	 * Holds the enabled setting under the click-hijack prefix; the filter never reads the field,
	 * because the bean condition above already decides whether the filter exists.
	 */
	@ConfigurationProperties("dalvilix.mvc.filter.click-hijack")
	static class ClickHijackSafeProperties{
		/**
		 * 是否启用对点击劫持的防护
		 */
		private boolean enabled = true;

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
	}

	/**
	 * The log line is written once, when the filter bean is constructed, not once per request.
	 */
	public ClickHijackSafeFilter() {
		logger.info("====> 以启用 ClickHijackSafeFilter 安全过滤器，用于处理 点击劫持 安全问题。");
	}

	@Override
	protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
		/* 只允许同源页面通过iframe嵌入本页面 */
		response.addHeader("X-Frame-Options", "SAMEORIGIN");

		// The header is added before the chain runs, so it is in place before later code can
		// commit the response; addHeader appends rather than replaces, so a value set elsewhere is
		// not removed.
		filterChain.doFilter(request,response);
	}
}
