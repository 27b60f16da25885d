/*
 * Keeps the current request's conversation in a per-thread slot; getConversation returns null
 * until setConversation runs on that thread, and again after clear removes it.
 */
package com.dalvilix.boot.mvc.controller.session;

import org.springframework.lang.Nullable;

public class ConversationHolder {

    private ConversationHolder() {
        super();
    }

    private final static ThreadLocal<ConversationIdentity> threadLocal = new ThreadLocal<>();

    public static @Nullable
    ConversationIdentity getConversation() {
        return threadLocal.get();
    }

    public static void setConversation(final ConversationIdentity conversation) {
        threadLocal.set(conversation);
    }

    public static void clear() {
        threadLocal.remove();
    }
}
