/*
 * Starts a Spring Boot application that is also a REST controller with a CAS client switched on;
 * its endpoints keep no state and mostly return fixed values or echo their input, leaving the
 * status, wrapping and JSON form to the library's handler, interceptors and mapper.
 */
package com.example.demo;

import com.dalvilix.boot.mvc.controller.errcode.ErrorCodeException;
import com.dalvilix.boot.mvc.controller.protocal.basic.FileResponse;
import com.dalvilix.boot.mvc.controller.session.ConversationHolder;
import com.dalvilix.boot.mvc.validation.constraints.OnlyInt;
import com.github.pagehelper.Page;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.validation.Valid;

import net.unicon.cas.client.configuration.EnableCasClient;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * dalvilix-mvc 示例应用：每个接口展示一项功能
 */
@SpringBootApplication
@RestController
@EnableCasClient
public class DemoApplication {

    public static class Item {
        public String name;
        @OnlyInt({1, 2})
        public Integer type;
    }

    public static void main(String[] args) {
        SpringApplication.run(DemoApplication.class, args);
    }

    @GetMapping("/demo/values")
    public Map<String, Object> values() {
        Map<String, Object> map = new HashMap<>();
        // This is 2^53 + 1, which a double cannot hold exactly, unlike 42; the JSON mapping in use
        // decides how each long is written.
        map.put("big", 9007199254740993L);
        map.put("small", 42L);
        // HashMap accepts a null value, so the key is present in the map; whether it shows in the
        // JSON depends on the mapper's null handling.
        map.put("none", null);
        map.put("day", LocalDate.of(2026, 12, 10));
        // One second after the epoch, 1970-01-01T00:00:01Z.
        map.put("date", new Date(1000L));
        return map;
    }

    @PostMapping("/demo/items")
    public Item create(@Valid @RequestBody Item item) {
        // A body that fails validation makes Spring throw before this method is entered, so only
        // valid items reach here.
        return item;
    }

    @PostMapping("/demo/items_search")
    public List<Item> search(@RequestBody Item condition) {
        return Collections.singletonList(condition);
    }

    @DeleteMapping("/demo/items/{id}")
    public void delete(@PathVariable long id) {
    }

    @GetMapping("/demo/file")
    public FileResponse file() {
        return FileResponse.create("hello dalvilix\n".getBytes(), "hello.txt");
    }

    @GetMapping("/demo/page")
    public Page<String> page() {
        // Page 1 with page size 2; setting total 5 makes PageHelper compute 3 pages while only two
        // rows are held, and the Page-matching interceptor in MvcAutoConfiguration wraps it in a
        // PageDataDTO.
        Page<String> page = new Page<>(1, 2);
        page.add("a");
        page.add("b");
        page.setTotal(5);
        return page;
    }

    @GetMapping("/demo/redirect")
    public void redirect(HttpServletResponse response) throws IOException {
        // Sends a 302 to a path on the same host and commits the response.
        response.sendRedirect("/demo/values");
    }

    @GetMapping("/user/me")
    public Serializable me() {
        return ConversationHolder.getConversation().getUserId();
    }

    @GetMapping("/user/public")
    public String open() {
        return "无需登录";
    }

    @GetMapping("/demo/error")
    public Item error() {
        // Always throws, so the Item return type is never produced; the status sent is the
        // exception's HTTP code, as BasicRestResponseHandler reads it.
        throw new ErrorCodeException(1001, 409, "名称已存在");
    }
}
