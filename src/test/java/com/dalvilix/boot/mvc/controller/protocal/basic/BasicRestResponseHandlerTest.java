/*
 * Calls BasicRestResponseHandler.handleResult directly with mock request and response objects. It
 * checks both the unwrapped success path and a bare HttpStatus result.
 */
package com.dalvilix.boot.mvc.controller.protocal.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvilix.autoconfigure.mvc.MvcProperties;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class BasicRestResponseHandlerTest {

    @Test
    void noPackagingReturnsBodyAsItIs() {
        MvcProperties properties = new MvcProperties();
        properties.setNoPackagingWhenSuccess(true);
        MockHttpServletResponse response = new MockHttpServletResponse();
        Object body = "v";

        // With no packaging on success, the body object itself comes back, yet the POST method
        // still sets the response status to 201.
        assertSame(body, new BasicRestResponseHandler(properties)
                .handleResult(body, new MockHttpServletRequest("POST", "/items"), response));
        assertEquals(201, response.getStatus());
    }

    @Test
    void statusAnswersWithReasonPhrase() {
        MockHttpServletResponse response = new MockHttpServletResponse();

        // An HttpStatus result is copied into both the HTTP status and the ServerResponse status,
        // with its reason phrase as the message.
        ServerResponse body = (ServerResponse) new BasicRestResponseHandler(new MvcProperties())
                .handleResult(HttpStatus.NOT_FOUND, new MockHttpServletRequest(), response);
        assertEquals(404, response.getStatus());
        assertEquals(404, body.getStatus());
        assertEquals("Not Found", body.getMessage());
    }
}
