/*
 * Configures an ObjectMapper subclass in afterPropertiesSet, which Spring calls after field
 * injection. An instance created outside Spring therefore keeps Jackson defaults. The configured
 * mapper ignores unknown input properties and omits nulls. It writes Long values above a fixed
 * threshold as strings. When an optional UnifiedDateConverter bean exists, it routes Date,
 * LocalDate and LocalDateTime through it. All of these serializers are collected in one
 * SimpleModule registered at the end.
 */
package com.dalvilix.base.controller.convert;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.Nullable;

/**
 * 将Json中的Null值去除;
 * <p>
 * 存在{@link UnifiedDateConverter} 时，使用其转换日期类型。
 * <p>
 * {@link SimpleModule}中注册{@link Long}的转换器，在Long值大于9000000000000000时，将其转换为String，否则会出现JS精度丢失问题
 */
public class CompatibleObjectMapper extends ObjectMapper implements InitializingBean {

    /**
     * The threshold sits just below 2^53 (9007199254740992), the largest integer a JavaScript
     * number holds exactly. Only values strictly greater become strings, so negative Longs are
     * always written as numbers.
     */
    private static final long MAX_JS_LONG_NUMBER = 9000000000000000L;

    /**
     * Stays null when no UnifiedDateConverter bean exists, and date handling is then left to
     * Jackson.
     */
    @Autowired(required = false)
    @Nullable
    private UnifiedDateConverter dateConvert;

    public CompatibleObjectMapper() {
        LoggerFactory.getLogger(CompatibleObjectMapper.class).info("====> 已启用 CompatibleObjectMapper 扩展MVC ObjectMapper");
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Runs here rather than in the constructor because dateConvert is injected only after
        // construction.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        setSerializationInclusion(JsonInclude.Include.NON_NULL);

        SimpleModule module = new SimpleModule();
        ToStringSerializer longSerializer = new ToStringSerializer() {
            @Override
            public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                if (value instanceof Long) {
                    Long v = (Long) value;
                    // For example, 9000000000000001 is written as the string "9000000000000001",
                    // while 9000000000000000 stays a JSON number.
                    if (v > MAX_JS_LONG_NUMBER) {
                        gen.writeString(value.toString());
                        return;
                    }
                    gen.writeNumber(v);
                    return;
                }
                // Fallback for non-Long values, which ToStringSerializer writes as their toString
                // text.
                super.serialize(value, gen, provider);
            }
        };
        module.addSerializer(Long.class, longSerializer);
        // Registered for both the boxed and the primitive type, so primitive long fields take the
        // same path.
        module.addSerializer(long.class, longSerializer);
        if (dateConvert != null) {
            // 设置时间类型转换器
            setDateFormat(new TimestampDateFormat());
            module.addSerializer(LocalDate.class, new ToStringSerializer() {
                @Override
                public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    if (value instanceof LocalDate) {
                        LocalDate v = (LocalDate) value;
                        // A Number result is written as a JSON integer via longValue(). Anything
                        // else, including null, goes through String.valueOf.
                        Object o = dateConvert.localDateToStringOrNumber(v);
                        if (o instanceof Number) {
                            gen.writeNumber(((Number) o).longValue());
                        } else {
                            gen.writeString(String.valueOf(o));
                        }
                    } else {
                        super.serialize(value, gen, provider);
                    }
                }
            });
            module.addSerializer(LocalDateTime.class, new ToStringSerializer() {
                @Override
                public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    if (value instanceof LocalDateTime) {
                        LocalDateTime v = (LocalDateTime) value;
                        // Same number-or-string rule as the LocalDate serializer, using the
                        // converter's LocalDateTime method.
                        Object o = dateConvert.localDateTimeToStringOrNumber(v);
                        if (o instanceof Number) {
                            gen.writeNumber(((Number) o).longValue());
                        } else {
                            gen.writeString(String.valueOf(o));
                        }
                    } else {
                        super.serialize(value, gen, provider);
                    }
                }
            });
        }
        // Registered last, so the module already holds the Long and any date serializers.
        registerModule(module);
    }

    /**
     * 用于获取 CompatibleObjectMapper 默认日期格式，返回值类型Object，Number返回为json Number，否则返回json String
     */
    class TimestampDateFormat extends DateFormat {

        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            // A Number result is appended as its long digits, and any other value through
            // StringBuffer.append(Object).
            Object o = dateConvert.dateToStringOrNumber(date);
            if (o instanceof Number) {
                return toAppendTo.append(((Number) o).longValue());
            }
            return toAppendTo.append(o);
        }

        /**
         * Returns the same instance instead of a copy, so every clone shares it and reaches
         * dateConvert through the enclosing mapper.
         */
        @Override
        public Object clone() {
            return this;
        }

        @Override
        public Date parse(String source, ParsePosition pos) {
            // 标记整个字符串已被解析
            pos.setIndex(source.length());
            return dateConvert.stringToDate(source);
        }
    }
}
