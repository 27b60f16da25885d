/*
 * Callback for a failed CSRF check: returning true means it already handled the response, while
 * false leaves the caller to send its own error.
 */
package com.dalvilix.boot.mvc.filter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@FunctionalInterface
public interface CSRFErrorProcessor {
 
	boolean handle(HttpServletRequest request, HttpServletResponse response);
	
}
