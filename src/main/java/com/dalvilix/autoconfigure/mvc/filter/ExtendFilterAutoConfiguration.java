/*
 * Registers up to three servlet filters, each gated by its own `dalvilix.mvc.filter` property. The
 * web-safe filter is on unless its property is set to something other than "true". The
 * cross-domain and rest-request filters appear only when their property is "true". The
 * rest-request flag also supplies a default RestRedirectResponseInterceptor unless the application
 * defines one. The filter receives that interceptor by parameter injection, since
 * proxyBeanMethods=false means bean methods are not intercepted. None of these registrations sets
 * an order.
 */
package com.dalvilix.autoconfigure.mvc.filter;

import com.dalvilix.base.filter.CrossDomainAccessFilter;
import com.dalvilix.base.filter.DefaultRestRedirectInterceptor;
import com.dalvilix.base.filter.RestRedirectResponseInterceptor;
import com.dalvilix.base.filter.RestRequestHandleFilter;
import com.dalvilix.base.filter.WebSafeFilter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 开启Filter
 * <ul>
 *     <li>CrossDomainAccessFilter - 跨域访问</li>
 *     <li>RestRequestHandleFilter - Rest请求处理</li>
 *     <li>WebSafeFilter - web安全过滤</li>
 * </ul>
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties(FilterProperties.class)
public class ExtendFilterAutoConfiguration {

	/**
	 * matchIfMissing makes this filter active when the property is absent. Any value other than
	 * "true" disables it.
	 */
	@ConditionalOnProperty(name = "dalvilix.mvc.filter.web-safe-filter", havingValue = "true", matchIfMissing = true)
	@Bean("filter-websafe")
	public FilterRegistrationBean<WebSafeFilter> webSafeFilter() {
		// Passing an empty servlet array with no URL patterns lets Spring Boot map the filter to
		// all requests.
		return new FilterRegistrationBean<>(new WebSafeFilter(), new ServletRegistrationBean[0]);
	}

	/**
	 * Unlike the web-safe filter, this one is registered only when the property is explicitly
	 * "true".
	 */
	@ConditionalOnProperty(name = "dalvilix.mvc.filter.cross-domain-access", havingValue = "true")
	@Bean("filter-crossDomainAccess")
	public FilterRegistrationBean<CrossDomainAccessFilter> crossDomainAccessFilter() {
		return new FilterRegistrationBean<>(new CrossDomainAccessFilter(), new ServletRegistrationBean[0]);
	}

	@ConditionalOnProperty(name = "dalvilix.mvc.filter.rest-request", havingValue = "true")
	@Bean("rest-request-handle-filter")
	public FilterRegistrationBean<RestRequestHandleFilter> restRequestHandleFilter(RestRedirectResponseInterceptor restRedirectInterceptor) {
		return new FilterRegistrationBean<>(new RestRequestHandleFilter(restRedirectInterceptor), new ServletRegistrationBean[0]);
	}

	/**
	 * Shares the rest-request condition with the filter above. ConditionalOnMissingBean makes it
	 * back off when another RestRedirectResponseInterceptor bean exists.
	 */
	@ConditionalOnProperty(name = "dalvilix.mvc.filter.rest-request", havingValue = "true")
	@Bean
	@ConditionalOnMissingBean(RestRedirectResponseInterceptor.class)
	public RestRedirectResponseInterceptor getDefaultRestRedirectInterceptor() {
		return new DefaultRestRedirectInterceptor();
	}
}
