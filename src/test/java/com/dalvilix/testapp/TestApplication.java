/*
 * Boots a small Spring Boot application for the MVC tests. It has a REST controller with one
 * endpoint per case the tests probe, a Body type for request and response JSON, and a
 * ConversationInitInterceptor bean that completes conversation users. Handlers return plain
 * values, ServerResponse, FileResponse, Page or ResponseEntity, or they throw, and the
 * auto-configured handlers shape the answer. /t/user reads the user that the CAS filter put into
 * ConversationHolder.
 */
package com.dalvilix.testapp;

import com.dalvilix.boot.mvc.controller.errcode.ErrorCode;
import com.dalvilix.boot.mvc.controller.errcode.ErrorCodeException;
import com.dalvilix.boot.mvc.controller.protocal.basic.FileResponse;
import com.dalvilix.boot.mvc.controller.protocal.basic.ServerResponse;
import com.dalvilix.boot.mvc.controller.session.ConversationHolder;
import com.dalvilix.boot.mvc.controller.session.ConversationIdentity;
import com.dalvilix.boot.mvc.controller.session.interceptor.ConversationInitInterceptor;
import com.dalvilix.boot.mvc.controller.session.user.AbstractBasicUserInfo;
import com.dalvilix.boot.mvc.filter.RestRequestHandleFilter;
import com.dalvilix.boot.mvc.validation.constraints.OnlyInt;
import com.github.pagehelper.Page;

import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 测试用的应用与控制器
 */
@SpringBootApplication
public class TestApplication {

    /**
     * Request and response model whose fields are public, so Jackson reads and writes them
     * directly without accessors.
     */
    public static class Body {
        @OnlyInt({1, 2})
        public Integer type;
        public Date date;
        public LocalDate day;
        public LocalDateTime time;
        /**
         * Defaults to a value above 9000000000000000, so the nested object in /t/json shows a long
         * written as a string.
         */
        public long id = 9000000000000001L;
    }

    /**
     * 给新建的会话用户设置用户名
     */
    @Bean
    public ConversationInitInterceptor usernameInitInterceptor() {
        // Applies only to AbstractBasicUserInfo subclasses and sets the username from the user id,
        // so user alice gets name of alice; it returns the same object.
        return new ConversationInitInterceptor() {
            @Override
            public boolean canInterceptor(Class<? extends ConversationIdentity> clazz) {
                return AbstractBasicUserInfo.class.isAssignableFrom(clazz);
            }

            @Override
            public ConversationIdentity init(ConversationIdentity conversation, HttpServletRequest request) {
                ((AbstractBasicUserInfo) conversation).setUsername("name of " + conversation.getUserId());
                return conversation;
            }
        };
    }

    @RestController
    public static class TestController {

        @GetMapping("/t/value")
        public String value() {
            return "v";
        }

        @GetMapping("/t/void")
        public void nothing() {
        }

        @GetMapping("/t/response")
        public ServerResponse response() {
            return new ServerResponse(7, "own");
        }

        /**
         * One handler serves both paths, so any difference in status comes from the path alone.
         */
        @PostMapping({"/t/items", "/t/items_search"})
        public Integer post(@Valid @RequestBody Body body) {
            return body.type;
        }

        @PostMapping("/t/date")
        public String date(@RequestBody Body body) {
            // Joins the three parsed values with |, so one string shows each field, with a missing
            // one printed as null.
            return body.date + "|" + body.day + "|" + body.time;
        }

        @GetMapping("/t/json")
        public Map<String, Object> json() {
            Map<String, Object> map = new HashMap<>();
            map.put("big", 9000000000000001L);
            map.put("small", 9000000000000000L);
            // The null value shows that null entries are left out of the written JSON.
            map.put("none", null);
            map.put("day", LocalDate.of(1970, 1, 2));
            map.put("time", LocalDateTime.of(1970, 1, 1, 8, 0, 1));
            map.put("body", new Body());
            return map;
        }

        @GetMapping("/t/file")
        public FileResponse file() {
            // The file name contains a space to show how the Content-Disposition header encodes
            // it.
            return FileResponse.create("hello".getBytes(), "a b.txt");
        }

        @GetMapping("/t/page")
        public Page<String> page() {
            // Page number 2 with size 1, one item and total 3 gives startRow 1, endRow 2 and 3
            // pages.
            Page<String> page = new Page<>(2, 1);
            page.add("x");
            page.setTotal(3);
            return page;
        }

        @GetMapping("/t/error-code")
        public String errorCode() {
            // The arguments give the code for the body (1001), the HTTP status (409) and the
            // message.
            throw new ErrorCodeException(1001, 409, "冲突");
        }

        @GetMapping("/t/denied")
        public String denied() {
            throw ErrorCode.NO_AUTHORITY.exception("不能删除");
        }

        @GetMapping("/t/redirect")
        public void redirect(HttpServletResponse response) throws IOException {
            // A plain servlet redirect, which the REST filter turns into a 428 answer.
            response.sendRedirect("/t/value");
        }

        @GetMapping("/t/redirect-entity")
        public ResponseEntity<Void> redirectEntity() {
            return ResponseEntity.status(302).location(URI.create("/t/value")).build();
        }

        @GetMapping("/t/created")
        public ResponseEntity<Void> created() {
            return ResponseEntity.created(URI.create("/t/value")).build();
        }

        @GetMapping("/t/redirect-kept")
        public void redirectKept(HttpServletRequest request, HttpServletResponse response) throws IOException {
            // Marks the request so the filter keeps this redirect as a real 302.
            RestRequestHandleFilter.setIgnoreRedirectToRestBodyHandle(request);
            response.sendRedirect("/t/value");
        }

        @GetMapping("/t/user")
        public String user() {
            // Reads the user the CAS filter put in the holder for this request.
            AbstractBasicUserInfo user = (AbstractBasicUserInfo) ConversationHolder.getConversation();
            return user.getUserId() + ":" + user.getUsername();
        }

        @GetMapping("/t/error")
        public String error() {
            // This exception has no error code of its own, and the test expects 422 with this
            // message.
            throw new IllegalStateException("出错了");
        }
    }
}
