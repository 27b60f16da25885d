/*
 * Exercises the servlet filters with CSRF checking switched on, so each request meant to pass
 * carries the same token value as a cookie and as a header or parameter. It checks the
 * X-Frame-Options header, token matching and how redirects become a REST answer. A context runner
 * loading only the filter auto-configurations shows when those beans are left out.
 */
package com.dalvilix.boot.mvc.filter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dalvilix.testapp.TestApplication;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = TestApplication.class, properties = "dalvilix.mvc.filter.csrf.enabled=true")
@AutoConfigureMockMvc
class WebFilterTest {

    /**
     * One name serves for the cookie and for the header or parameter that must repeat its value.
     */
    private static final String TOKEN = CSRFSafeFilter.DEFAULT_CSRF_COOKIE_HEADER_NAME;

    @Autowired
    private MockMvc mvc;

    /**
     * Loads only these three auto-configurations, so bean conditions can be checked without the
     * test application.
     */
    private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ClickHijackSafeFilter.class,
                    DefaultRestRedirectInterceptor.class, RestRequestHandleFilter.class));

    @Test
    void clickHijackHeaderOnEveryResponse() throws Exception {
        mvc.perform(get("/t/value").cookie(new Cookie(TOKEN, "a")).header(TOKEN, "a"))
                .andExpect(status().isOk()).andExpect(header().string("X-Frame-Options", "SAMEORIGIN"));
        // Setting the click-hijack property to false leaves the filter bean out.
        runner.withPropertyValues("dalvilix.mvc.filter.click-hijack.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean(ClickHijackSafeFilter.class));
    }

    @Test
    void csrfTokenMustMatchItsCookie() throws Exception {
        // No token, or a header that differs from the cookie, ends in 412; a matching request
        // parameter is accepted like the header.
        mvc.perform(get("/t/value")).andExpect(status().isPreconditionFailed());
        mvc.perform(get("/t/value").cookie(new Cookie(TOKEN, "a")).header(TOKEN, "b"))
                .andExpect(status().isPreconditionFailed());
        mvc.perform(get("/t/value").cookie(new Cookie(TOKEN, "a")).param(TOKEN, "a"))
                .andExpect(status().isOk());
        // A path ending in .js gets 404 instead of 412, so it passes the CSRF check; /t/sitemap,
        // which has no extension, is still checked.
        mvc.perform(get("/t/app.js")).andExpect(status().isNotFound());
        mvc.perform(get("/t/sitemap")).andExpect(status().isPreconditionFailed());
    }

    @Test
    void redirectBecomesRestAnswer() throws Exception {
        for (String uri : new String[] {"/t/redirect", "/t/redirect-entity"}) {
            // Both a sendRedirect and a 302 ResponseEntity are answered as 428, with the target in
            // the custom location header and in the envelope's data under status 302.
            mvc.perform(get(uri).cookie(new Cookie(TOKEN, "a")).header(TOKEN, "a"))
                    .andExpect(status().is(428))
                    .andExpect(header().string(DefaultRestRedirectInterceptor.LOCATION_HEADRE_NAME, "/t/value"))
                    .andExpect(content().json("{\"status\":302,\"message\":\"\",\"data\":\"/t/value\"}", true));
        }
        // Marking the request with setIgnoreRedirectToRestBodyHandle keeps a real 302, and a 201
        // with Location is left as it is.
        mvc.perform(get("/t/redirect-kept").cookie(new Cookie(TOKEN, "a")).header(TOKEN, "a"))
                .andExpect(status().isFound()).andExpect(redirectedUrl("/t/value"));
        mvc.perform(get("/t/created").cookie(new Cookie(TOKEN, "a")).header(TOKEN, "a"))
                .andExpect(status().isCreated()).andExpect(header().string("Location", "/t/value"));
    }

    @Test
    void redirectInterceptorReplacedOrSwitchedOff() {
        RestRedirectResponseInterceptor own = (location, response, request) -> { };
        // A user-supplied RestRedirectResponseInterceptor replaces the default one while the
        // filter stays.
        runner.withBean(RestRedirectResponseInterceptor.class, () -> own).run(context -> {
            assertThat(context).doesNotHaveBean(DefaultRestRedirectInterceptor.class);
            assertThat(context).hasSingleBean(RestRequestHandleFilter.class);
        });
        // only-rest=false removes the filter.
        runner.withPropertyValues("dalvilix.mvc.only-rest=false")
                .run(context -> assertThat(context).doesNotHaveBean(RestRequestHandleFilter.class));
    }
}
