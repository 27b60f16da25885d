/*
 * Unchecked exception carrying only a message, with no cause, so it can be thrown without a throws
 * clause.
 */
package com.dalvilix.boot.mvc.controller.session.interceptor;

/**
 * {@link ConversationCreater} 无法创建用户会话对象时抛出
 */
public class ConversationCreaterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConversationCreaterException(String message) {
        super(message);
    }
}
