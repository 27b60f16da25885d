package com.dalvilix.boot.mvc.controller.session.interceptor;

import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;

import javax.servlet.http.HttpServletRequest;

/**
 * 用户初始化拦截类
 *
 */
public interface ConversationInitInterceptor {

	/**
	 * 初始化用户
	 *
	 * @param conversation
	 * @param request
	 * @return
	 */
	ConversationIdentity init(ConversationIdentity conversation, HttpServletRequest request);

	/**
	 * 判断是否要执行此拦截类
	 *
	 * @param clazz 当前传入的ConversationIdentity的Class对象
	 * @return
	 */
	boolean canInterceptor(Class<? extends ConversationIdentity> clazz);
}
