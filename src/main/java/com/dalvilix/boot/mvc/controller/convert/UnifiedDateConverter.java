/*
 * Defines the pluggable conversion between date values and what the front end sends or receives,
 * with one parse and one output method per type: Date, LocalDate and LocalDateTime.
 */
package com.dalvilix.boot.mvc.controller.convert;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.springframework.lang.Nullable;

/**
 * 统一的日期转换器，用于前后端日期格式之间的转换：<br/>
 * 1. 后端收到前端的日期数据无法转换时，抛出 {@link UnifiedDateConvertException}<br/>
 * 2. 后端向前端输出日期时，返回字符串或者数字。<br/>
 */
public interface UnifiedDateConverter extends Serializable {
    /**
     * 将前端传入的字符串转换为Date类型
     *
     * @param source 前端传入的字符串
     * @return 转换后的日期
     */
    @Nullable
    Date stringToDate(String source) throws UnifiedDateConvertException;

    /**
     * 将Date转换为向前端输出的字符串或者数字
     */
    @Nullable
    Object dateToStringOrNumber(Date date);

    @Nullable
    LocalDate stringToLocalDate(String source) throws UnifiedDateConvertException;

    /**
     * Output methods may return a Number, which CompatibleObjectMapper writes as a JSON number, or
     * any other value, written as a string.
     */
    @Nullable
    Object localDateToStringOrNumber(LocalDate date);

    @Nullable
    LocalDateTime stringToLocalDateTime(String source) throws UnifiedDateConvertException;
    @Nullable
    Object localDateTimeToStringOrNumber(LocalDateTime date);
}
