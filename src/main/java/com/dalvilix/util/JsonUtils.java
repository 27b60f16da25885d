/*
 * Serializes objects to JSON with one shared bare ObjectMapper, not the Spring-configured one, so
 * application Jackson settings don't apply; failures become a logged null.
 */
package com.dalvilix.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.LoggerFactory;
import org.springframework.lang.Nullable;

/**
 * Json 工具
 */
public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    /**
     * 将对象转换为Json字符串，无法转换时返回null
     */
    @Nullable
    public static String writeValueOrNull(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            LoggerFactory.getLogger(JsonUtils.class).error("对象转换为Json失败：{}", value, e);
            // Null here means failure only for non-null input, since writing null itself gives the
            // text "null".
            return null;
        }
    }
}
