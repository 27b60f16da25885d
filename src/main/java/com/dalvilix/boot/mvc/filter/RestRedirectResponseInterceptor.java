/*
 * Strategy for a redirect that is not sent as a real redirect: it receives the target location,
 * the response to write to and the current request.
 */
package com.dalvilix.boot.mvc.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RestRedirectResponseInterceptor {
	
	void response(String location, HttpServletResponse response, HttpServletRequest request);
	
}
