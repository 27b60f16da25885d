/*
 * Extends Jackson's ObjectMapper with settings applied in afterPropertiesSet, which Spring calls
 * after the optional date converter has been injected, so a mapper used before that call keeps
 * plain ObjectMapper behaviour. Unknown properties are ignored, nulls are left out, and Long
 * values too large for exact JavaScript numbers are written as strings. When a
 * UnifiedDateConverter bean exists, Date goes through a DateFormat that defers to it, and
 * LocalDate and LocalDateTime get serializers and deserializers that do the same.
 */
package com.dalvilix.boot.mvc.controller.convert;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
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
 * 兼容前端某些数字类型的接收方式，统一进行处理
 * 兼容的类型包括：
 * 1. Long，超出前端可精确表示的范围时以字符串输出，防止丢失精度
 * 2. Date、LocalDate、LocalDateTime 等日期类型，存在 {@link UnifiedDateConverter} 时交由其转换
 */
public class CompatibleObjectMapper extends ObjectMapper implements InitializingBean {

    /**
     * Set slightly below the largest integer a JavaScript number holds exactly (2^53 − 1, about
     * 9.007e15), so every Long written as a JSON number survives in the browser.
     */
    private static final long MAX_JS_LONG_NUMBER = 9000000000000000L;

    /**
     * Null when no converter bean exists; the date handling in afterPropertiesSet is then skipped,
     * and the serializers and format here that call it are never installed.
     */
    @Nullable
    @Autowired(required = false)
    private UnifiedDateConverter dateConvert;

    public CompatibleObjectMapper() {
        LoggerFactory.getLogger(CompatibleObjectMapper.class).info("====> 已启用 CompatibleObjectMapper 扩展MVC ObjectMapper");
    }

    /**
     * 将Date的格式化与解析统一委托给 {@link UnifiedDateConverter}
     */
    class TimestampDateFormat extends DateFormat {
        @Override
        public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
            // A Number result is appended as its long digits; anything else goes through
            // StringBuffer.append(Object), so a null result is written as the text null.
            Object o = dateConvert.dateToStringOrNumber(date);
            if (o instanceof Number) {
                return toAppendTo.append(((Number) o).longValue());
            }else {
                return toAppendTo.append(o);
            }

        }
        /**
         * Returns the same instance instead of a copy, which works because formatting and parsing
         * keep no state here and defer to dateConvert.
         */
        @Override
        public Object clone() {
            return this;
        }

        /**
         * 反序列化时，将字符串交由 dateConvert 转换为Date
         *
         * @param source the string to be parsed
         * @param pos An {@code ParsePosition} object with index and error
         *            index information as described above.
         * @return 转换后的日期
         */
        @Override
        public Date parse(String source, ParsePosition pos) {
            // 移动解析位置，标记字符串已被解析
            pos.setIndex(source.length());
            // Since parse declares no checked exception, UnifiedDateConvertException must be
            // unchecked, and it propagates out of Jackson's date parsing; a null result passes
            // through as null.
            return dateConvert.stringToDate(source);
        }
    }


    @Override
    public void afterPropertiesSet() throws Exception {
        // Incoming JSON may carry fields the target class lacks without failing, and null values
        // are omitted from output.
        configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        setSerializationInclusion(JsonInclude.Include.NON_NULL);
        SimpleModule module = new SimpleModule();

        ToStringSerializer longSerializer = new ToStringSerializer() {
            @Override
            public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                if (value instanceof Long) {
                    Long v = (Long) value;
                    // Only magnitudes strictly above the limit turn into strings: 9000000000000000
                    // is written as a number, 9000000000000001 as "9000000000000001", and the same
                    // holds for negatives.
                    if (v > MAX_JS_LONG_NUMBER || v < -MAX_JS_LONG_NUMBER) {
                        gen.writeString(value.toString());
                    } else {
                        gen.writeNumber(v);
                    }
                } else {
                    // Non-Long values keep ToStringSerializer's behaviour of writing their
                    // toString text.
                    super.serialize(value, gen, provider);
                }
            }
        };
        module.addSerializer(Long.class, longSerializer);
        module.addSerializer(long.class, longSerializer);

        if (null != dateConvert) {

            // Date类型统一使用由 UnifiedDateConverter 进行格式化的日期格式
            setDateFormat(new TimestampDateFormat());

            module.addSerializer(LocalDate.class, new ToStringSerializer() {
                @Override
                public void serialize(Object value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                    if (value instanceof LocalDate) {
                        LocalDate v = (LocalDate) value;
                        Object o = dateConvert.localDateToStringOrNumber(v);
                        // A Number from the converter becomes a JSON number; any other result,
                        // including null, is written through String.valueOf, so null becomes the
                        // string "null".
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

            // LocalDate、LocalDateTime 反序列化时，将json数字或字符串交由 dateConvert 转换
            module.addDeserializer(LocalDate.class, new JsonDeserializer<LocalDate>() {
                @Override
                public LocalDate deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                    // getText returns the token's text for numbers and strings alike, so 86400000
                    // and "86400000" reach the converter as the same text.
                    return dateConvert.stringToLocalDate(p.getText());
                }
            });

            module.addDeserializer(LocalDateTime.class, new JsonDeserializer<LocalDateTime>() {
                @Override
                public LocalDateTime deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                    return dateConvert.stringToLocalDateTime(p.getText());
                }
            });

        }
        this.registerModule(module);

    }

}
