/*
 * Default conversation user built from a CAS assertion: the Assertion methods forward to that
 * assertion, the user id is the principal's name, and the identity is the HTTP session id read at
 * construction.
 */
package com.dalvilix.boot.mvc.controller.session.cas;

import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;
import com.dalvilix.boot.mvc.controller.session.user.AbstractBasicUserInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;

class DefaultCasSessionUser extends AbstractBasicUserInfo implements Assertion, ConversationIdentity {

    private static final long serialVersionUID = 1L;

    private final Assertion target;
    private final String identity;

    public DefaultCasSessionUser(final Assertion target, final HttpServletRequest request) {
        super();
        // A null assertion fails here, before the request or session is touched.
        if (target == null) {
            throw new NullPointerException();
        }
        // getSession() creates a session if none exists, so an identity is always obtained; it is
        // a copy taken now and does not follow a later session id change.
        this.identity = request.getSession().getId();
        this.target = target;
        final AttributePrincipal prin = target.getPrincipal();
        // The principal name is stored through AbstractBasicUserInfo, whose getUserId then returns
        // it.
        setUserId(prin.getName());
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

    @Override
    public Serializable getIdentity() {
        return identity;
    }
}
