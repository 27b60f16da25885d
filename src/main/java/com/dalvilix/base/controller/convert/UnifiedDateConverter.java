package com.dalvilix.base.controller.convert;

import com.dalvilix.boot.mvc.controller.convert.UnifiedDateConvertException;

import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;

import org.springframework.lang.Nullable;

/**
 * 统一日期转换器，用于实现前后端统一日期转换格式，例如全部都是时间戳格式
 */
public interface UnifiedDateConverter extends Serializable {

    /**
     * 将日期字符串转为Date，与{@link #dateToStringOrNumber(Date)} 为逆操作
     */
    @Nullable
    Date stringToDate(String source) throws UnifiedDateConvertException;

    /**
     * 将Date转换为字符串或Number，且需要兼容 Jackson ObjectMapper 默认日期格式，Number返回为json Number，否则返回json String
     */
    @Nullable
    Object dateToStringOrNumber(Date date);

    /**
     * 将日期字符串转为LocalDate，与{@link #localDateToStringOrNumber(LocalDate)} 为逆操作
     */
    @Nullable
    LocalDate stringToLocalDate(String source) throws UnifiedDateConvertException;

    /**
     * 将LocalDate转换为字符串或Number，且需要兼容 Jackson ObjectMapper 默认日期格式，Number返回为json Number，否则返回json String
     */
    @Nullable
    Object localDateToStringOrNumber(LocalDate date);

    /**
     * 将日期字符串转为LocalDateTime，与{@link #localDateTimeToStringOrNumber(LocalDateTime)} 为逆操作
     */
    @Nullable
    LocalDateTime stringToLocalDateTime(String source) throws UnifiedDateConvertException;

    /**
     * 将LocalDateTime转换为字符串或Number，且需要兼容 Jackson ObjectMapper 默认日期格式，Number返回为json Number，否则返回json String
     */
    @Nullable
    Object localDateTimeToStringOrNumber(LocalDateTime date);
}
