/*
 * Default ConversationCreater that builds a DefaultCasSessionUser from a CAS Assertion.
 */
package com.dalvilix.boot.mvc.controller.session.cas;

import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationCreater;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.validation.Assertion;

/**
 * 默认的用户对象创建类，用Cas的Assertion创建默认用户。
 */
class DefaultConversationCreater implements ConversationCreater {

    @Override
    public ConversationIdentity createConversation(final Object principal, final HttpServletRequest request) {
        // A null principal also fails the instanceof test, so both null and any non-Assertion
        // principal raise UnsupportedOperationException.
        if (principal instanceof Assertion) {
            return new DefaultCasSessionUser((Assertion) principal, request);
        } else {
            throw new UnsupportedOperationException("用户凭证基础类对象不是Assertion类型或为空，请检查你的项目是否使用了cas且当前版本基础cas凭证信息封装接口是Assertion。");
        }
    }
}
