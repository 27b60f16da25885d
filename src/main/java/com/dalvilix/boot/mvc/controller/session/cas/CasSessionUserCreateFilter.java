/*
 * Turns the CAS assertion kept in the HTTP session into an object that is both an Assertion and a
 * ConversationIdentity, and publishes it through ConversationHolder while the rest of the chain
 * runs. The result is written back to the session under the same key, so later requests skip the
 * replacement until that attribute changes. doReplace builds the user through the
 * ConversationCreater and then the init interceptors.
 */
package com.dalvilix.boot.mvc.controller.session.cas;

import com.dalvilix.boot.mvc.controller.session.ConversationHolder;
import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationCreater;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationCreaterException;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationInitInterceptor;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.util.AssertionHolder;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.web.filter.OncePerRequestFilter;

@ConditionalOnClass({Assertion.class, AbstractCasFilter.class, AssertionHolder.class})
public class CasSessionUserCreateFilter extends OncePerRequestFilter {

    private static final Logger slf4j = LoggerFactory.getLogger(CasSessionUserCreateFilter.class);

    private ConversationInitInterceptor[] casSessionUserInit;
    @Autowired
    private ConversationCreater conversationCreater;

    // A null array is replaced by an empty one, so doReplace can loop over it without a null
    // check.
    public CasSessionUserCreateFilter(final ConversationInitInterceptor[] casSessionUserInit) {
        super();
        if (casSessionUserInit == null) {
            this.casSessionUserInit = new ConversationInitInterceptor[0];
        } else {
            this.casSessionUserInit = casSessionUserInit;
        }
    }

    @Bean
    @ConditionalOnMissingBean(ConversationCreater.class)
    public ConversationCreater defaultConversationCreater() {
        return new DefaultConversationCreater();
    }

    @Override
    protected void doFilterInternal(
            final HttpServletRequest request,
            final HttpServletResponse response,
            final FilterChain filterChain) throws ServletException, IOException {

        // Passing false keeps the filter from creating a session; with no session the assertion is
        // null and the holder receives null.
        final HttpSession session = request.getSession(false);
        Assertion assertion = session != null ? (Assertion) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION) : null;
        // 会话对象不为空，并且引用对象不是全局用户会话接口，则尝试替换成全局用户会话对象
        if (assertion != null && !(assertion instanceof ConversationIdentity)) {
			assertion = doReplace(assertion, request);
			if (slf4j.isDebugEnabled()) {
				slf4j.debug("CAS 的 session用户信息 assertion 替换成功：\n{}", assertion);
			}
			session.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, assertion);
		}
        try {
			// Both results of doReplace are ConversationIdentity, and a null assertion casts to
			// null, so this cast holds on every path.
			ConversationHolder.setConversation((ConversationIdentity) assertion);
			filterChain.doFilter(request, response);
        } finally {
			// Clearing in finally removes the value even when the chain throws, so a reused thread
			// does not keep this request's conversation.
			ConversationHolder.clear();
		}
    }

	/**
	 * 替换全局用户会话对象
	 *
	 * @param assertion
	 * @param request 
	 * @return              全局用户会话对象
	 */
	private Assertion doReplace(final Assertion assertion, final HttpServletRequest request) {
		ConversationIdentity user = conversationCreater.createConversation(assertion, request);
		// A null user from the creator stops the request with ConversationCreaterException rather
		// than storing null in the session.
		if (user == null) {
            throw new ConversationCreaterException(conversationCreater.getClass().getName() + "创建的用户对象为null，" +
                    "请检查代码逻辑是否合理，ConversationCreater接口返回值不能为null。");
        }
		// 初始化用户信息
		for (final ConversationInitInterceptor handler : casSessionUserInit) {
			// Each interceptor is tested against the class of the current user, which an earlier
			// init may have replaced, and its result feeds the next interceptor.
			if (handler.canInterceptor(user.getClass())) {
				user = handler.init(user, request);
			}
		}
		// 判断是否要将用户身份凭证转为assertion对象
		if (user instanceof Assertion) {
			return (Assertion) user;
		}
		return new AssertionWrapper(user, assertion);
	}
}
