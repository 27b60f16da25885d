/*
 * Joins a CAS assertion with a separately built conversation, so that one object can sit where an
 * assertion is expected and still answer for user id and identity. Every Assertion method forwards
 * to the wrapped assertion, and both ConversationIdentity methods forward to the conversation.
 */
package com.dalvilix.boot.mvc.controller.session.cas;

import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

public class AssertionWrapper implements Assertion, ConversationIdentity {

    private final ConversationIdentity conversation;
    private final Assertion target;

    public AssertionWrapper(final ConversationIdentity conversation, final Assertion target) {
        super();
        this.conversation = conversation;
        this.target = target;
    }

    public ConversationIdentity getConversation() {
        return conversation;
    }

    @Override
    public Date getValidFromDate() {
        return target.getValidFromDate();
    }

    @Override
    public Date getValidUntilDate() {
        return target.getValidUntilDate();
    }

    @Override
    public Date getAuthenticationDate() {
        return target.getAuthenticationDate();
    }

    @Override
    public Map<String, Object> getAttributes() {
        return target.getAttributes();
    }

    @Override
    public AttributePrincipal getPrincipal() {
        return target.getPrincipal();
    }

    @Override
    public boolean isValid() {
        return target.isValid();
    }

    /**
     * User id and identity come from the conversation, not from the assertion's principal, so they
     * reflect whatever the creator and the init interceptors produced.
     */
    @Override
    public Serializable getUserId() {
        return conversation.getUserId();
    }

    @Override
    public Serializable getIdentity() {
        return conversation.getIdentity();
    }
}
