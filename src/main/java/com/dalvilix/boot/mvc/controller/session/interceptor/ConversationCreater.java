/*
 * Builds the conversation for a principal and request; the CAS filter rejects a null result with
 * ConversationCreaterException.
 */
package com.dalvilix.boot.mvc.controller.session.interceptor;

import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;

import javax.servlet.http.HttpServletRequest;

public interface ConversationCreater {

    /**
     * 创建用户session对象
     *
     * @param principal
     * @param request
     * @return          用户会话对象
     */
    ConversationIdentity createConversation(Object principal, HttpServletRequest request);
}
