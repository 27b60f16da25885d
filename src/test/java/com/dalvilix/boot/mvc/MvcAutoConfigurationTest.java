/*
 * Runs requests through MockMvc against the TestApplication controller to check the
 * auto-configured MVC answers. It covers the status/message/data envelope around return values,
 * POST status, validation failures, file downloads, pages, exceptions, and the JSON rules for
 * longs, nulls and dates. Each test matches the HTTP status and the body; the last one also starts
 * a bare context to see how dates are written without the converter.
 */
package com.dalvilix.boot.mvc;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.dalvilix.boot.mvc.controller.convert.CompatibleObjectMapper;
import com.dalvilix.testapp.TestApplication;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Throwing on a missing handler and turning off resource mappings let /t/nowhere reach the error
 * handling, so it is answered as a 404 with a JSON body.
 */
@SpringBootTest(classes = TestApplication.class, properties = {"spring.mvc.throw-exception-if-no-handler-found=true",
        "spring.web.resources.add-mappings=false"})
@AutoConfigureMockMvc
class MvcAutoConfigurationTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void wrapsValueVoidAndKeepsServerResponse() throws Exception {
        // The strict matches show three cases: a String is wrapped with status 200 and an empty
        // message, a void handler gets no data field, and a returned ServerResponse is kept as it
        // is, with status 7.
        mvc.perform(get("/t/value")).andExpect(status().isOk())
                .andExpect(content().json("{\"status\":200,\"message\":\"\",\"data\":\"v\"}", true));
        mvc.perform(get("/t/void")).andExpect(status().isOk())
                .andExpect(content().json("{\"status\":200,\"message\":\"\"}", true));
        mvc.perform(get("/t/response")).andExpect(status().isOk())
                .andExpect(content().json("{\"status\":7,\"message\":\"own\"}", true));
    }

    @Test
    void postAnswers201UnlessSearch() throws Exception {
        // The same handler gives 201 for a plain POST but keeps 200 on the _search path.
        mvc.perform(post("/t/items").contentType(MediaType.APPLICATION_JSON).content("{\"type\":1}"))
                .andExpect(status().isCreated()).andExpect(jsonPath("$.status").value(201))
                .andExpect(jsonPath("$.data").value(1));
        mvc.perform(post("/t/items_search").contentType(MediaType.APPLICATION_JSON).content("{}"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.status").value(200));
    }

    @Test
    void onlyIntRefusesOtherValues() throws Exception {
        // 3 is not among the values {1, 2} allowed by @OnlyInt, so the answer is 422.
        mvc.perform(post("/t/items").contentType(MediaType.APPLICATION_JSON).content("{\"type\":3}"))
                .andExpect(status().is(422)).andExpect(jsonPath("$.status").value(422))
                .andExpect(jsonPath("$.message").isNotEmpty());
    }

    @Test
    void fileResponseWritesHeadersAndBytes() throws Exception {
        // The space in a b.txt appears as '+' in the header, and the bytes are sent without the
        // envelope.
        mvc.perform(get("/t/file")).andExpect(status().isOk())
                .andExpect(header().string("Content-Disposition", "attachment;fileName=a+b.txt"))
                .andExpect(content().contentTypeCompatibleWith(MediaType.TEXT_PLAIN))
                .andExpect(content().bytes("hello".getBytes()));
    }

    @Test
    void pageBecomesPageData() throws Exception {
        // Page 2 of size 1 with total 3 gives startRow (2-1)*1 = 1, endRow 1+1 = 2 and 3 pages;
        // the non-strict match lets extra fields pass.
        mvc.perform(get("/t/page")).andExpect(status().isOk())
                .andExpect(content().json("{\"status\":200,\"data\":{\"result\":[\"x\"],\"pageNum\":2,"
                        + "\"pageSize\":1,\"startRow\":1,\"endRow\":2,\"total\":3,\"pages\":3}}"));
    }

    @Test
    void errorsAnswerWithCodes() throws Exception {
        // The body carries the error code 1001 while the HTTP status is 409. An exception with no
        // code, like IllegalStateException, ends as 422 with its message.
        mvc.perform(get("/t/error-code")).andExpect(status().isConflict())
                .andExpect(jsonPath("$.status").value(1001)).andExpect(jsonPath("$.message").value("冲突"));
        mvc.perform(get("/t/denied")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.status").value(403)).andExpect(jsonPath("$.message").value("不能删除"));
        mvc.perform(get("/t/nowhere")).andExpect(status().isNotFound())
                .andExpect(jsonPath("$.status").value(404));
        mvc.perform(get("/t/error")).andExpect(status().is(422))
                .andExpect(content().json("{\"status\":422,\"message\":\"出错了\"}"));
    }

    @Test
    void jsonRulesForLongsNullsAndDates() throws Exception {
        // 9000000000000001 is written as a string and 9000000000000000 as a number, also inside
        // the nested Body, and null entries and fields are dropped. Local dates become epoch
        // milliseconds at UTC+8, so midnight of the next day is 57600000 ms (16 h) and 08:00:01 is
        // 1000 ms.
        mvc.perform(get("/t/json")).andExpect(content().json("{\"status\":200,\"message\":\"\",\"data\":{\"big\":\"9000000000000001\","
                + "\"small\":9000000000000000,\"day\":57600000,\"time\":1000,\"body\":{\"id\":\"9000000000000001\"}}}", true));
        mvc.perform(post("/t/date").contentType(MediaType.APPLICATION_JSON).content("{\"day\":57600000,\"time\":1000}"))
                .andExpect(jsonPath("$.data").value("null|1970-01-02|1970-01-01T08:00:01"));
        // A numeric string is read as epoch milliseconds; the expectation is built from new
        // Date(5) so it follows the JVM time zone.
        mvc.perform(post("/t/date").contentType(MediaType.APPLICATION_JSON).content("{\"date\":\"5\"}"))
                .andExpect(jsonPath("$.data").value(new Date(5) + "|null|null"));
        // A non-numeric value for a date field is answered as 422 with the converter's message.
        mvc.perform(post("/t/date").contentType(MediaType.APPLICATION_JSON).content("{\"day\":\"abc\"}"))
                .andExpect(status().is(422)).andExpect(jsonPath("$.message").value(containsString("不是时间戳：abc")));
        // 没有 UnifiedDateConverter 时，日期按 Jackson 默认方式处理
        new ApplicationContextRunner().withBean(CompatibleObjectMapper.class).run(context -> assertThat(
                context.getBean(CompatibleObjectMapper.class).writeValueAsString(new Date(5))).isEqualTo("5"));
    }
}
