/*
 * Binds the `dalvilix.mvc.filter` flags, whose keys match the ConditionalOnProperty conditions in
 * ExtendFilterAutoConfiguration. The webSafeFilter default of true mirrors that condition's
 * matchIfMissing. The conditions read the environment themselves, so these fields do not decide
 * which filters register.
 */
package com.dalvilix.autoconfigure.mvc.filter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("dalvilix.mvc.filter")
public class FilterProperties {

	/** 跨域访问 */
	private boolean crossDomainAccess;

	/** rest请求类型处理 */
	private boolean restRequest;

	/** 开启web安全过滤器，即{@link com.dalvilix.base.filter.WebSafeFilter } */
	private boolean webSafeFilter = true;

	public boolean isCrossDomainAccess() {
		return crossDomainAccess;
	}

	public void setCrossDomainAccess(boolean crossDomainAccess) {
		this.crossDomainAccess = crossDomainAccess;
	}

	public boolean isRestRequest() {
		return restRequest;
	}

	public void setRestRequest(boolean restRequest) {
		this.restRequest = restRequest;
	}

	public boolean isWebSafeFilter() {
		return webSafeFilter;
	}

	public void setWebSafeFilter(boolean webSafeFilter) {
		this.webSafeFilter = webSafeFilter;
	}
}
