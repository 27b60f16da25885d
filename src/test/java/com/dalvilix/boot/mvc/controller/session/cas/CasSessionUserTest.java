/*
 * Checks the CAS integration in three parts. A session holding a CAS assertion gets a conversation
 * user, built by CasSessionUserCreateFilter and completed by the TestApplication interceptor. A
 * conversation creator that returns null is refused. The auto-configured CAS filters read the
 * ticket from a POST and take their ignore pattern from the dalvilix property. The first test runs
 * through the test application, the second drives the filter by hand, and the last starts its own
 * web context.
 */
package com.dalvilix.boot.mvc.controller.session.cas;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.dalvilix.boot.mvc.config.CasConfig;
import com.dalvilix.boot.mvc.controller.session.ConversationHolder;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationCreater;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationCreaterException;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationInitInterceptor;
import com.dalvilix.testapp.TestApplication;

import net.unicon.cas.client.configuration.EnableCasClient;

import org.jasig.cas.client.util.AbstractCasFilter;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = TestApplication.class, properties = {"spring.mvc.throw-exception-if-no-handler-found=true",
        "spring.web.resources.add-mappings=false"})
@AutoConfigureMockMvc
class CasSessionUserTest {

    @Autowired
    private MockMvc mvc;

    // Nested configuration whose @EnableCasClient switches on the CAS client beans for the context
    // runner in the last test.
    @EnableCasClient
    static class CasClientApp {
    }

    @Test
    void casAssertionBecomesConversationUser() throws Exception {
        MockHttpSession session = new MockHttpSession();
        // The assertion is placed in the session under the CAS filter's attribute name, where the
        // user filter looks for it.
        session.setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl("alice"));

        // The user id comes from the assertion principal and the username from the TestApplication
        // interceptor, giving alice:name of alice.
        mvc.perform(get("/t/user").session(session)).andExpect(jsonPath("$.data").value("alice:name of alice"));
        // After the request, the same session attribute holds a DefaultCasSessionUser in place of
        // the plain assertion.
        DefaultCasSessionUser user = (DefaultCasSessionUser) session.getAttribute(AbstractCasFilter.CONST_CAS_ASSERTION);
        // The (Object) cast passes null as a single argument; without it the varargs array itself
        // would be null. After the reset, addPerm and hasPerms work on the user.
        ReflectionTestUtils.invokeMethod(user, "resetPerms", (Object) null);
        user.addPerm("edit");
        assertThat(user.hasPerms("edit")).isTrue();
        // The holder is empty again once the request has finished.
        assertThat(ConversationHolder.getConversation()).isNull();
    }

    @Test
    void nullConversationIsRefused() {
        CasSessionUserCreateFilter filter = new CasSessionUserCreateFilter(new ConversationInitInterceptor[0]);
        // The creator is swapped through reflection for one that returns null.
        ReflectionTestUtils.setField(filter, "conversationCreater", (ConversationCreater) (principal, request) -> null);
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute(AbstractCasFilter.CONST_CAS_ASSERTION, new AssertionImpl("alice"));

        // A null conversation makes doFilter throw instead of passing the request on.
        assertThrows(ConversationCreaterException.class,
                () -> filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain()));
    }

    @Test
    void casFiltersTakePostedTicketAndIgnorePattern() {
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(CasConfig.class, CasSessionUserCreateFilter.class))
                .withUserConfiguration(CasClientApp.class)
                .withPropertyValues("cas.server-url-prefix=http://localhost:8081/cas",
                        "cas.server-login-url=http://localhost:8081/cas/login", "cas.client-host-url=http://localhost:8080",
                        "cas.validation-type=CAS3", "dalvilix.mvc.cas.ignore-pattern=/user/public")
                .run(context -> {
                    // The ticket is sent as a form parameter of a POST, and the validation filter
                    // is expected to find it there.
                    MockHttpServletRequest post = new MockHttpServletRequest("POST", "/user/me");
                    post.addParameter("ticket", "ST-1");
                    Object validation = context.getBean("casValidationFilter", FilterRegistrationBean.class).getFilter();
                    assertThat((Object) ReflectionTestUtils.invokeMethod(validation, "retrieveTicketFromRequest", post))
                            .isEqualTo("ST-1");
                    // The ignore pattern property reaches the authentication filter as its
                    // ignorePattern init parameter.
                    assertThat(context.getBean("casAuthenticationFilter", FilterRegistrationBean.class).getInitParameters())
                            .containsEntry("ignorePattern", "/user/public");
                });
    }
}
