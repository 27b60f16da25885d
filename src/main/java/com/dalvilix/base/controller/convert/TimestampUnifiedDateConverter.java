/*
 * Treats every date value as epoch milliseconds. Date maps directly. LocalDate and LocalDateTime
 * are read as wall-clock times at the single offset taken from GMvcProperties. Parsing goes
 * through toLong, which turns a null or non-numeric string into UnifiedDateConvertException.
 */
package com.dalvilix.base.controller.convert;

import com.dalvilix.autoconfigure.mvc.GMvcProperties;
import com.dalvilix.boot.mvc.controller.convert.UnifiedDateConvertException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;

import org.slf4j.LoggerFactory;

/**
 * 以时间戳的方式转换日期类型。
 */
public class TimestampUnifiedDateConverter implements UnifiedDateConverter {

    private final ZoneOffset zoneOffset;

    public TimestampUnifiedDateConverter(GMvcProperties properties) {
        // Parsed once here, so every later conversion uses the same offset.
        this.zoneOffset = ZoneOffset.of(properties.getConvertDateZoneOffset());
        LoggerFactory.getLogger(TimestampUnifiedDateConverter.class).info("====> 已启用基于时间戳的前后端统一日期格式，时区：{}", properties.getConvertDateZoneOffset());
    }

    @Override
    public Date stringToDate(String source) throws UnifiedDateConvertException {
        return new Date(toLong(source));
    }

    @Override
    public Object dateToStringOrNumber(Date date) {
        return date.getTime();
    }

    @Override
    public LocalDate stringToLocalDate(String source) throws UnifiedDateConvertException {
        LocalDateTime time = stringToLocalDateTime(source);
        // Takes the date part of the LocalDateTime parse, so the same offset decides the day. At
        // +8, "57600000" gives 1970-01-02.
        return time == null ? null : LocalDate.from(time);
    }

    @Override
    public Object localDateToStringOrNumber(LocalDate date) {
        // Converts midnight at the offset to milliseconds. At +8, 1970-01-02 is 1970-01-01T16:00Z,
        // which is 57600 s, giving 57600000.
        return date.atStartOfDay().toEpochSecond(zoneOffset) * 1000;
    }

    @Override
    public LocalDateTime stringToLocalDateTime(String source) throws UnifiedDateConvertException {
        // Integer division truncates toward zero, so sub-second input is dropped. At +8, "1500"
        // gives 1970-01-01T08:00:01, and "-1" gives the epoch second 0.
        return LocalDateTime.ofEpochSecond(toLong(source) / 1000, 0, zoneOffset);
    }

    @Override
    public Object localDateTimeToStringOrNumber(LocalDateTime date) {
        // Any sub-second part of the date is discarded before the seconds are scaled to
        // milliseconds.
        return date.toEpochSecond(zoneOffset) * 1000;
    }

    private long toLong(String source) throws UnifiedDateConvertException {
        try {
            // Long.parseLong throws NumberFormatException for null too, so a null source is also
            // reported as a non-timestamp.
            return Long.parseLong(source);
        } catch (NumberFormatException e) {
            throw new UnifiedDateConvertException("当前正在使用基于时间戳的统一前后端通讯协议，class:TimestampUnifiedDateConverter，但是接收到的却不是时间戳：" + source, e);
        }
    }
}
