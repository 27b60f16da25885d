/*
 * Holds the settings bound under dalvilix.mvc.cas: a flag for taking the ticket from POST data,
 * true unless configured otherwise, and an ignore pattern that stays null when unset; Spring fills
 * both through the setters.
 */
package com.dalvilix.autoconfigure.mvc.cas;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("dalvilix.mvc.cas")
public class CasExtendConfigurationProperties {

	/** 是否允许从post提交的数据中获取ticket参数 */
	private boolean allowPostTicket = true;

	/** 不需要cas登录的请求地址，交给cas认证过滤器的ignorePattern参数 */
	private String ignorePattern;

	public boolean isAllowPostTicket() {
		return allowPostTicket;
	}

	public void setAllowPostTicket(boolean allowPostTicket) {
		this.allowPostTicket = allowPostTicket;
	}

	public String getIgnorePattern() {
		return ignorePattern;
	}

	public void setIgnorePattern(String ignorePattern) {
		this.ignorePattern = ignorePattern;
	}
}
